/*
 * Records arrival at a day-report location. create opens the default Realm and, in one
 * transaction, stores a check-in keyed by a random UUID with the report and location ids,
 * odometer, rental kilometres, break time and current time. In the same transaction it writes the
 * odometer, rental kilometres and arrival time onto the location, then closes the Realm.
 */
package nl.evvono.rox.model;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;
import java.util.UUID;

import org.joda.time.DateTime;

public class LocationCheckIn extends RealmObject implements DeletableItem {
    @PrimaryKey
    private String mUuid;
    private int mReportId;
    private int mLocationId;
    private int mOdoMeter;
    private int mRentalKm;
    private Date mDate;
    private int mBreakTime;

    public static void create(LocalDayReportLocation location, int odoMeter, int rentalKm, int breakTime) {
        Realm defaultRealm = Realm.getDefaultInstance();
        // The location setters run inside this transaction, so the check-in and the location
        // changes are committed together, or not at all if the block throws; the location must be
        // a managed object.
        defaultRealm.executeTransaction(realm -> {
            LocationCheckIn checkIn = realm.createObject(LocationCheckIn.class, UUID.randomUUID().toString());
            checkIn.mReportId = location.getDayReport().getId();
            checkIn.mLocationId = location.getId();
            checkIn.mOdoMeter = odoMeter;
            checkIn.mRentalKm = rentalKm;
            checkIn.mDate = DateTime.now().toDate();
            checkIn.mBreakTime = breakTime;

            location.setKilometers(odoMeter);
            location.setRentalKm(rentalKm);
            location.setArrivalTime(new Date());
        });
        defaultRealm.close();
    }

    public int getReportId() {
        return mReportId;
    }

    public int getLocationId() {
        return mLocationId;
    }

    public int getOdoMeter() {
        return mOdoMeter;
    }

    public Date getDate() {
        return mDate;
    }

    /**
     * Joda reads a null Date as the current instant, so an unset mDate yields now.
     */
    public DateTime getJodaDate() {
        return new DateTime(mDate);
    }

    public int getBreakTime() {
        return mBreakTime;
    }

    @Override
    public String getUuid() {
        return mUuid;
    }

    @Override
    public String getName() {
        return LocationCheckIn.class.getSimpleName();
    }

    public int getRentalKm() {
        return mRentalKm;
    }
}
