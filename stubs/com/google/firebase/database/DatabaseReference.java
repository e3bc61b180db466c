/*
 * Stand-in for the Firebase client's DatabaseReference over the in-memory tree (see
 * DatabaseStore). A write applies at once and its Task is already complete; push() keys are 20
 * characters that sort by creation time.
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.Arrays;

public class DatabaseReference extends Query {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static long lastPushTime;
    private static final int[] lastRandom = new int[12];

    DatabaseReference(FirebaseDatabase database, String[] path) {
        super(database, path, null, false, null, false, null, 0);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, Values.concat(path, Values.split(pathString)));
    }

    public DatabaseReference push() {
        return child(nextPushId(System.currentTimeMillis()));
    }

    static synchronized String nextPushId(long now) {
        // A clock that steps back also counts as the same time here, keeping the later timestamp;
        // the real generator does so only for equal times.
        boolean sameTime = now <= lastPushTime;
        if (!sameTime) {
            lastPushTime = now;
            for (int i = 0; i < 12; i++) lastRandom[i] = RANDOM.nextInt(64);
        } else {
            // Same millisecond: increment the random part so that keys still sort in order.
            int i = 11;
            while (i >= 0 && lastRandom[i] == 63) lastRandom[i--] = 0;
            if (i >= 0) lastRandom[i]++;
        }
        char[] id = new char[20];
        long time = lastPushTime;
        for (int i = 7; i >= 0; i--) {
            id[i] = PUSH_CHARS.charAt((int) (time % 64));
            time /= 64;
        }
        for (int i = 0; i < 12; i++) id[8 + i] = PUSH_CHARS.charAt(lastRandom[i]);
        return new String(id);
    }

    public Task<Void> setValue(Object value) {
        DatabaseStore.get().write(path, value);
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public void runTransaction(Transaction.Handler handler) {
        DatabaseStore.get().transaction(this, handler);
    }

    public FirebaseDatabase getDatabase() {
        return database;
    }

    public String getKey() {
        return path.length == 0 ? null : path[path.length - 1];
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DatabaseReference && ((DatabaseReference) other).database == database
                && Arrays.equals(((DatabaseReference) other).path, path);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(path);
    }

    @Override
    public String toString() {
        // Gives only the path, such as "/users/a"; the real reference prints the full database
        // URL.
        return "/" + String.join("/", path);
    }
}
