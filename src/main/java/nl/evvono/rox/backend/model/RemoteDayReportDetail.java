/*
 * Full day report read by Gson, extending the summary with a date, status, kilometer readings and
 * nested items and locations. Dates and kilometers arrive as strings. parse converts them into
 * transient typed fields, and those are the fields the getters read. parse must therefore run
 * before getDate, getUpdated, getKmStart or getKmEnd can return parsed values. The three list
 * getters never return null.
 */
package nl.evvono.rox.backend.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nl.evvono.rox.backend.Backend2;

import org.joda.time.DateTime;

public class RemoteDayReportDetail extends RemoteDayReport {

    @SerializedName("date")
    private String mDateSrc;
    /**
     * Transient fields are skipped by Gson and filled only by parse.
     */
    private transient DateTime mDate;

    @SerializedName("status")
    private String mStatus;

    @SerializedName("kilometers_start")
    private String mKmStartSrc;
    private transient Integer mKmStart;

    @SerializedName("kilometers_end")
    private String mKmEndSrc;
    private transient Integer mKmEnd;

    @SerializedName("dayreport-items")
    private List<RemoteDayReportItem> mDayReportItems;

    @SerializedName("locations")
    private List<RemoteLocation> mLocations;

    @SerializedName("dayreport_locations")
    private List<RemoteDayReportLocation> mDayReportLocations;

    private transient DateTime mUpdated;


    // Converts the raw date and kilometer fields into their typed values.
    public void parse() {
        mDate = Backend2.parseDate(mDateSrc);
        mUpdated = Backend2.parseDateTime(mUpdatedSrc);

        // A null source skips parsing and keeps the current value. A non-numeric source such as
        // "12a" sets null, while "1234" gives 1234.
        if (mKmStartSrc != null) {
            try {
                mKmStart = Integer.parseInt(mKmStartSrc, 10);
            } catch (Exception e) {
                mKmStart = null;
            }
        }

        if (mKmEndSrc != null) {
            try {
                mKmEnd = Integer.parseInt(mKmEndSrc, 10);
            } catch (Exception e) {
                mKmEnd = null;
            }
        }
    }

    @Override
    public int getId() {
        return mId;
    }

    public Date getDate() {
        return mDate != null ? mDate.toDate() : null;
    }

    @Override
    public Date getUpdated() {
        // Before parse, or when parsing gave null, returns the earliest representable Date, which
        // orders before any real timestamp.
        return mUpdated != null ? mUpdated.toDate() : new Date(Long.MIN_VALUE);
    }

    public String getStatus() {
        return mStatus;
    }

    public Integer getKmStart() {
        return mKmStart;
    }

    public Integer getKmEnd() {
        return mKmEnd;
    }

    public List<RemoteDayReportItem> getDayReportItems() {
        return safeList(mDayReportItems);
    }

    public List<RemoteLocation> getLocations() {
        return safeList(mLocations);
    }

    public List<RemoteDayReportLocation> getDayReportLocations() {
        return safeList(mDayReportLocations);
    }

    public boolean isOnOrAfterToday() {
        // Re-parses the raw fields, so this check works even when parse was not called first.
        parse();
        DateTime dt = new DateTime(mDate);
        // Compares against midnight today in the default time zone, so a report dated today counts
        // as on or after today.
        DateTime today = DateTime.now().withTimeAtStartOfDay();
        return !dt.isBefore(today);
    }

    /**
     * Returns the list itself when it is present, so changes made through it affect this report; a
     * missing list gives a fresh empty list on each call.
     */
    private static <T> List<T> safeList(List<T> list) {
        return list == null ? new ArrayList<>() : list;
    }
}
