/*
 * Stand-in for the RxFirebase wrapper library (not served here): value events of a Firebase
 * reference as an Rx stream. The listener is attached on subscribe and removed on dispose; a
 * cancelled listener ends the stream with an error.
 */
package io.dratato.rx.rxfirebase;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import io.reactivex.Observable;

public class RxFirebaseDatabase {
    private final DatabaseReference reference;

    private RxFirebaseDatabase(DatabaseReference reference) {
        this.reference = reference;
    }

    public static RxFirebaseDatabase getInstance(DatabaseReference reference) {
        return new RxFirebaseDatabase(reference);
    }

    public RxFirebaseDatabase child(String path) {
        return new RxFirebaseDatabase(reference.child(path));
    }

    public Observable<DataSnapshot> onValueEvent() {
        return Observable.create(emitter -> {
            final ValueEventListener listener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    emitter.onNext(snapshot);
                }

                @Override
                public void onCancelled(DatabaseError error) {
                    emitter.tryOnError(new IllegalStateException(error.getMessage()));
                }
            };
            reference.addValueEventListener(listener);
            emitter.setCancellable(() -> reference.removeEventListener(listener));
        });
    }
}
