// Stand-in for the Firebase Realtime Database SDK's Transaction, for running the app under
// Robolectric: the handler and result types of DatabaseReference.runTransaction.
package com.google.firebase.database;

public class Transaction {

    public interface Handler {
        Result doTransaction(MutableData currentData);

        void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData);
    }

    public static class Result {
        final boolean success;
        final Object data;

        Result(boolean success, Object data) {
            this.success = success;
            this.data = data;
        }
    }

    /**
     * Unlike the SDK's Transaction, no abort() result is offered here.
     */
    public static Result success(MutableData resultData) {
        return new Result(true, resultData.data);
    }
}
