/*
 * Realm-stored answer keyed by an integer id; assign copies only the text from the remote answer
 * and leaves the id as created.
 */
package nl.evvono.rox.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import nl.evvono.rox.backend.model.RemoteAnswer;

public class LocalAnswer extends RealmObject implements LocalEntity<RemoteAnswer> {
    @PrimaryKey
    private int mId;

    private String mText;

    public LocalAnswer() {
    }

    @Override
    public int getId() {
        return mId;
    }

    @Override
    public void assign(RemoteAnswer remote) {
        mText = remote.getText();
    }

    public String getText() {
        return mText;
    }

}
