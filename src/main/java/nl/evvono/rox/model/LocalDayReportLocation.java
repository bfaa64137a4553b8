/*
 * Realm-stored stop of a day report, holding arrival and departure times, odometer readings, a
 * display address and the items to do there. assign copies the remote fields and syncs the item
 * list. LocalDayReport sets the address separately from a matching remote location, and the times
 * and kilometers can also be changed locally through setters. getState and getDayReport derive the
 * status and the owner from these fields and the backlink.
 */
package nl.evvono.rox.model;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.LinkingObjects;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

import nl.evvono.rox.backend.model.RemoteDayReportLocation;
import nl.evvono.rox.backend.model.RemoteLocation;

public class LocalDayReportLocation extends RealmObject implements LocalEntity<RemoteDayReportLocation> {
    @PrimaryKey
    private int mId;

    private String mName;
    private String mAddress;
    private Date mArrivalTime;
    private Date mDepartureTime;
    private int mKilometers;
    private int mRentalKm;
    private int mLocationId;
    private RealmList<LocalDayReportItem> mDayReportItems;
    /**
     * Filled by Realm with the day reports whose mLocations list contains this location; it is
     * null on unmanaged objects, as the constructor leaves it.
     */
    @LinkingObjects("mLocations")
    private final RealmResults<LocalDayReport> mDayReports;

    public LocalDayReportLocation() {
        mDayReports = null;
    }

    @Override
    public int getId() {
        return mId;
    }

    @Override
    public void assign(RemoteDayReportLocation remote) {
        mName = remote.getName();
        mArrivalTime = remote.getArrival();
        mDepartureTime = remote.getDeparture();
        mKilometers = remote.getKilometers();
        // Address and rental km are not touched here, so they survive a refresh.
        mLocationId = remote.getLocationId();

        Synchronizer.sync(mDayReportItems, remote.getDayReportItems(), LocalDayReportItem.class, getRealm());
    }

    public String getName() {
        return mName;
    }

    public Date getArrivalTime() {
        return mArrivalTime;
    }

    public Date getDepartureTime() {
        return mDepartureTime;
    }

    public void setArrivalTime(Date time) {
        mArrivalTime = time;
    }

    public void setDepartureTime(Date time) {
        mDepartureTime = time;
    }

    public String getAddress() {
        return mAddress;
    }

    /* package */ void setAddress(RemoteLocation remote) {
        // Builds two lines. The first is the street, a space, then the uppercased house number and
        // postfix. The second is the uppercased postal code plus a space, left out when empty,
        // then the city. Street S, number 7, postfix b, postal code ab12 and city C give S 7B over
        // AB12 C.
        mAddress = remote.getStreet() + " " +
                (remote.getHouseNumber() != null ? remote.getHouseNumber().toUpperCase() : "") +
                (remote.getHouseNumberPostfix() != null ? remote.getHouseNumberPostfix().toUpperCase() : "") + '\n' +
                (remote.getPostalCode() == null || remote.getPostalCode().isEmpty() ? "" : remote.getPostalCode().toUpperCase() + " ") +
                remote.getCity();
    }

    /**
     * Returns UNSTARTED before arrival, IN_PROGRESS after arrival and COMPLETED after departure. A
     * departure time wins even without an arrival time.
     */
    public @EntityState int getState() {
        if (mDepartureTime != null)
            return EntityState.COMPLETED;
        if (mArrivalTime != null)
            return EntityState.IN_PROGRESS;
        return EntityState.UNSTARTED;
    }

    public int getKilometers() {
        return mKilometers;
    }

    public int getLocationId() {
        return mLocationId;
    }

    public LocalDayReport getDayReport() {
        // The first owning day report, or null when there is none.
        return mDayReports == null || mDayReports.isEmpty() ? null : mDayReports.first();
    }

    public RealmList<LocalDayReportItem> getDayReportItems() {
        return mDayReportItems;
    }

    public void setKilometers(int km) {
        this.mKilometers = km;
    }

    public int getRentalKm() {
        return mRentalKm;
    }

    public void setRentalKm(int rentalKm) {
        this.mRentalKm = rentalKm;
    }

}
