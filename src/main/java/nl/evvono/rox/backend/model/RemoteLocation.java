/*
 * Location read by Gson with its id, name and address parts. Each part is returned by its getter
 * exactly as received, with no conversion or combining.
 */
package nl.evvono.rox.backend.model;

import com.google.gson.annotations.SerializedName;

public class RemoteLocation implements RemoteEntity {
    @SerializedName("id")
    private int mId;

    @SerializedName("name")
    private String mName;

    @SerializedName("street")
    private String mStreet;

    /**
     * The house number and its postfix are separate strings, so a full house number has to be
     * built from both.
     */
    @SerializedName("house_number")
    private String mHouseNumber;

    @SerializedName("house_number_postfix")
    private String mHouseNumberPostfix;

    @SerializedName("city")
    private String mCity;

    @SerializedName("postcode")
    private String mPostalCode;

    @Override
    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getStreet() {
        return mStreet;
    }

    public String getHouseNumber() {
        return mHouseNumber;
    }

    public String getHouseNumberPostfix() {
        return mHouseNumberPostfix;
    }

    public String getCity() {
        return mCity;
    }

    public String getPostalCode() {
        return mPostalCode;
    }
}
