/*
 * Stand-in for the Firebase client's ValueEventListener (see DatabaseStore).
 */
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
