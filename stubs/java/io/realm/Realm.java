/*
 * Stand-in for Realm (io.realm), whose library holds only Android native code that no JVM here
 * loads. It keeps every object in memory, one store shared by all instances, with the members the
 * app calls: queries, sorting, primary-key upserts, live results and change listeners. As in Realm,
 * a thread gets one instance, counted open by each getDefaultInstance and closed by the last close.
 */
package io.realm;

import io.realm.annotations.PrimaryKey;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Realm implements Closeable {

    /** Stored objects by class, then by primary key, in insertion order. */
    static final Map<Class<?>, Map<Object, RealmObject>> store = new LinkedHashMap<>();
    /** Raised by each write and commit, so live results know when to read the store again. */
    static int version;
    /** Called after each commit; the adapters register here to redraw. */
    static final List<Runnable> changeListeners = new ArrayList<>();
    /** The open instance of each thread. */
    private static final ThreadLocal<Realm> open = new ThreadLocal<>();
    private int references;

    public interface Transaction {
        void execute(Realm realm);
    }

    public static Realm getDefaultInstance() {
        Realm realm = open.get();
        if (realm == null) {
            realm = new Realm();
            open.set(realm);
        }
        realm.references++;
        return realm;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    public void executeTransaction(Transaction transaction) {
        transaction.execute(this);
        version++;
        for (Runnable listener : new ArrayList<>(changeListeners)) {
            listener.run();
        }
    }

    /** Copies the object's fields into the stored object with the same primary key, or stores a copy. */
    public void insertOrUpdate(RealmObject object) {
        Map<Object, RealmObject> table = store.computeIfAbsent(object.getClass(), c -> new LinkedHashMap<>());
        try {
            Object key = null;
            for (Field field : fields(object.getClass())) {
                if (field.isAnnotationPresent(PrimaryKey.class)) {
                    key = field.get(object);
                }
            }
            RealmObject stored = table.get(key);
            if (stored == null) {
                stored = object.getClass().getDeclaredConstructor().newInstance();
                table.put(key, stored);
            }
            for (Field field : fields(object.getClass())) {
                field.set(stored, field.get(object));
            }
            version++;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void deleteAll() {
        store.clear();
        version++;
    }

    /** Releases one hold on this instance; the store lives in memory for the life of the app. */
    @Override
    public void close() {
        if (references > 0 && --references == 0) {
            open.remove();
        }
    }

    public boolean isClosed() {
        return references == 0;
    }

    static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Field field : clazz.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    static Object value(RealmObject object, String fieldName) {
        try {
            Field field = object.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No field " + fieldName + " in " + object.getClass(), e);
        }
    }
}
