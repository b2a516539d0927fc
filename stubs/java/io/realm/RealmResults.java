/*
 * Stand-in for Realm's io.realm.RealmResults (see Realm.java): live results that read the store
 * again after every write, so they always list the stored objects themselves.
 */
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class RealmResults<E extends RealmObject> extends AbstractList<E> implements OrderedRealmCollection<E> {

    private final Class<E> clazz;
    private final Predicate<E> matcher;
    /** null keeps the store's order. */
    private final Comparator<E> order;
    private List<E> rows;
    private int readAt;

    RealmResults(Class<E> clazz, Predicate<E> matcher, Comparator<E> order) {
        this.clazz = clazz;
        this.matcher = matcher;
        this.order = order;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        Comparator<E> byField = Comparator.comparing(object -> (Comparable) Realm.value(object, fieldName),
                Comparator.nullsFirst(Comparator.naturalOrder()));
        return new RealmResults<>(clazz, matcher, sortOrder == Sort.DESCENDING ? byField.reversed() : byField);
    }

    @Override
    public E get(int index) {
        return rows().get(index);
    }

    @Override
    public int size() {
        return rows().size();
    }

    /**
     * Reads the store again whenever a write has raised the version, with no check that the
     * instance is open or on its own thread, unlike Realm, which throws IllegalStateException.
     */
    private List<E> rows() {
        if (rows == null || readAt != Realm.version) {
            rows = new ArrayList<>();
            Map<Object, RealmObject> table = Realm.store.get(clazz);
            if (table != null) {
                for (RealmObject object : table.values()) {
                    if (matcher.test(clazz.cast(object))) {
                        rows.add(clazz.cast(object));
                    }
                }
            }
            if (order != null) {
                rows.sort(order);
            }
            readAt = Realm.version;
        }
        return rows;
    }
}
