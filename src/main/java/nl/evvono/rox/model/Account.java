/*
 * Gson-mapped holder for a JSON token field, read-only after parsing.
 */
package nl.evvono.rox.model;

import com.google.gson.annotations.SerializedName;

public final class Account {
    @SerializedName("token")
    private String mToken;

    public String getToken() {
        return mToken;
    }
}
