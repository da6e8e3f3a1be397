// Stand-in for com.google.firebase.firestore.DocumentReference (Cloud Firestore, not served here): one document
// path of the in-memory FirebaseFirestore; reads and writes answer through the served Task API.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class DocumentReference {

    private final FirebaseFirestore firestore;
    final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(firestore,
                FirebaseFirestore.checkPath(path + "/" + collectionPath, true));
    }

    /** Replaces the whole document. */
    public Task<Void> set(Map<String, ?> data) {
        firestore.write(path, data, false);
        return Tasks.forResult(null);
    }

    /** With SetOptions.merge() only the given fields change; the document is created if missing. */
    public Task<Void> set(Map<String, ?> data, SetOptions options) {
        firestore.write(path, data, options.merge);
        return Tasks.forResult(null);
    }

    /** Deleting a missing document succeeds too. */
    public Task<Void> delete() {
        firestore.delete(path);
        return Tasks.forResult(null);
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(new DocumentSnapshot(this, firestore.read(path)));
    }
}
