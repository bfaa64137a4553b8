/*
 * Holds an integer id read by Gson from a JSON "id" field.
 */
package nl.evvono.rox.backend.model;

import com.google.gson.annotations.SerializedName;

public class IdObject {

    @SerializedName("id")
    private int mId;

    public int getId() {
        return mId;
    }
}
