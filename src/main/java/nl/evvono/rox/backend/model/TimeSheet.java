/*
 * Request body that splits a location check-out's time into minutes per day report item plus a
 * break.
 */
package nl.evvono.rox.backend.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import nl.evvono.rox.model.LocalDayReportItem;
import nl.evvono.rox.model.LocationCheckOut;

public class TimeSheet {

    @SerializedName("hours_on_day_report_items")
    private List<TimeSheetProject> mProjects;

    @SerializedName("break")
    private int  mBreak;

    public TimeSheet(LocationCheckOut checkOut) {
        // Starts from the total and subtracts each item's minutes; e.g. a total of 480 with items
        // of 200 and 240 leaves 40 break minutes, and the result is negative when the items exceed
        // the total.
        int breakMinutes = checkOut.getTotalMinutesSpent();
        mProjects = new ArrayList<>();

        for (LocalDayReportItem item : checkOut.getItems()) {
            breakMinutes -= item.getMinutesSpent();
            mProjects.add(new TimeSheetProject(item.getId(), item.getMinutesSpent()));
        }

        // Minutes not spent on any item count as break.
        mBreak = breakMinutes;
    }
}
