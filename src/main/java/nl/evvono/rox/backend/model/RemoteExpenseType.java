/*
 * Expense type as read by Gson, exposing only its name.
 */
package nl.evvono.rox.backend.model;

import com.google.gson.annotations.SerializedName;

public class RemoteExpenseType {

    @SerializedName("name")
    private String mName;

    public String getName() {
        return mName;
    }
}
