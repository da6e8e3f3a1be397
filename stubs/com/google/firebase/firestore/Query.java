// Stand-in for com.google.firebase.firestore.Query (Cloud Firestore, not served here): a query over the
// in-memory documents of one collection of FirebaseFirestore, with equality filters, ordering, a cursor and a
// limit, answered through the served play-services-tasks Task.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class Query {

    public enum Direction {
        ASCENDING,
        DESCENDING
    }

    final FirebaseFirestore firestore;
    final String collectionPath;
    private final List<Object[]> filters;     // {field, value}
    private final List<Object[]> orderings;   // {field, Direction}
    private final long limit;                 // 0 = none
    private final DocumentSnapshot startAfter;

    Query(FirebaseFirestore firestore, String collectionPath) {
        this(firestore, collectionPath, new ArrayList<>(), new ArrayList<>(), 0, null);
    }

    private Query(FirebaseFirestore firestore, String collectionPath, List<Object[]> filters,
                  List<Object[]> orderings, long limit, DocumentSnapshot startAfter) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.filters = filters;
        this.orderings = orderings;
        this.limit = limit;
        this.startAfter = startAfter;
    }

    public Query whereEqualTo(String field, Object value) {
        List<Object[]> f = new ArrayList<>(filters);
        f.add(new Object[]{field, FirebaseFirestore.toStoredValue(value)});
        return new Query(firestore, collectionPath, f, orderings, limit, startAfter);
    }

    public Query orderBy(String field, Direction direction) {
        List<Object[]> o = new ArrayList<>(orderings);
        o.add(new Object[]{field, direction});
        return new Query(firestore, collectionPath, filters, o, limit, startAfter);
    }

    public Query limit(long limit) {
        if (limit <= 0) {
            throw new IllegalArgumentException("Invalid Query. Query limit (" + limit + ") is invalid. Limit must be positive.");
        }
        return new Query(firestore, collectionPath, filters, orderings, limit, startAfter);
    }

    public Query startAfter(DocumentSnapshot snapshot) {
        if (snapshot == null || !snapshot.exists()) {
            throw new IllegalArgumentException("Can't use a DocumentSnapshot that doesn't exist for startAfter().");
        }
        return new Query(firestore, collectionPath, filters, orderings, limit, snapshot);
    }

    /**
     * The returned Task is already complete here, unlike Firestore, which answers later from the
     * server or its cache.
     */
    public Task<QuerySnapshot> get() {
        List<QueryDocumentSnapshot> docs = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : firestore.children(collectionPath)) {
            Map<String, Object> data = e.getValue();
            if (matches(data)) {
                docs.add(new QueryDocumentSnapshot(new DocumentReference(firestore, e.getKey()), data));
            }
        }
        Comparator<DocumentSnapshot> order = comparator();
        Collections.sort(docs, order);
        if (startAfter != null) {
            List<QueryDocumentSnapshot> after = new ArrayList<>();
            for (QueryDocumentSnapshot d : docs) {
                if (order.compare(d, startAfter) > 0) {
                    after.add(d);
                }
            }
            docs = after;
        }
        if (limit > 0 && docs.size() > limit) {
            docs = new ArrayList<>(docs.subList(0, (int) limit));
        }
        return Tasks.forResult(new QuerySnapshot(docs));
    }

    private boolean matches(Map<String, Object> data) {
        for (Object[] f : filters) {
            String field = (String) f[0];
            if (!data.containsKey(field) || compareValues(data.get(field), f[1]) != 0) {
                return false;
            }
        }
        // A document without an ordered-by field is left out of the results.
        for (Object[] o : orderings) {
            if (!data.containsKey(o[0])) {
                return false;
            }
        }
        return true;
    }

    // Ordered by the orderBy fields, then by document id in the direction of the last ordering.
    private Comparator<DocumentSnapshot> comparator() {
        return (a, b) -> {
            Direction last = Direction.ASCENDING;
            for (Object[] o : orderings) {
                String field = (String) o[0];
                last = (Direction) o[1];
                int c = compareValues(a.get(field), b.get(field));
                if (c != 0) {
                    return last == Direction.DESCENDING ? -c : c;
                }
            }
            int c = a.getId().compareTo(b.getId());
            return last == Direction.DESCENDING ? -c : c;
        };
    }

    // Firestore's order of value types: null, booleans, numbers, timestamps, strings, lists, maps.
    private static int typeOrder(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return 1;
        if (v instanceof Number) return 2;
        if (v instanceof Date) return 3;
        if (v instanceof String) return 4;
        if (v instanceof List) return 5;
        // Every type not listed above ranks with maps here, while Firestore places bytes, document
        // references and geopoints between strings and arrays.
        return 6;
    }

    @SuppressWarnings("unchecked")
    static int compareValues(Object a, Object b) {
        int ta = typeOrder(a);
        int tb = typeOrder(b);
        if (ta != tb) {
            return Integer.compare(ta, tb);
        }
        switch (ta) {
            case 0:
                return 0;
            case 1:
                return Boolean.compare((Boolean) a, (Boolean) b);
            case 2:
                if ((a instanceof Long) && (b instanceof Long)) {
                    return Long.compare((Long) a, (Long) b);
                }
                // Double.compare puts NaN after every other number, but Firestore sorts NaN before
                // all other numbers.
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            case 3:
                return ((Date) a).compareTo((Date) b);
            case 4:
                return ((String) a).compareTo((String) b);
            case 5: {
                List<Object> la = (List<Object>) a;
                List<Object> lb = (List<Object>) b;
                for (int i = 0; i < Math.min(la.size(), lb.size()); i++) {
                    int c = compareValues(la.get(i), lb.get(i));
                    if (c != 0) {
                        return c;
                    }
                }
                return Integer.compare(la.size(), lb.size());
            }
            default:
                // Unequal maps are ordered by hash code here, which follows nothing in their
                // contents, whereas Firestore compares maps entry by entry in sorted key order.
                return a.equals(b) ? 0 : Integer.compare(a.hashCode(), b.hashCode());
        }
    }
}
