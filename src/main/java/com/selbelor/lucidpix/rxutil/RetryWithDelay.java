/*
 * Used with retryWhen: each upstream error bumps a counter, and while it stays under the maximum a
 * timer of 300 ms times the count resubscribes; otherwise the error passes through. With the
 * default of 4, waits are 300, 600 and 900 ms and the fourth error fails. The counter is never
 * reset, so one instance counts across all subscriptions it serves.
 */
package com.selbelor.lucidpix.rxutil;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

import java.util.concurrent.TimeUnit;

/**
 * Retry handler that retries with a delay growing linearly with each attempt.
 */
public final class RetryWithDelay implements Function<Observable<Throwable>, ObservableSource<?>> {

    private final int maxRetries;
    private final int delayMillis;
    private int retryCount;

    public RetryWithDelay() {
        this(4);
    }

    /**
     * Only the overload matters; the byte is not read. The maximum is 2, so one retry after 300 ms
     * and the second error fails.
     */
    public RetryWithDelay(byte fewerRetries) {
        this(2);
    }

    private RetryWithDelay(final int maxRetries) {
        this.maxRetries = maxRetries;
        this.delayMillis = 300;
        this.retryCount = 0;
    }

    private ObservableSource retryOrFail(Throwable throwable) throws Exception {
        // Pre-increment means the first error already counts as 1, giving the first delay of 300
        // ms.
        if (++retryCount < maxRetries) {
            return Observable.timer(delayMillis * retryCount, TimeUnit.MILLISECONDS);
        }

        return Observable.error(throwable);
    }

    @Override
    public final ObservableSource<?> apply(Observable<Throwable> observable) throws Exception {
        // Every error emission is replaced by either a timer (retry) or an error (stop).
        return ((Observable)observable)
                .flatMap((Function<Throwable, ObservableSource>) throwableObservable -> retryOrFail(throwableObservable));
    }
}
