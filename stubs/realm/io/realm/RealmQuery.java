/*
 * Stand-in for Realm's queries (stubs/realm, see README): conditions and sorts read the model
 * fields by name. Sorting puts nulls first.
 */
package io.realm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E extends RealmObject> {

    private final Class<E> mClass;
    private final List<Predicate<E>> mConditions = new ArrayList<>();
    private String mSortField;
    private Sort mSortOrder;

    RealmQuery(Class<E> clazz) {
        mClass = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        mConditions.add(object -> Objects.equals(Realm.read(object, fieldName), value));
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        mConditions.add(object -> Objects.equals(Realm.read(object, fieldName), value));
        return this;
    }

    public RealmQuery<E> between(String fieldName, Date from, Date to) {
        mConditions.add(object -> {
            Date value = (Date) Realm.read(object, fieldName);
            return value != null && !value.before(from) && !value.after(to);
        });
        return this;
    }

    public RealmQuery<E> isNotNull(String fieldName) {
        mConditions.add(object -> Realm.read(object, fieldName) != null);
        return this;
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        mSortField = fieldName;
        mSortOrder = sortOrder;
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this::evaluate);
    }

    public E findFirst() {
        List<E> result = evaluate();
        return result.isEmpty() ? null : result.get(0);
    }

    /**
     * Returns null when nothing matches and returns the found object at once, unlike Realm, whose
     * findFirstAsync never returns null but gives an object that loads later.
     */
    public E findFirstAsync() {
        E result = findFirst();
        if (result != null) {
            result.mRealmLoadPending = true;
        }
        return result;
    }

    private List<E> evaluate() {
        List<E> result = new ArrayList<>();
        for (E object : Realm.objects(mClass)) {
            if (mConditions.stream().allMatch(condition -> condition.test(object))) {
                result.add(object);
            }
        }
        return mSortField == null ? result : sorted(result, mSortField, mSortOrder);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static <T> List<T> sorted(List<T> list, String fieldName, Sort sortOrder) {
        Comparator<T> comparator = Comparator.comparing(object -> (Comparable) Realm.read(object, fieldName),
                Comparator.nullsFirst(Comparator.naturalOrder()));
        List<T> result = new ArrayList<>(list);
        result.sort(sortOrder == Sort.DESCENDING ? comparator.reversed() : comparator);
        return result;
    }
}
