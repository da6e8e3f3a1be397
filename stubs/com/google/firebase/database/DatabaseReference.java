// Stand-in for com.google.firebase.database.DatabaseReference (Realtime Database, not served here): a path in
// the in-memory tree of FirebaseDatabase.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

public class DatabaseReference {

    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        if (pathString == null || pathString.isEmpty()) {
            throw new IllegalArgumentException("Can't pass null or empty for child path");
        }
        String clean = pathString.replaceAll("^/+|/+$", "").replaceAll("/+", "/");
        return new DatabaseReference(database, path.isEmpty() ? clean : path + "/" + clean);
    }

    /** Reads the value once and hands it to the listener on the main thread. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        String key = path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
        DataSnapshot snapshot = new DataSnapshot(key, database.read(path));
        new Handler(Looper.getMainLooper()).post(() -> listener.onDataChange(snapshot));
    }
}
