package nl.evvono.rox.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * An expense type a declaration can be made for, keyed by its name.
 */
public class LocalExpenseType extends RealmObject {
    @PrimaryKey
    private String mName;

    public LocalExpenseType() {
    }

    public String getName() {
        return mName;
    }
}
