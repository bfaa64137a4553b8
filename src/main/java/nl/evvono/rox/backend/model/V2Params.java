/*
 * Request parameters carrying notes, rental kilometers and break minutes, each of which may be
 * left null.
 */
package nl.evvono.rox.backend.model;

import com.google.gson.annotations.SerializedName;

public class V2Params {

    /**
     * The single-field constructors leave the other fields null, so with Gson's default settings
     * only the given field is serialized.
     */
    public V2Params(String notes) {
        mNotes = notes;
        mRentalKm = null;
    }

    public V2Params(int rentalKm) {
        mNotes = null;
        mRentalKm = rentalKm;
    }

    public V2Params(String notes, Integer rentalKm, Integer breakMinutes) {
        mNotes = notes;
        mRentalKm = rentalKm;
        mBreakMinutes = breakMinutes;
    }

    @SerializedName("notes")
    private String mNotes;

    @SerializedName("rental_km")
    private Integer mRentalKm;

    @SerializedName("break_minutes")
    private Integer mBreakMinutes;
}
