/*
 * Stand-in for the Firebase client's FirebaseApp (no Firebase client is served here): a named app
 * that only holds its context and options, so that FirebaseDatabase and FirebaseInstanceId can be
 * looked up by app. Apps live for the whole process.
 */
package com.google.firebase;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class FirebaseApp {
    private static final Map<String, FirebaseApp> APPS = new HashMap<>();

    private final String name;
    private final Context context;
    private final FirebaseOptions options;

    private FirebaseApp(String name, Context context, FirebaseOptions options) {
        this.name = name;
        this.context = context;
        this.options = options;
    }

    public static FirebaseApp initializeApp(Context context, FirebaseOptions options, String name) {
        synchronized (APPS) {
            if (APPS.containsKey(name)) {
                throw new IllegalStateException("FirebaseApp name " + name + " already exists!");
            }
            FirebaseApp app = new FirebaseApp(name, context.getApplicationContext(), options);
            APPS.put(name, app);
            return app;
        }
    }

    public static FirebaseApp getInstance(String name) {
        synchronized (APPS) {
            FirebaseApp app = APPS.get(name);
            if (app == null) {
                throw new IllegalStateException("FirebaseApp with name " + name + " doesn't exist.");
            }
            return app;
        }
    }

    public String getName() {
        return name;
    }

    public Context getApplicationContext() {
        return context;
    }

    public FirebaseOptions getOptions() {
        return options;
    }
}
