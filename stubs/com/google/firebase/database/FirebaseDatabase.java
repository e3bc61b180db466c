/*
 * Stand-in for the Firebase client's FirebaseDatabase. Every instance works on the one in-memory
 * tree of the process (DatabaseStore); an app's listeners are called on the main looper, as the
 * real client calls them. goOffline/goOnline set ".info/connected".
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

public class FirebaseDatabase {
    private static final Map<String, FirebaseDatabase> INSTANCES = new HashMap<>();
    private static final Executor MAIN = command -> new Handler(Looper.getMainLooper()).post(command);

    final Executor eventTarget;

    private FirebaseDatabase(Executor eventTarget) {
        this.eventTarget = eventTarget;
    }

    public static FirebaseDatabase getInstance(FirebaseApp app) {
        synchronized (INSTANCES) {
            FirebaseDatabase database = INSTANCES.get(app.getName());
            if (database == null) {
                database = new FirebaseDatabase(MAIN);
                INSTANCES.put(app.getName(), database);
            }
            DatabaseStore.get();
            return database;
        }
    }

    /** Stand-in only: a database on the same tree whose listeners run on the given executor. */
    public static FirebaseDatabase withEventTarget(Executor eventTarget) {
        return new FirebaseDatabase(eventTarget);
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new String[0]);
    }

    public void goOffline() {
        DatabaseStore.get().write(DatabaseStore.CONNECTED, false);
    }

    public void goOnline() {
        DatabaseStore.get().write(DatabaseStore.CONNECTED, true);
    }
}
