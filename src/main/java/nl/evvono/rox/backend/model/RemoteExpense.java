/*
 * Expense reference read by Gson from the expense_id and expense_key fields, with a getter for
 * each.
 */
package nl.evvono.rox.backend.model;

import com.google.gson.annotations.SerializedName;

public class RemoteExpense {

    @SerializedName("expense_id")
    private int mId;

    @SerializedName("expense_key")
    private String mKey;

    public int getId() {
        return mId;
    }

    public String getKey() {
        return mKey;
    }
}
