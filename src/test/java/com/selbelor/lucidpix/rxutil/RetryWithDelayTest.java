/*
 * Drives RetryWithDelay as a retryWhen handler on deferred Observables that count their
 * subscriptions, where each subscription is one attempt. One source always fails and must give up
 * after its fourth attempt; the other fails once and must then deliver its value.
 */
package com.selbelor.lucidpix.rxutil;

import io.reactivex.Observable;

import org.junit.Test;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;

public class RetryWithDelayTest {

    @Test
    public void retriesThreeTimesThenPassesTheFourthError() throws Exception {
        AtomicInteger subscriptions = new AtomicInteger();
        // defer runs the supplier on each subscribe, so every retry increments the counter.
        Observable<Object> failing = Observable.defer(() -> {
            subscriptions.incrementAndGet();
            return Observable.error(new IOException("down"));
        });

        // With the no-argument constructor, the first attempt plus three retries make four
        // subscriptions, and the fourth error reaches the observer.
        failing.retryWhen(new RetryWithDelay())
                .test()
                .awaitDone(5, TimeUnit.SECONDS)
                .assertError(IOException.class);

        assertEquals(4, subscriptions.get());
    }

    @Test
    public void recoversWhenALaterAttemptSucceeds() throws Exception {
        AtomicInteger subscriptions = new AtomicInteger();
        // The first attempt sees a count of 1 and fails; the second sees 2 and emits "ok".
        Observable<String> flaky = Observable.defer(() -> subscriptions.incrementAndGet() < 2
                ? Observable.<String>error(new IOException("down"))
                : Observable.just("ok"));

        // Even with the byte argument 0, the failed first attempt is retried.
        flaky.retryWhen(new RetryWithDelay((byte) 0))
                .test()
                .awaitDone(5, TimeUnit.SECONDS)
                .assertResult("ok");

        // Exactly two subscriptions, so nothing resubscribes after the success.
        assertEquals(2, subscriptions.get());
    }
}
