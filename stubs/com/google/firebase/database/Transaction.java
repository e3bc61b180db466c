/*
 * Stand-in for the Firebase client's Transaction: doTransaction runs once on the current data
 * while no other write can happen, then onComplete is called on the database's event thread.
 */
package com.google.firebase.database;

public class Transaction {
    public static Result success(MutableData data) {
        return new Result(true, data);
    }

    public static Result abort() {
        return new Result(false, null);
    }

    public interface Handler {
        Result doTransaction(MutableData currentData);

        void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData);
    }

    public static class Result {
        final boolean success;
        final MutableData data;

        private Result(boolean success, MutableData data) {
            this.success = success;
            this.data = data;
        }

        public boolean isSuccess() {
            return success;
        }
    }
}
