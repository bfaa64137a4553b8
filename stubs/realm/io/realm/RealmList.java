/*
 * Stand-in for Realm's list field (stubs/realm, see README): a plain list that Realm.createObject
 * gives every RealmList field of a new object.
 */
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {

    /**
     * Deletes the objects held from the store; a list of plain values is only cleared.
     */
    public void deleteAllFromRealm() {
        Realm.checkInTransaction();
        for (E element : new ArrayList<>(this)) {
            if (element instanceof RealmObject) {
                ((RealmObject) element).deleteFromRealm();
            }
        }
        clear();
    }
}
