/*
 * Stand-in for Realm's query results (stubs/realm, see README): a read-only list that evaluates
 * its query again on every read, so it shows objects created or deleted after the query.
 * Iteration walks a snapshot, so deleting while iterating is safe.
 */
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;

public class RealmResults<E> extends AbstractList<E> {

    private final Supplier<List<E>> mQuery;

    RealmResults(Supplier<List<E>> query) {
        mQuery = query;
    }

    /**
     * The objects of the source class whose named list or link holds the target.
     */
    static <E> RealmResults<E> linkingObjects(Class<E> source, String fieldName, Object target) {
        return new RealmResults<>(() -> {
            List<E> result = new ArrayList<>();
            for (E candidate : Realm.objects(source)) {
                Object value = Realm.read(candidate, fieldName);
                if (value == target || (value instanceof List && ((List<?>) value).stream().anyMatch(e -> e == target))) {
                    result.add(candidate);
                }
            }
            return result;
        });
    }

    @Override
    public E get(int index) {
        return mQuery.get().get(index);
    }

    @Override
    public int size() {
        return mQuery.get().size();
    }

    @Override
    public Iterator<E> iterator() {
        return mQuery.get().iterator();
    }

    public E first() {
        return get(0);
    }

    public boolean isValid() {
        return true;
    }

    public RealmResults<E> sort(String fieldName) {
        return new RealmResults<>(() -> RealmQuery.sorted(mQuery.get(), fieldName, Sort.ASCENDING));
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        Realm.addListener(this, listener, false);
    }

    public void removeAllChangeListeners() {
        Realm.removeListener(this, null);
    }
}
