// Stand-in for com.google.firebase.database.DatabaseError (Realtime Database, not served here): why a listener
// was cancelled. The in-memory tree never cancels one.
package com.google.firebase.database;

public class DatabaseError {

    private final int code;
    private final String message;

    DatabaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message + " (" + code + ")";
    }
}
