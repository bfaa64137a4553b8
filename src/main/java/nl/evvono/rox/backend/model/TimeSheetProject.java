/*
 * Minutes spent on one day report item, serialized together with that item's id; TimeSheet builds
 * these.
 */
package nl.evvono.rox.backend.model;

import com.google.gson.annotations.SerializedName;

public class TimeSheetProject {

    @SerializedName("dayreportitem_id")
    private int mDayReportItemId;

    @SerializedName("minutes_on_project")
    private int mMinutes;

    TimeSheetProject(int dayReportItemId, int minutes) {
        mDayReportItemId = dayReportItemId;
        mMinutes = minutes;
    }
}
