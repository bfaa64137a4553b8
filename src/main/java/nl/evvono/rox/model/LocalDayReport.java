/*
 * Realm-stored day report that mirrors a remote day report detail and derives progress and
 * odometer limits from its locations. assign copies the scalar fields and syncs the location list
 * through Synchronizer, and only then fills each location's address, so the addresses land on the
 * synced entries. getState and the two odometer methods read the kilometer fields and locations
 * set by assign or by the setters.
 */
package nl.evvono.rox.model;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;
import java.util.Locale;

import nl.evvono.rox.backend.model.RemoteDayReportDetail;
import nl.evvono.rox.backend.model.RemoteLocation;

import org.joda.time.DateTime;

public class LocalDayReport extends RealmObject implements LocalEntity<RemoteDayReportDetail> {
    @PrimaryKey
    private int mId;

    private Date mUpdated;

    private Date mDate;
    private String mStatus;
    private RealmList<LocalDayReportLocation> mLocations;

    private Integer mStartKm;
    private Integer mEndKm;

    public LocalDayReport() {
    }

    @Override
    public int getId() {
        return mId;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public void assign(RemoteDayReportDetail remote) {
        // A null remote leaves every field as it was.
        if (remote == null) {
            return;
        }

        mDate = remote.getDate();
        mUpdated = remote.getUpdated();
        mStatus = remote.getStatus();
        mStartKm = remote.getKmStart();
        mEndKm = remote.getKmEnd();
        // Locations must be synced before the address loop below, which walks the synced list.
        Synchronizer.sync(mLocations, remote.getDayReportLocations(), LocalDayReportLocation.class, getRealm());
        for (LocalDayReportLocation location : mLocations) {
            for (RemoteLocation remoteLocation : remote.getLocations()) {
                // Matches the remote location whose id equals the entry's location id; the first
                // match wins, and an entry with no match keeps its old address.
                if (remoteLocation.getId() == location.getLocationId()) {
                    location.setAddress(remoteLocation);
                    break;
                }
            }
        }
    }

    public Date getDate() {
        return mDate;
    }

    public Date getUpdated() {
        // A missing update time reads as the earliest representable date, so it compares as older
        // than any real time.
        return mUpdated == null ? new Date(Long.MIN_VALUE) : mUpdated;
    }

    public String getFormattedDate() {
        String res = new DateTime(this.mDate).toString("EEEE d MMMM YYYY", Locale.forLanguageTag("nl-NL"));

        if (res != null && !res.isEmpty()) {
            // Uppercases only the first character, because the Dutch weekday name that starts the
            // text is lowercase.
            res = res.substring(0, 1).toUpperCase() + res.substring(1);
        }

        return res;
    }

    public String getStatus() {
        return mStatus;
    }

    public RealmList<LocalDayReportLocation> getLocations() {
        return mLocations;
    }

    public Integer getStartKm() {
        return mStartKm;
    }

    public void setStartKm(Integer startKm) {
        this.mStartKm = startKm;
    }

    public Integer getEndKm() {
        return mEndKm;
    }

    public void setEndKm(Integer endKm) {
        this.mEndKm = endKm;
    }

    /**
     * Returns UNSTARTED when no km has been entered, IN_PROGRESS when only the start km is set,
     * and COMPLETED when the end km is set. The end km wins even without a start km.
     */
    public @EntityState int getState() {
        if (mEndKm != null)
            return EntityState.COMPLETED;
        if (mStartKm != null)
            return EntityState.IN_PROGRESS;
        return EntityState.UNSTARTED;
    }

    public int getMinOdo() {
        // Without a start km the minimum is 0, whatever the locations hold.
        if (mStartKm == null) {
            return 0;
        }

        int result = mStartKm;
        // Takes the largest of the start km and every location's km; start 100 with locations at
        // 120 and 110 gives 120.
        for (LocalDayReportLocation location : mLocations) {
            if (location.getKilometers() > result) {
                result = location.getKilometers();
            }
        }

        return result;
    }

    public int getMinRentalOdo() {
        int result = 0;
        // Largest rental km over all locations, or 0 when the list is empty or no value is above
        // 0.
        for (LocalDayReportLocation location : mLocations) {
            if (location.getRentalKm() > result) {
                result = location.getRentalKm();
            }
        }

        return result;
    }

}
