/*
 * Stand-in for Realm's RealmObject (library stand-in, see README "Stand-ins"). Objects read from a
 * Realm are copies that remember the Realm they came from, so removeFromRealm can delete them.
 */
package io.realm;

public abstract class RealmObject {
    transient Realm realm;

    /**
     * Objects are read whole, so there is nothing left to load.
     */
    public void load() {
    }

    public void removeFromRealm() {
        if (realm == null) {
            throw new IllegalStateException("Object is not managed by a Realm");
        }
        realm.remove(this);
    }
}
