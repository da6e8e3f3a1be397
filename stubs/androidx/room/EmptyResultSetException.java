// Stand-in for room-rxjava2's androidx.room.EmptyResultSetException (room-rxjava2 2.1+ is not
// served at a version that matches room-runtime 2.2.5): what a Single query with no row fails with.
package androidx.room;

public class EmptyResultSetException extends RuntimeException {

    public EmptyResultSetException(String message) {
        super(message);
    }
}
