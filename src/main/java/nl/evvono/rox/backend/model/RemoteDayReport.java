/*
 * Summary of a day report: its id and an update timestamp kept as raw text and parsed on each
 * getUpdated call.
 */
package nl.evvono.rox.backend.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

import nl.evvono.rox.backend.Backend2;

public class RemoteDayReport {

    @SerializedName("id")
    int mId;

    @SerializedName("updated_at")
    String mUpdatedSrc;

    public int getId() {
        return mId;
    }

    /**
     * Parses through Backend2 on every call; the result is not cached.
     */
    public Date getUpdated() {
        return Backend2.parseDateTime(mUpdatedSrc).toDate();
    }
}
