/*
 * Holds the synchronization state: when the last sync happened and whether one is running.
 * createNew opens the default Realm, replaces any stored SyncStatus objects in one transaction,
 * then closes the instance.
 */
package nl.evvono.rox.model;

import io.realm.Realm;
import io.realm.RealmObject;

import java.util.Date;

/**
 * Keeps track of the state of the synchronization process.
 */
public class SyncStatus extends RealmObject {

    /**
     * Date and time of last synchronization
     */
    private Date mLastSync;

    private boolean mInProgress;

    @SuppressWarnings("unused")
    public SyncStatus() {
    }

    public static void createNew() {
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> {
            // Deleting first leaves exactly one SyncStatus, with a null last-sync date and the
            // in-progress flag false.
            r.delete(SyncStatus.class);
            r.createObject(SyncStatus.class);
        });
        realm.close();
    }

    public Date getLastSync() {
        return mLastSync;
    }

    public void setLastSync(Date lastSync) {
        mLastSync = lastSync;
    }

    public boolean isInProgress() {
        return mInProgress;
    }

    public void setInProgress(boolean isInProgress) {
        mInProgress = isInProgress;
    }
}
