// Stand-in for com.google.firebase.database.DatabaseException (Realtime Database, not served here): thrown by
// DataSnapshot.getValue when a value does not fit the class asked for.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {

    public DatabaseException(String message) {
        super(message);
    }
}
