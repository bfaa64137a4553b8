/*
 * Realm-stored project document keyed by id; assign copies the name and path from the remote
 * documentation entry.
 */
package nl.evvono.rox.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import nl.evvono.rox.backend.model.RemoteProjectDocumentation;

public class LocalDocument extends RealmObject implements LocalEntity<RemoteProjectDocumentation> {
    /**
     * Package-private, unlike the other fields, so code in this package can read the key directly.
     */
    @PrimaryKey
    int mId;

    private String mName;
    private String mPath;

    public LocalDocument() {
    }

    @Override
    public int getId() {
        return mId;
    }

    @Override
    public void assign(RemoteProjectDocumentation remote) {
        mName = remote.getName();
        mPath = remote.getPath();
    }

    public String getName() {
        return mName;
    }

    public String getPath() {
        return mPath;
    }

}
