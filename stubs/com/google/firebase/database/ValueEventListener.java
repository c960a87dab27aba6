// Stand-in for the Firebase Realtime Database SDK's ValueEventListener, for running the app under
// Robolectric.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
