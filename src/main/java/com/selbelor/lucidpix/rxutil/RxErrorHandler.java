/*
 * Installs a global RxJava handler for errors that no subscriber can receive. Undeliverable
 * wrappers are unwrapped, I/O and interrupt errors are dropped, NullPointerException,
 * IllegalArgumentException and IllegalStateException go to the current thread's uncaught exception
 * handler, and the rest are logged.
 */
package com.selbelor.lucidpix.rxutil;

import timber.log.Timber;

import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.functions.Consumer;
import io.reactivex.plugins.RxJavaPlugins;

import java.io.IOException;

public final class RxErrorHandler {

    public static void setErrorHandler() {
        Consumer<Throwable> errorHandler = throwable -> handleUndeliverable(throwable);
        // Once RxJavaPlugins is locked down the handler can't be installed, so this must run
        // before any lockdown.
        if (RxJavaPlugins.isLockdown()) {
            throw new IllegalStateException("Plugins can't be changed anymore");
        }
        RxJavaPlugins.setErrorHandler(errorHandler);
    }

    /**
     * Unwraps undeliverable errors, ignores I/O and interrupt errors, passes likely bugs
     * to the thread's uncaught exception handler and logs everything else.
     */
    private static void handleUndeliverable(Throwable e) throws Exception {
        if (e instanceof UndeliverableException) {
            // Only one level is unwrapped; the cause is then classified by the checks below.
            e = e.getCause();
        }
        if ((e instanceof IOException)) {
            return;
        }
        if (e instanceof InterruptedException) {
            return;
        }
        if ((e instanceof NullPointerException) || (e instanceof IllegalArgumentException)) {
            Thread.currentThread().getUncaughtExceptionHandler()
                    .uncaughtException(Thread.currentThread(), e);
            return;
        }
        if (e instanceof IllegalStateException) {
            Thread.currentThread().getUncaughtExceptionHandler()
                    .uncaughtException(Thread.currentThread(), e);
            return;
        }

        // Errors of any other type are only logged at info level and otherwise ignored.
        Timber.i(e, "Undeliverable exception");
    }
}
