/*
 * Stand-in for the Firebase client's FirebaseInstanceId: one token per installation and app, made
 * once at random and kept in the app's SharedPreferences, so it stays the same across restarts.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class FirebaseInstanceId {
    private static final Map<String, FirebaseInstanceId> INSTANCES = new HashMap<>();

    private final FirebaseApp app;
    private String token;

    private FirebaseInstanceId(FirebaseApp app) {
        this.app = app;
    }

    public static FirebaseInstanceId getInstance(FirebaseApp app) {
        synchronized (INSTANCES) {
            FirebaseInstanceId id = INSTANCES.get(app.getName());
            if (id == null) {
                id = new FirebaseInstanceId(app);
                INSTANCES.put(app.getName(), id);
            }
            return id;
        }
    }

    /** The token, read or made at once. */
    @Deprecated
    public synchronized String getToken() {
        // Never null here. The real client's getToken returns null until the server has issued a
        // token.
        if (token == null) {
            SharedPreferences prefs = app.getApplicationContext()
                    .getSharedPreferences("firebase_iid_" + app.getName(), Context.MODE_PRIVATE);
            token = prefs.getString("token", null);
            if (token == null) {
                byte[] bytes = new byte[16];
                new SecureRandom().nextBytes(bytes);
                token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                prefs.edit().putString("token", token).commit();
            }
        }
        return token;
    }

    public Task<InstanceIdResult> getInstanceId() {
        final String value = getToken();
        // The task is already complete when returned, unlike the real client's asynchronous one.
        return Tasks.forResult((InstanceIdResult) () -> value);
    }
}
