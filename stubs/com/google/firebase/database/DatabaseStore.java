/*
 * Stand-in for the Firebase Realtime Database (no Firebase client is served here, and none would
 * run without Google's servers): the one in-memory JSON tree of the process and its listeners.
 * A write applies at once; the events it causes are taken at that moment and posted to each
 * listener's database event thread (the main looper for the app), and a listener removed before
 * its event runs gets no more events. ".info/connected" is true. The first use starts the server
 * stand-in (stubs.server.RequestServer), which seeds the tree and answers requests.
 *
 * Tests: DatabaseStore.reset() drops every listener, empties the tree and starts the server
 * stand-in again on a freshly seeded tree; call it before (or after) each test that uses the
 * database.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class DatabaseStore {
    static final String[] CONNECTED = {".info", "connected"};

    private static volatile DatabaseStore instance;

    private Object root;
    private final List<Registration> registrations = new ArrayList<>();

    private DatabaseStore() {
    }

    static DatabaseStore get() {
        DatabaseStore store = instance;
        if (store != null) return store;
        synchronized (DatabaseStore.class) {
            if (instance == null) {
                instance = new DatabaseStore();
                instance.boot();
            }
            return instance;
        }
    }

    public static void reset() {
        synchronized (DatabaseStore.class) {
            if (instance == null) {
                get();
                return;
            }
            synchronized (instance) {
                for (Registration r : instance.registrations) r.active = false;
                instance.registrations.clear();
                instance.root = null;
            }
            instance.boot();
        }
    }

    private void boot() {
        write(CONNECTED, true);
        stubs.server.RequestServer.start();
    }

    void write(String[] path, Object value) {
        Object tree = Values.toTree(value, System.currentTimeMillis());
        synchronized (this) {
            Object old = root;
            root = Values.setAt(root, path, 0, tree);
            for (Registration r : new ArrayList<>(registrations)) {
                if (related(r.query.path, path)) r.changed(Values.at(old, r.query.path), Values.at(root, r.query.path));
            }
        }
    }

    private static boolean related(String[] a, String[] b) {
        for (int i = 0; i < Math.min(a.length, b.length); i++) {
            if (!a[i].equals(b[i])) return false;
        }
        return true;
    }

    synchronized void addListener(Query query, ValueEventListener value, ChildEventListener child, boolean once) {
        Registration r = new Registration(query, value, child, once);
        if (!once) registrations.add(r);
        Object node = Values.at(root, query.path);
        if (value != null) {
            DataSnapshot snapshot = r.snapshot(query.view(node));
            r.post(() -> value.onDataChange(snapshot));
        } else {
            r.changed(null, node);
        }
    }

    synchronized void removeListener(String[] path, Object listener) {
        for (Registration r : new ArrayList<>(registrations)) {
            if ((r.value == listener || r.child == listener) && java.util.Arrays.equals(r.query.path, path)) {
                r.active = false;
                registrations.remove(r);
            }
        }
    }

    void transaction(DatabaseReference ref, Transaction.Handler handler) {
        DatabaseError error = null;
        boolean committed = false;
        DataSnapshot current;
        synchronized (this) {
            long now = System.currentTimeMillis();
            Object[] holder = {Values.at(root, ref.path)};
            try {
                Transaction.Result result = handler.doTransaction(new MutableData(holder, new String[0], now));
                if (result.success) {
                    write(ref.path, holder[0]);
                    committed = true;
                }
            } catch (RuntimeException e) {
                error = new DatabaseError(DatabaseError.USER_CODE_EXCEPTION, "User code called from the Firebase Database runloop threw an exception:\n" + e);
            }
            current = new DataSnapshot(ref, Values.at(root, ref.path));
        }
        final DatabaseError e = error;
        final boolean c = committed;
        ref.database.eventTarget.execute(() -> handler.onComplete(e, c, current));
    }

    /** One listener at a query, with what it saw last. */
    private static final class Registration {
        final Query query;
        final ValueEventListener value;
        final ChildEventListener child;
        final boolean once;
        volatile boolean active = true;

        Registration(Query query, ValueEventListener value, ChildEventListener child, boolean once) {
            this.query = query;
            this.value = value;
            this.child = child;
            this.once = once;
        }

        DataSnapshot snapshot(Object node) {
            return new DataSnapshot(query.getRef(), node);
        }

        void post(Runnable event) {
            query.database.eventTarget.execute(() -> {
                if (!active) return;
                if (once) active = false;
                event.run();
            });
        }

        /** Posts the events that the change from oldNode to newNode (both at query.path) causes. */
        void changed(Object oldNode, Object newNode) {
            Object before = query.view(oldNode), after = query.view(newNode);
            if (Objects.equals(before, after)) return;
            if (value != null) {
                DataSnapshot snapshot = snapshot(after);
                post(() -> value.onDataChange(snapshot));
                return;
            }
            Map<?, ?> oldChildren = before instanceof Map ? (Map<?, ?>) before : java.util.Collections.emptyMap();
            Map<?, ?> newChildren = after instanceof Map ? (Map<?, ?>) after : java.util.Collections.emptyMap();
            DatabaseReference ref = query.getRef();
            for (Map.Entry<?, ?> e : oldChildren.entrySet()) {
                if (!newChildren.containsKey(e.getKey())) {
                    DataSnapshot removed = new DataSnapshot(ref.child((String) e.getKey()), e.getValue());
                    post(() -> child.onChildRemoved(removed));
                }
            }
            String previous = null;
            for (Map.Entry<?, ?> e : newChildren.entrySet()) {
                DataSnapshot snapshot = new DataSnapshot(ref.child((String) e.getKey()), e.getValue());
                String prev = previous;
                if (!oldChildren.containsKey(e.getKey())) {
                    post(() -> child.onChildAdded(snapshot, prev));
                } else if (!Objects.equals(oldChildren.get(e.getKey()), e.getValue())) {
                    post(() -> child.onChildChanged(snapshot, prev));
                }
                previous = (String) e.getKey();
            }
        }
    }
}
