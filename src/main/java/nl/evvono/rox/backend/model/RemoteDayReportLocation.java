/*
 * A stop within a day report, read by Gson: the visit name, arrival and departure times,
 * kilometers and the location it refers to. Times and kilometers stay as strings and are converted
 * on each getter call. The item list is not in the JSON and is filled through addItem.
 */
package nl.evvono.rox.backend.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nl.evvono.rox.backend.Backend2;

import org.joda.time.DateTime;

public class RemoteDayReportLocation implements RemoteEntity {

    @SerializedName("id")
    private int mId;

    @SerializedName("location_name")
    private String mName;

    @SerializedName("time_arrival")
    private String mArrivalSrc;

    @SerializedName("time_departure")
    private String mDepartureSrc;

    @SerializedName("kilometers")
    private String mKilometers;

    @SerializedName("location")
    private RemoteLocation mLocation;

    // not in JSON
    private transient List<RemoteDayReportItem> mDayReportItems = new ArrayList<>();

    @Override
    public int getId() {
        return mId;
    }

    public String getName() { return mName; }

    /**
     * Returns null when the time is missing or Backend2 returns no parsed value; getDeparture
     * follows the same rule.
     */
    public Date getArrival() {
        if (mArrivalSrc == null)
            return null;

        DateTime dateTime = Backend2.parseDateTime(mArrivalSrc);
        return dateTime == null ? null : dateTime.toDate();
    }

    public Date getDeparture() {
        if (mDepartureSrc == null)
            return null;

        DateTime dateTime = Backend2.parseDateTime(mDepartureSrc);
        return dateTime == null ? null : dateTime.toDate();
    }

    /**
     * Reads the id from the nested location object rather than from this stop's own id.
     */
    public int getLocationId() {
        return mLocation.getId();
    }

    /**
     * Missing or non-numeric values give 0; e.g. "42" gives 42 and "4.2" gives 0.
     */
    public int getKilometers() {
        if (mKilometers == null)
            return 0;

        try {
            return Integer.parseInt(mKilometers);
        } catch (Exception e) {
            return 0;
        }
    }

    public void addItem(RemoteDayReportItem item) {
        mDayReportItems.add(item);
    }

    /**
     * Returns the live list, so callers see items added later through addItem.
     */
    public List<RemoteDayReportItem> getDayReportItems() {
        return mDayReportItems;
    }
}
