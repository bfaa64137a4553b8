package nl.evvono.rox.model;

import androidx.annotation.NonNull;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.List;

import nl.evvono.rox.backend.model.RemoteEntity;

/**
 * Helper class to synchronize Realm collections with lists of remote objects.
 *
 * Synchronization consists of three main tasks. First the local objects are updated
 * based on the retrieved remote objects. Then for each of the remote objects that have no matching
 * local object a new local object is created. Finally the local objects are compared to the remote
 * objects to determine whether any local objects should be deleted.
 */
class Synchronizer {

    /**
     * Synchronize a collection with a list of remote objects.
     *
     * @param localList      Collection of local objects
     * @param remoteList     List of remote objects
     * @param localClass     Class of the local object
     * @param realm          Realm instance to use
     * @param <LocalType>    Type of the local object (must implement LocalEntity interface)
     * @param <RemoteType>   Type of the remote object
     */
    static <LocalType extends RealmObject & LocalEntity<RemoteType>,
            RemoteType extends RemoteEntity> void sync(
            @NonNull final RealmList<LocalType> localList,
            @NonNull final List<RemoteType> remoteList,
            @NonNull final Class<LocalType> localClass,
            @NonNull final Realm realm) {

        // Process remote objects
        for (RemoteType remoteObject: remoteList) {
            // Find a local counterpart that has the same Id
            boolean found = false;
            for (LocalType localObject: localList) {
                if (localObject.getId() == remoteObject.getId()) {
                    localObject.assign(remoteObject);
                    found = true;
                    break;
                }
            }

            // If no local object found the create a new one
            if (! found) {
                // There may an orphaned local object, try to fetch it
                LocalType localObject = realm.where(localClass)
                        .equalTo("mId", remoteObject.getId()).findFirst();
                // If none create a new local object
                if (localObject == null) {
                    // Creating objects and changing localList both need an open write transaction
                    // on realm.
                    localObject = realm.createObject(localClass, remoteObject.getId());
                }
                localObject.assign(remoteObject);
                localList.add(localObject);
            }
        }

        // Check for obsolete local objects
        for (int index = localList.size() - 1; index >= 0; index--) {
            LocalType localObject = localList.get(index);
            // Find a remote object that has the same Id
            boolean found = false;
            for (RemoteType remoteObject: remoteList) {
                // A null entry never matches, so it is removed.
                if (localObject != null && remoteObject.getId() == localObject.getId()) {
                    found = true;
                    break;
                }
            }
            // If not found, delete the obsolete local object
            if (! found) {
                // This only drops the link from the list. The object stays in Realm, where a later
                // sync can pick it up again by id.
                localList.remove(localObject);
            }
        }
    }
}
