// Stand-in for the Firebase Realtime Database SDK's Query, for running the app under Robolectric:
// a location in the in-memory tree (FirebaseDatabase) plus an optional orderByChild ordering;
// listeners are called on the Android main thread.
package com.google.firebase.database;

public class Query {
    final String[] path;
    final String orderBy;

    Query(String[] path, String orderBy) {
        this.path = path;
        this.orderBy = orderBy;
    }

    String lastKey() {
        return path.length == 0 ? null : path[path.length - 1];
    }

    public Query orderByChild(String childKey) {
        return new Query(path, childKey);
    }

    /** Called with the current value, then again whenever the value at or below this location changes. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        FirebaseDatabase.getInstance().addValue(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        FirebaseDatabase.getInstance().addValue(this, listener, true);
    }

    /** onChildAdded for each present child (in query order), then added/changed/removed as they happen. */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        FirebaseDatabase.getInstance().addChild(this, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        FirebaseDatabase.getInstance().remove(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        FirebaseDatabase.getInstance().remove(path, listener);
    }
}
