/*
 * Realm record of a day report's check-out. create writes the end odometer onto the report and
 * saves one check-out keyed by the report's id, holding odometer, rental odometer, rest time,
 * notes, the current time and a random UUID, all in one transaction.
 */
package nl.evvono.rox.model;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;
import java.util.UUID;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

public class DayReportCheckOut extends RealmObject implements DeletableItem {

    /**
     * A null report does nothing. A second check-out for the same report id makes createObject
     * throw a primary key conflict, and the transaction rolls back both writes.
     */
    public static void create(@Nullable LocalDayReport report, int odoMeter, int rentalOdo, int restTime, String notes) {
        if (report == null) {
            return;
        }
        Realm defaultRealm = Realm.getDefaultInstance();
        defaultRealm.executeTransaction(realm -> {
            // The report update and the new record share one transaction, so either both persist
            // or neither does.
            report.setEndKm(odoMeter);
            DayReportCheckOut toSave = realm.createObject(DayReportCheckOut.class, report.getId());
            toSave.mUuid = UUID.randomUUID().toString();
            toSave.mOdoMeter = odoMeter;
            toSave.mRentalOdo = rentalOdo;
            toSave.mRestTime = restTime;
            toSave.mNotes = notes;
            toSave.mDate = DateTime.now().toDate();
        });
        defaultRealm.close();
    }

    @PrimaryKey
    private int mReportId;

    private int mOdoMeter;

    private int mRentalOdo;

    private int mRestTime;

    private String mNotes;

    private Date mDate;

    private String mUuid;

    public DayReportCheckOut() {}

    public int getReportId() {
        return mReportId;
    }

    public int getOdoMeter() {
        return mOdoMeter;
    }

    public Date getDate() {
        return mDate;
    }

    /**
     * Converts the stored Date into a DateTime in the default time zone.
     */
    public DateTime getJodaDate() {
        return new DateTime(mDate);
    }

    @Override
    public String getUuid() {
        return mUuid;
    }

    @Override
    public String getName() {
        return DayReportCheckOut.class.getSimpleName();
    }

    public int getRentalOdo() {
        return mRentalOdo;
    }

    public int getRestTime() {
        return mRestTime;
    }

    public String getNotes() {
        return mNotes;
    }
}
