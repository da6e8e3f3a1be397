// Stand-in for com.google.firebase.firestore.Transaction (Cloud Firestore, not served here): reads of the
// in-memory FirebaseFirestore and writes kept until the transaction's function returns.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Transaction {

    public interface Function<TResult> {
        TResult apply(Transaction transaction);
    }

    private final FirebaseFirestore firestore;
    final List<Runnable> writes = new ArrayList<>();

    Transaction(FirebaseFirestore firestore) {
        this.firestore = firestore;
    }

    public DocumentSnapshot get(DocumentReference documentRef) {
        return new DocumentSnapshot(documentRef, firestore.read(documentRef.path));
    }

    public Transaction set(DocumentReference documentRef, Map<String, Object> data, SetOptions options) {
        writes.add(() -> firestore.write(documentRef.path, data, options.merge));
        return this;
    }
}
