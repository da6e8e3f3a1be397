// Stand-in for room-rxjava2's androidx.room.RxRoom (room-rxjava2 2.1+ is not served at a version
// that matches room-runtime 2.2.5): only createSingle, which the generated DAOs call.
package androidx.room;

import java.util.concurrent.Callable;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

public class RxRoom {

    /**
     * Runs the query on each subscription. A query with no row (EmptyResultSetException) ends the
     * Single with that error; any other exception thrown by the callable goes to onError too.
     */
    public static <T> Single<T> createSingle(final Callable<T> callable) {
        return Single.create(new SingleOnSubscribe<T>() {
            @Override
            public void subscribe(SingleEmitter<T> emitter) throws Exception {
                try {
                    emitter.onSuccess(callable.call());
                } catch (EmptyResultSetException e) {
                    emitter.tryOnError(e);
                }
            }
        });
    }
}
