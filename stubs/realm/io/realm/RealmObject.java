/*
 * Stand-in for Realm's model base class (stubs/realm, see README). Objects made by
 * Realm.createObject are managed; a deleted object is no longer valid.
 */
package io.realm;

public abstract class RealmObject {

    transient boolean mRealmManaged;
    transient boolean mRealmDeleted;
    /**
     * Set by RealmQuery.findFirstAsync: the next listener added is called once.
     */
    transient boolean mRealmLoadPending;

    public boolean isValid() {
        return mRealmManaged && !mRealmDeleted;
    }

    public boolean isLoaded() {
        return true;
    }

    public void deleteFromRealm() {
        Realm.remove(this);
    }

    public Realm getRealm() {
        return mRealmManaged ? Realm.getDefaultInstance() : null;
    }

    public <E extends RealmObject> void addChangeListener(RealmChangeListener<E> listener) {
        boolean callOnce = mRealmLoadPending;
        mRealmLoadPending = false;
        Realm.addListener(this, listener, callOnce);
    }

    public <E extends RealmObject> void removeChangeListener(RealmChangeListener<E> listener) {
        Realm.removeListener(this, listener);
    }
}
