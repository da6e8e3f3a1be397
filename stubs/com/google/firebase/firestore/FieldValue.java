// Stand-in for com.google.firebase.firestore.FieldValue (Cloud Firestore, not served here): the server
// timestamp sentinel, which the in-memory store replaces with the time of the write (a java.util.Date).
package com.google.firebase.firestore;

public abstract class FieldValue {

    private static final FieldValue SERVER_TIMESTAMP = new FieldValue() {
    };

    FieldValue() {
    }

    public static FieldValue serverTimestamp() {
        return SERVER_TIMESTAMP;
    }
}
