/*
 * Records departure from a day-report location. create opens the default Realm and, in one
 * transaction, writes the minutes spent onto each of the location's day-report items and sets the
 * location's departure time. It then stores a check-out keyed by a random UUID with the report and
 * location ids, total minutes, time, note and a link to those same items, and finally closes the
 * Realm.
 */
package nl.evvono.rox.model;

import android.util.SparseIntArray;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;
import java.util.UUID;

import org.joda.time.DateTime;

public class LocationCheckOut extends RealmObject implements DeletableItem {
    @PrimaryKey
    private String mUuid;
    private int mReportId;
    private int mLocationId;
    private Date mDate;
    private int mTotalMinutesSpent;
    private RealmList<LocalDayReportItem> mItems;
    private String mNote;

    public static void create(LocalDayReportLocation location, int totalMinutesSpent, SparseIntArray minutesPerItemId, String note) {
        Realm defaultRealm = Realm.getDefaultInstance();
        defaultRealm.executeTransaction(realm -> {
            for (LocalDayReportItem item : location.getDayReportItems()) {
                // SparseIntArray.get returns 0 for a missing key, so an item absent from the map
                // is reset to zero: with {12: 30}, item 12 gets 30 and item 15 gets 0.
                item.setMinutesSpent(minutesPerItemId.get(item.getId()));
            }

            location.setDepartureTime(new Date());

            LocationCheckOut checkOut = realm.createObject(LocationCheckOut.class, UUID.randomUUID().toString());
            checkOut.mReportId = location.getDayReport().getId();
            checkOut.mLocationId = location.getId();
            checkOut.mTotalMinutesSpent = totalMinutesSpent;
            checkOut.mDate = DateTime.now().toDate();
            // Links the very item objects the loop above updated, so the check-out sees their new
            // minutes.
            checkOut.mItems = location.getDayReportItems();
            checkOut.mNote = note;
        });
        defaultRealm.close();
    }

    public int getReportId() {
        return mReportId;
    }

    public int getLocationId() {
        return mLocationId;
    }

    public Date getDate() {
        return mDate;
    }

    public DateTime getJodaDate() {
        return new DateTime(mDate);
    }

    public int getTotalMinutesSpent() {
        return mTotalMinutesSpent;
    }

    public RealmList<LocalDayReportItem> getItems() {
        return mItems;
    }

    @Override
    public String getUuid() {
        return mUuid;
    }

    @Override
    public String getName() {
        return LocationCheckOut.class.getSimpleName();
    }

    public String getNote() {
        return mNote;
    }
}
