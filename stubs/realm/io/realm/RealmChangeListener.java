/*
 * Stand-in for Realm's listener (stubs/realm, see README): called on the adding thread's Looper
 * after each committed write transaction.
 */
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T t);
}
