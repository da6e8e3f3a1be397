/*
 * Hands out RxJava schedulers through one static instance: computation and io return the library's
 * shared pools, and ui gives Android's main-thread scheduler.
 */
package com.selbelor.lucidpix.utils.rx;

import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * The schedulers the presenters and repositories run their work on.
 */
public class SchedulerProvider {
    private static final SchedulerProvider INSTANCE = new SchedulerProvider();

    public static SchedulerProvider getInstance() {
        return INSTANCE;
    }

    public Scheduler computation() {
        return Schedulers.computation();
    }

    public Scheduler io() {
        return Schedulers.io();
    }

    public Scheduler ui() {
        return AndroidSchedulers.mainThread();
    }

    /**
     * Delegates to ui, so both names return the same main-thread scheduler.
     */
    public Scheduler mainThread() {
        return ui();
    }
}
