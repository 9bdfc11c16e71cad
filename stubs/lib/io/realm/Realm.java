/*
 * Stand-in for the Realm database (library stand-in, see README "Stand-ins"). Each configuration's
 * objects are kept in memory by class and primary key and saved as JSON to the configuration's file
 * at every commit, so they survive a restart. Reads return copies; writes need a transaction, and a
 * transaction that throws is rolled back.
 */
package io.realm;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class Realm {
    private static final Gson GSON = new Gson();
    private static final Map<String, Store> STORES = new HashMap<>();
    private static RealmConfiguration defaultConfiguration;

    private final Store store;
    private boolean closed;

    public interface Transaction {
        void execute(Realm realm);
    }

    private Realm(Store store) {
        this.store = store;
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    /**
     * Unlike Realm, instances are not tied to the thread that opened them, so one instance may be
     * used from any thread here without an error.
     */
    public static Realm getDefaultInstance() {
        RealmConfiguration configuration;
        synchronized (Realm.class) {
            configuration = defaultConfiguration;
        }
        if (configuration == null) {
            throw new IllegalStateException("Call Realm.setDefaultConfiguration() first");
        }
        return getInstance(configuration);
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        synchronized (STORES) {
            Store store = STORES.get(configuration.getPath());
            if (store == null) {
                store = new Store(new File(configuration.getPath()));
                STORES.put(configuration.getPath(), store);
            }
            return new Realm(store);
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    /**
     * The lock is reentrant, so a second beginTransaction on the same thread succeeds here and
     * replaces the snapshot, whereas Realm throws IllegalStateException.
     */
    public void beginTransaction() {
        checkOpen();
        store.lock.lock();
        store.snapshot = store.copy();
    }

    public void commitTransaction() {
        checkInTransaction();
        try {
            store.save();
        } finally {
            store.snapshot = null;
            store.lock.unlock();
        }
    }

    /**
     * This is private in the stub, whereas Realm exposes cancelTransaction publicly.
     */
    private void cancelTransaction() {
        checkInTransaction();
        synchronized (store) {
            store.objects = store.snapshot;
        }
        store.snapshot = null;
        store.lock.unlock();
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (RuntimeException e) {
            cancelTransaction();
            throw e;
        }
        commitTransaction();
    }

    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        checkInTransaction();
        Object key = fieldValue(object, primaryKey(object.getClass()).getName());
        if (key == null) {
            throw new IllegalArgumentException("Primary key of " + object.getClass().getSimpleName() + " is null");
        }
        synchronized (store) {
            table(object.getClass()).put(key, GSON.toJson(object));
        }
        // Realm returns a new managed object, but this stub hands back the argument itself.
        object.realm = this;
        return object;
    }

    public void close() {
        closed = true;
    }

    void remove(RealmObject object) {
        checkInTransaction();
        Object key = fieldValue(object, primaryKey(object.getClass()).getName());
        synchronized (store) {
            table(object.getClass()).remove(key);
        }
    }

    <E extends RealmObject> List<E> readAll(Class<E> clazz) {
        List<String> rows;
        synchronized (store) {
            rows = new ArrayList<>(table(clazz).values());
        }
        List<E> list = new ArrayList<>();
        for (String row : rows) {
            // Each read builds a fresh unmanaged copy, so changing its fields writes nothing back,
            // unlike Realm's live managed objects.
            E e = GSON.fromJson(row, clazz);
            e.realm = this;
            list.add(e);
        }
        return list;
    }

    static Object fieldValue(Object object, String name) {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("Field '" + name + "' does not exist in " + object.getClass().getSimpleName());
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field f : clazz.getDeclaredFields()) {
            if (f.isAnnotationPresent(io.realm.annotations.PrimaryKey.class)) {
                return f;
            }
        }
        throw new IllegalArgumentException(clazz.getSimpleName() + " has no primary key");
    }

    private Map<Object, String> table(Class<?> clazz) {
        Map<Object, String> table = store.objects.get(clazz.getName());
        if (table == null) {
            table = new LinkedHashMap<>();
            store.objects.put(clazz.getName(), table);
        }
        return table;
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed");
        }
    }

    private void checkInTransaction() {
        checkOpen();
        if (!store.lock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    /**
     * One file's objects: class name to (primary key to the object as JSON).
     */
    private static final class Store {
        final File file;
        final ReentrantLock lock = new ReentrantLock();
        Map<String, Map<Object, String>> objects = new LinkedHashMap<>();
        Map<String, Map<Object, String>> snapshot;

        Store(File file) {
            this.file = file;
            load();
        }

        synchronized Map<String, Map<Object, String>> copy() {
            Map<String, Map<Object, String>> copy = new LinkedHashMap<>();
            for (Map.Entry<String, Map<Object, String>> e : objects.entrySet()) {
                copy.put(e.getKey(), new LinkedHashMap<>(e.getValue()));
            }
            return copy;
        }

        private void load() {
            if (!file.exists()) {
                return;
            }
            try {
                String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                JsonObject root = JsonParser.parseString(text).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : root.entrySet()) {
                    Map<Object, String> table = new LinkedHashMap<>();
                    Field key = primaryKey(Class.forName(e.getKey()));
                    for (JsonElement row : e.getValue().getAsJsonArray()) {
                        JsonElement k = row.getAsJsonObject().get(key.getName());
                        table.put(GSON.fromJson(k, key.getType()), row.toString());
                    }
                    objects.put(e.getKey(), table);
                }
            } catch (IOException | ClassNotFoundException | RuntimeException e) {
                throw new IllegalStateException("Cannot read realm file " + file, e);
            }
        }

        synchronized void save() {
            JsonObject root = new JsonObject();
            for (Map.Entry<String, Map<Object, String>> e : objects.entrySet()) {
                com.google.gson.JsonArray rows = new com.google.gson.JsonArray();
                for (String row : e.getValue().values()) {
                    rows.add(JsonParser.parseString(row));
                }
                root.add(e.getKey(), rows);
            }
            try {
                File dir = file.getParentFile();
                if (dir != null && !dir.exists() && !dir.mkdirs()) {
                    throw new IOException("cannot create " + dir);
                }
                Files.write(file.toPath(), root.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException("Cannot write realm file " + file, e);
            }
        }
    }
}
