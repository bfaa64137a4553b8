/*
 * Realm record of a day report's check-in. create stores the start odometer on the report and
 * saves one check-in keyed by the report's id, stamped with the current time and a random UUID,
 * all in one transaction.
 */
package nl.evvono.rox.model;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;
import java.util.UUID;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

@SuppressWarnings("WeakerAccess")
public class DayReportCheckIn extends RealmObject implements DeletableItem {

    /**
     * A null report is ignored. Because the primary key is the report id, a second call for the
     * same report makes createObject throw, and the whole transaction, including setStartKm, is
     * rolled back.
     */
    public static void create(@Nullable LocalDayReport report, int odoMeter) {
        if (report == null) {
            return;
        }
        Realm defaultRealm = Realm.getDefaultInstance();
        defaultRealm.executeTransaction(realm -> {
            report.setStartKm(odoMeter);
            DayReportCheckIn toSave = realm.createObject(DayReportCheckIn.class, report.getId());
            toSave.mOdoMeter = odoMeter;
            // getJodaDate wraps this Date back into a DateTime in the default time zone.
            toSave.mDate = DateTime.now().toDate();
            toSave.mUuid = UUID.randomUUID().toString();
        });
        defaultRealm.close();
    }

    @PrimaryKey
    private int mReportId;

    private int mOdoMeter;

    private Date mDate;

    private String mUuid;

    public DayReportCheckIn() {}

    public int getReportId() {
        return mReportId;
    }

    public int getOdoMeter() {
        return mOdoMeter;
    }

    public Date getDate() {
        return mDate;
    }

    public DateTime getJodaDate() {
        return new DateTime(mDate);
    }

    @Override
    public String getUuid() {
        return mUuid;
    }

    @Override
    public String getName() {
        return DayReportCheckIn.class.getSimpleName();
    }
}
