/*
 * Stand-in for Realm (stubs/realm, see README): Realm's native core runs on Android only, so this
 * is an in-memory object store with the calls the app makes. One store serves the whole process;
 * its objects are the app's own model instances. A write transaction holds one lock across threads
 * from begin to commit; after each commit the listeners of valid objects and results are posted to
 * the Looper of the thread that added them.
 */
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.LinkingObjects;
import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

public class Realm {

    public interface Transaction {
        void execute(Realm realm);
    }

    private static final Realm INSTANCE = new Realm();
    private static final ReentrantLock WRITE_LOCK = new ReentrantLock();
    private static final Map<Class<?>, List<RealmObject>> OBJECTS = new LinkedHashMap<>();
    private static final List<Listener> LISTENERS = new ArrayList<>();

    private Realm() {
    }

    /**
     * A new process starts with an empty store.
     */
    public static void init(Context context) {
        synchronized (OBJECTS) {
            OBJECTS.clear();
            LISTENERS.clear();
        }
    }

    /**
     * The configuration is ignored in this stub, unlike Realm, which keeps it for
     * getDefaultInstance().
     */
    public static void setDefaultConfiguration(RealmConfiguration configuration) {
    }

    /**
     * Every thread gets this same instance in this stub, whereas Realm hands out a
     * reference-counted instance per thread.
     */
    public static Realm getDefaultInstance() {
        return INSTANCE;
    }

    /**
     * close() does nothing in this stub, while in Realm it releases the instance, and a closed
     * instance can no longer be used.
     */
    public void close() {
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    public void beginTransaction() {
        if (WRITE_LOCK.isHeldByCurrentThread()) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        WRITE_LOCK.lock();
    }

    public void commitTransaction() {
        WRITE_LOCK.unlock();
        List<Listener> listeners;
        synchronized (OBJECTS) {
            listeners = new ArrayList<>(LISTENERS);
        }
        for (Listener listener : listeners) {
            listener.post();
        }
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (Throwable e) {
            // On failure the lock is released but the changes made so far stay, unlike Realm,
            // which cancels the transaction and discards them.
            WRITE_LOCK.unlock();
            throw e;
        }
        commitTransaction();
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        // In this stub a class with a primary key gets null as its key, while Realm throws for
        // such a class and asks for createObject(Class, Object).
        return createObject(clazz, null);
    }

    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKey) {
        checkInTransaction();
        try {
            java.lang.reflect.Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            E object = constructor.newInstance();
            for (Field field : fields(clazz)) {
                if (field.isAnnotationPresent(PrimaryKey.class)) {
                    for (RealmObject other : objects(clazz)) {
                        if (Objects.equals(field.get(other), primaryKey)) {
                            throw new IllegalArgumentException("Primary key value already exists: " + primaryKey);
                        }
                    }
                    field.set(object, primaryKey);
                } else if (field.getType() == RealmList.class) {
                    field.set(object, new RealmList<>());
                } else if (field.isAnnotationPresent(LinkingObjects.class)) {
                    Class<?> source = (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
                    field.set(object, RealmResults.linkingObjects(source, field.getAnnotation(LinkingObjects.class).value(), object));
                }
            }
            object.mRealmManaged = true;
            synchronized (OBJECTS) {
                OBJECTS.computeIfAbsent(clazz, c -> new ArrayList<>()).add(object);
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public void delete(Class<? extends RealmObject> clazz) {
        for (RealmObject object : objects(clazz)) {
            object.deleteFromRealm();
        }
    }

    public void deleteAll() {
        List<Class<?>> classes;
        synchronized (OBJECTS) {
            classes = new ArrayList<>(OBJECTS.keySet());
        }
        for (Class<?> clazz : classes) {
            delete(clazz.asSubclass(RealmObject.class));
        }
    }

    static void checkInTransaction() {
        if (!WRITE_LOCK.isHeldByCurrentThread()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction");
        }
    }

    /**
     * A snapshot of the stored objects of a class, in the order they were created.
     */
    @SuppressWarnings("unchecked")
    static <E> List<E> objects(Class<E> clazz) {
        synchronized (OBJECTS) {
            List<RealmObject> list = OBJECTS.get(clazz);
            return list == null ? new ArrayList<>() : new ArrayList<>((List<E>) list);
        }
    }

    /**
     * Takes the object out of the store and out of every list and link that holds it.
     */
    static void remove(RealmObject object) {
        checkInTransaction();
        List<RealmObject> all = new ArrayList<>();
        synchronized (OBJECTS) {
            List<RealmObject> list = OBJECTS.get(object.getClass());
            if (list == null || !list.remove(object)) {
                return;
            }
            OBJECTS.values().forEach(all::addAll);
        }
        object.mRealmDeleted = true;
        try {
            for (RealmObject holder : all) {
                for (Field field : fields(holder.getClass())) {
                    Object value = field.get(holder);
                    if (value == object) {
                        field.set(holder, null);
                    } else if (value instanceof RealmList) {
                        ((RealmList<?>) value).removeIf(element -> element == object);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The persisted fields of a model class and its superclasses below RealmObject.
     */
    static List<Field> fields(Class<?> clazz) {
        List<Field> result = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != RealmObject.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())) {
                    field.setAccessible(true);
                    result.add(field);
                }
            }
        }
        return result;
    }

    static Object read(Object object, String fieldName) {
        for (Field field : fields(object.getClass())) {
            if (field.getName().equals(fieldName)) {
                try {
                    return field.get(object);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("Unknown field " + fieldName + " in " + object.getClass().getSimpleName());
    }

    static <T> void addListener(Object owner, RealmChangeListener<T> listener, boolean callOnce) {
        Listener entry = new Listener(owner, listener);
        synchronized (OBJECTS) {
            LISTENERS.add(entry);
        }
        if (callOnce) {
            entry.post();
        }
    }

    /**
     * A null listener removes every listener of the owner.
     */
    static void removeListener(Object owner, RealmChangeListener<?> listener) {
        synchronized (OBJECTS) {
            LISTENERS.removeIf(entry -> entry.mOwner == owner && (listener == null || entry.mListener == listener));
        }
    }

    private static class Listener {
        private final Object mOwner;
        private final RealmChangeListener<Object> mListener;
        private final Handler mHandler;

        @SuppressWarnings("unchecked")
        Listener(Object owner, RealmChangeListener<?> listener) {
            mOwner = owner;
            mListener = (RealmChangeListener<Object>) listener;
            // Without a Looper the listener falls back to the main Looper in this stub, while
            // Realm throws when a listener is added on a thread with no Looper.
            mHandler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
        }

        void post() {
            mHandler.post(() -> {
                boolean registered;
                synchronized (OBJECTS) {
                    registered = LISTENERS.contains(this);
                }
                if (registered && (!(mOwner instanceof RealmObject) || ((RealmObject) mOwner).isValid())) {
                    mListener.onChange(mOwner);
                }
            });
        }
    }
}
