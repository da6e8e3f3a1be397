// Stand-in for com.google.firebase.firestore.FirebaseFirestore (Cloud Firestore, not served here): an
// in-process document store. Documents live in memory under their slash-separated paths; it starts empty.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore {

    private static FirebaseFirestore instance;

    /** document path -> fields */
    private final Map<String, Map<String, Object>> documents = new TreeMap<>();

    private FirebaseFirestore() {
    }

    /**
     * Firestore fails here when the default FirebaseApp was never initialized, but this gives the
     * store without any setup.
     */
    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, checkPath(collectionPath, true));
    }

    /** Runs the function with the store held, then applies its writes; a throw applies none. */
    public synchronized <TResult> Task<TResult> runTransaction(Transaction.Function<TResult> updateFunction) {
        // The function runs once on the calling thread, and the returned Task is already complete,
        // whereas Firestore runs it in the background and may call it again when documents it read
        // change meanwhile.
        Transaction transaction = new Transaction(this);
        try {
            TResult result = updateFunction.apply(transaction);
            for (Runnable write : transaction.writes) {
                write.run();
            }
            return Tasks.forResult(result);
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
    }

    static String checkPath(String path, boolean collection) {
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("Provided path must not be empty.");
        }
        String[] segments = path.split("/", -1);
        for (String segment : segments) {
            if (segment.isEmpty()) {
                throw new IllegalArgumentException("Invalid path (" + path + "). Paths must not contain // in them.");
            }
        }
        if ((segments.length % 2 == 1) != collection) {
            throw new IllegalArgumentException("Invalid " + (collection ? "collection" : "document")
                    + " reference. " + path + " has " + segments.length + " segments");
        }
        return path;
    }

    // ---- store (called by the references and queries of this package) ----

    synchronized Map<String, Object> read(String documentPath) {
        Map<String, Object> data = documents.get(documentPath);
        return data == null ? null : copyMap(data);
    }

    synchronized void write(String documentPath, Map<String, ?> data, boolean merge) {
        Map<String, Object> values = toStored(data);
        Map<String, Object> current = documents.get(documentPath);
        if (merge && current != null) {
            mergeInto(current, values);
        } else {
            documents.put(documentPath, values);
        }
    }

    synchronized void delete(String documentPath) {
        documents.remove(documentPath);
    }

    /** Paths and data of the documents directly inside a collection, ordered by document id. */
    synchronized List<Map.Entry<String, Map<String, Object>>> children(String collectionPath) {
        List<Map.Entry<String, Map<String, Object>>> result = new ArrayList<>();
        String prefix = collectionPath + "/";
        for (Map.Entry<String, Map<String, Object>> e : documents.entrySet()) {
            String path = e.getKey();
            if (path.startsWith(prefix) && path.indexOf('/', prefix.length()) < 0) {
                result.add(new java.util.AbstractMap.SimpleImmutableEntry<>(path, copyMap(e.getValue())));
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static void mergeInto(Map<String, Object> target, Map<String, Object> values) {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object old = target.get(e.getKey());
            if (old instanceof Map && e.getValue() instanceof Map) {
                mergeInto((Map<String, Object>) old, (Map<String, Object>) e.getValue());
            } else {
                target.put(e.getKey(), e.getValue());
            }
        }
    }

    // Values are stored the way Firestore keeps them: whole numbers as Long, decimals as Double,
    // field values resolved (serverTimestamp becomes the write time).
    static Map<String, Object> toStored(Map<String, ?> data) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, ?> e : data.entrySet()) {
            out.put(e.getKey(), toStoredValue(e.getValue()));
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    static Object toStoredValue(Object value) {
        // Any FieldValue becomes the device's current time at the write, while Firestore fills in
        // a server timestamp from the server's own clock.
        if (value instanceof FieldValue) {
            return new Date();
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        } else if (value instanceof Float) {
            return ((Float) value).doubleValue();
        } else if (value instanceof Map) {
            return toStored((Map<String, ?>) value);
        } else if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object o : (List<Object>) value) {
                list.add(toStoredValue(o));
            }
            return list;
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> copyMap(Map<String, Object> data) {
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<String, Object> e : data.entrySet()) {
            out.put(e.getKey(), copyValue(e.getValue()));
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static Object copyValue(Object value) {
        if (value instanceof Map) {
            return copyMap((Map<String, Object>) value);
        } else if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object o : (List<Object>) value) {
                list.add(copyValue(o));
            }
            return list;
        } else if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }
}
