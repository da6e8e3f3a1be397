// Stand-in for com.google.firebase.database.DatabaseError (Realtime Database, not served here): why a listener
// was cancelled. The in-memory tree never cancels one, so none is ever made.
package com.google.firebase.database;

public class DatabaseError {

    private DatabaseError() {
    }
}
