/*
 * Keeps a project in Realm as a local copy of a RemoteProject. assign overwrites the number, name
 * and status, and merges the remote description texts into one string. It then hands the document
 * list to Synchronizer together with this object's own Realm. Day-report items are not stored
 * here; Realm finds them through their link back to the project.
 */
package nl.evvono.rox.model;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.LinkingObjects;
import io.realm.annotations.PrimaryKey;

import java.util.List;

import nl.evvono.rox.backend.model.RemoteProject;
import nl.evvono.rox.backend.model.RemoteProjectDescription;

public class LocalProject extends RealmObject implements LocalEntity<RemoteProject> {
    @PrimaryKey
    private int mId;
    private int mProjectNumber;
    private String mName;
    private String mStatus;
    private String mDescription;
    private RealmList<LocalDocument> mDocuments;
    /**
     * Realm fills this read-only back-link with each LocalDayReportItem whose mProject field
     * points at this project.
     */
    @LinkingObjects("mProject")
    private final RealmResults<LocalDayReportItem> mDayReportItems = null;

    public LocalProject() { }

    @Override
    public int getId() {
        return mId;
    }

    @Override
    public void assign(RemoteProject remote) {
        mProjectNumber = remote.getProjectNumber();
        mName = remote.getName();
        mStatus = remote.getStatus();

        // Texts are joined with no separator, skipping null, empty and bare "<p></p>" parts: "A",
        // "", "<p></p>", "B" gives "AB". With no descriptions at all the result is an empty
        // string, never null.
        StringBuilder descriptionBuilder = new StringBuilder();
        if (remote.getDescriptions() != null) {
            for (RemoteProjectDescription remoteDescription : remote.getDescriptions()) {
                if (remoteDescription.getText() != null &&
                        !remoteDescription.getText().isEmpty() &&
                        !remoteDescription.getText().equals("<p></p>")) {
                    descriptionBuilder.append(remoteDescription.getText());
                }
            }
        }
        mDescription = descriptionBuilder.toString();
        Synchronizer.sync(mDocuments, remote.getDocuments(), LocalDocument.class, getRealm());
    }

    public int getProjectNumber() {
        return mProjectNumber;
    }

    public String getName() {
        return mName;
    }

    public String getStatus() {
        return mStatus;
    }

    public String getDescription() {
        return mDescription;
    }

    public RealmList<LocalDocument> getDocuments() {
        return mDocuments;
    }

    public List<LocalDayReportItem> getDayReportItems() {
        return mDayReportItems;
    }
}
