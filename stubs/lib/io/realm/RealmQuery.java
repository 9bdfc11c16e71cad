/*
 * Stand-in for Realm's RealmQuery (library stand-in, see README "Stand-ins"): equality filters and
 * sorting over the stored objects of one class.
 */
package io.realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E extends RealmObject> {
    private final Realm realm;
    private final Class<E> clazz;
    private final List<String> fields = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    /**
     * Only the String overload exists, and values are compared with Objects.equals, so a field of
     * another type never matches here, whereas Realm rejects a type mismatch.
     */
    public RealmQuery<E> equalTo(String field, String value) {
        fields.add(field);
        values.add(value);
        return this;
    }

    public E findFirst() {
        List<E> all = findAll();
        return all.isEmpty() ? null : all.get(0);
    }

    public RealmResults<E> findAll() {
        List<E> matched = new ArrayList<>();
        for (E e : realm.readAll(clazz)) {
            boolean ok = true;
            for (int i = 0; i < fields.size() && ok; i++) {
                ok = Objects.equals(Realm.fieldValue(e, fields.get(i)), values.get(i));
            }
            if (ok) {
                matched.add(e);
            }
        }
        return new RealmResults<>(matched);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmResults<E> findAllSorted(final String field, final Sort sort) {
        List<E> list = new ArrayList<>(findAll());
        Collections.sort(list, new Comparator<E>() {
            @Override
            public int compare(E a, E b) {
                Comparable va = (Comparable) Realm.fieldValue(a, field);
                Comparable vb = (Comparable) Realm.fieldValue(b, field);
                int c = va == null ? (vb == null ? 0 : -1) : vb == null ? 1 : va.compareTo(vb);
                return sort == Sort.DESCENDING ? -c : c;
            }
        });
        return new RealmResults<>(list);
    }
}
