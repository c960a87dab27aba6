// Stand-in for the Firebase Realtime Database SDK's DatabaseError, for running the app under
// Robolectric: reported when a transaction handler throws.
package com.google.firebase.database;

public class DatabaseError {
    private final String details;

    DatabaseError(String details) {
        this.details = details;
    }

    public String getDetails() {
        return details;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + details;
    }
}
