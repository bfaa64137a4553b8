/*
 * Stores minutes spent on a day report item, with a description, as a Realm object keyed by a
 * random UUID. create writes one record in its own transaction on the default Realm and then
 * closes it; getUuid and getName serve the DeletableItem interface.
 */
package nl.evvono.rox.model;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.UUID;

/**
 * Represents a time declaration locally stored on the device.
 */
public class TimeDeclaration extends RealmObject implements DeletableItem {

    @PrimaryKey
    private String mUuid;

    private Integer mDayReportItemId;

    private String mDescription;

    private Integer mMinutes;

    @SuppressWarnings("unused")
    public TimeDeclaration() {
    }

    public static void create(int dayReportItemId, int minutes, String description) {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> {
            // A fresh random UUID as the primary key means repeated calls with identical values
            // create separate records.
            final TimeDeclaration entity = r.createObject(TimeDeclaration.class, UUID.randomUUID().toString());
            entity.mDayReportItemId = dayReportItemId;
            entity.mMinutes = minutes;
            entity.mDescription = description;
        });
        realm.close();
    }

    @Override
    public String getUuid() {
        return mUuid;
    }

    @Override
    public String getName() {
        // Returns the class's simple name, so it is the same for every instance.
        return TimeDeclaration.class.getSimpleName();
    }

    public String getDescription() {
        return mDescription;
    }

    public Integer getDayReportItemId() {
        return mDayReportItemId;
    }

    public Integer getMinutes() {
        return mMinutes;
    }
}
