/*
 * Drives ElapsedProgressPresenter with one TestScheduler standing in for all schedulers, so ticks
 * and delays run only when the test advances virtual time. RecordingView captures each progress
 * value with its animation duration, along with hint changes, detach, hide and the disposable the
 * presenter hands over. It also adds that disposable to the presenter's own container. The tests
 * trace the elapsed curve tick by tick, scale it by a capped fraction, check the order of
 * completion steps, and check stopping and an unmonitored view.
 */
package com.selbelor.lucidpix.ui.base.progress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.selbelor.lucidpix.ui.base.NoOpBaseView;
import com.selbelor.lucidpix.utils.rx.SchedulerProvider;

import io.reactivex.Scheduler;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.TestObserver;
import io.reactivex.schedulers.TestScheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;

public class ElapsedProgressPresenterTest {

    /**
     * Using one scheduler for computation, io and ui lets a single advanceTimeBy run both the
     * background timing and the delivery to the view.
     */
    private static final class TestSchedulers extends SchedulerProvider {
        final TestScheduler scheduler = new TestScheduler();

        @Override public Scheduler computation() { return scheduler; }
        @Override public Scheduler io() { return scheduler; }
        @Override public Scheduler ui() { return scheduler; }
    }

    private static final class RecordingView extends NoOpBaseView implements ProgressContract.ProgressView {
        final List<Integer> progress = new ArrayList<>();
        final List<Integer> durations = new ArrayList<>();
        final List<Integer> hints = new ArrayList<>();
        boolean monitor = true;
        boolean hidden;
        boolean detached;
        /**
         * No cap by default; the capped test replaces this with 0.4f.
         */
        Pair<Boolean, Float> fraction = new Pair<>(false, 1f);
        Disposable disposable;
        CompositeDisposable owner;

        /**
         * Uses ProgressUtils rather than a fixed number, so the kickoff value checked at tick 0
         * comes from the real conversion.
         */
        @Override public int calculateKickoffPercent(Pair<Boolean, Float> f) {
            return ProgressUtils.toKickoffPercent(f);
        }
        @Override public void updateHint(int phase) { hints.add(phase); }
        @Override public void detachProgress() { detached = true; }
        @Override public void updateProgress(int value, int duration) {
            progress.add(value);
            durations.add(duration);
        }
        @Override public void onProgressChanged(int p, int max) { }
        @Override public void onSecondaryProgressChanged(int p, int max) { }
        /**
         * Adds the presenter's subscription to the same container the presenter was built with,
         * which setUp assigns to owner.
         */
        @Override public void setDisposable(Disposable d) {
            disposable = d;
            owner.add(d);
        }
        @Override public boolean isMonitorProgress() { return monitor; }
        @Override public Pair<Boolean, Float> getProgressFraction() { return fraction; }
        @Override public void hideProgress() { hidden = true; }
    }

    private static final class Presenter extends ElapsedProgressPresenter<RecordingView> {
        Presenter(CompositeDisposable disposables, SchedulerProvider helper) {
            super(disposables, helper);
        }
    }

    private TestSchedulers schedulers;
    private CompositeDisposable disposables;
    private RecordingView view;
    private Presenter presenter;

    @Before
    public void setUp() {
        schedulers = new TestSchedulers();
        disposables = new CompositeDisposable();
        view = new RecordingView();
        // Must be assigned before any tick subscription starts, because setDisposable adds to it.
        view.owner = disposables;
        presenter = new Presenter(disposables, schedulers);
        presenter.attachView(view);
    }

    private int lastProgress() {
        return view.progress.get(view.progress.size() - 1);
    }

    @Test
    public void ticksEveryHalfSecondAlongTheElapsedCurve() {
        // A monitored view makes the returned stream emit true at once; ticks are only scheduled.
        TestObserver<Boolean> started = presenter.attachProgressElapsed().test();
        started.assertValue(true);

        // The first tick is due at 500 ms, not at 0, so 499 ms produce nothing.
        schedulers.scheduler.advanceTimeBy(499, TimeUnit.MILLISECONDS);
        assertTrue(view.progress.isEmpty());

        // Tick 0 sets the kickoff value without animation.
        schedulers.scheduler.advanceTimeBy(1, TimeUnit.MILLISECONDS);
        assertEquals(1, view.progress.size());
        assertEquals(0, lastProgress());
        assertEquals(0, (int) view.durations.get(0));

        // Tick 10 is 5000 ms of 15000: 70 percent.
        schedulers.scheduler.advanceTimeBy(10 * 500, TimeUnit.MILLISECONDS);
        assertEquals(11, view.progress.size());
        assertEquals(70, lastProgress());
        assertEquals(500, (int) view.durations.get(10));
        assertTrue(view.hints.isEmpty());

        // Tick 20 is 10000 ms: 85 percent and the hint switches once.
        schedulers.scheduler.advanceTimeBy(10 * 500, TimeUnit.MILLISECONDS);
        assertEquals(85, lastProgress());
        assertEquals(1, view.hints.size());
        assertEquals(1, (int) view.hints.get(0));

        // Past the duration the bar holds below full.
        schedulers.scheduler.advanceTimeBy(20 * 500, TimeUnit.MILLISECONDS);
        assertEquals(98, lastProgress());
        assertEquals(1, view.hints.size());
    }

    @Test
    public void cappedFractionScalesTicksAndEndsAtTheCap() {
        view.fraction = new Pair<>(false, 0.4f);
        presenter.attachProgressElapsed().test();
        // 11 × 500 ms runs ticks 0 to 10; tick 10 is at 5000 ms, giving 70 percent, and 70 percent
        // of the 0.4 cap is 28.
        schedulers.scheduler.advanceTimeBy(11 * 500, TimeUnit.MILLISECONDS);
        // 70 percent of the 40 percent cap.
        assertEquals(28, lastProgress());

        // The completion detaches the ticks first, then reports the cap; its own completion
        // signal comes a second later.
        TestObserver<Void> done = presenter.scheduleCompletion().test();
        assertFalse(view.detached);
        // triggerActions runs only work that is already due, without advancing time, so the detach
        // and the cap report are scheduled with no delay.
        schedulers.scheduler.triggerActions();
        assertTrue(view.detached);
        assertEquals(40, lastProgress());
        done.assertNotComplete();
        // The completion signal needs one more second of virtual time after the cap is reported.
        schedulers.scheduler.advanceTimeBy(1, TimeUnit.SECONDS);
        done.assertComplete();
    }

    @Test
    public void completionWithoutFractionReportsFull() {
        presenter.attachProgressElapsed().test();
        schedulers.scheduler.advanceTimeBy(500, TimeUnit.MILLISECONDS);
        presenter.scheduleCompletion().test();
        schedulers.scheduler.triggerActions();
        // With no cap, the final report is Integer.MAX_VALUE, animated over the same 500 ms as a
        // tick.
        assertEquals(Integer.MAX_VALUE, lastProgress());
        assertEquals(500, (int) view.durations.get(view.durations.size() - 1));
    }

    @Test
    public void stopProgressEndsTicksAndHides() {
        presenter.attachProgressElapsed().test();
        schedulers.scheduler.advanceTimeBy(1500, TimeUnit.MILLISECONDS);
        // 1500 ms produce three ticks (at 500, 1000 and 1500); the count must not grow after the
        // stop.
        int count = view.progress.size();

        presenter.stopProgress();
        schedulers.scheduler.advanceTimeBy(5000, TimeUnit.MILLISECONDS);

        assertTrue(view.hidden);
        // stopProgress disposes the subscription the view received, which is why 5000 more ms add
        // no ticks.
        assertTrue(view.disposable.isDisposed());
        assertEquals(count, view.progress.size());
    }

    @Test
    public void unmonitoredViewGetsNoTicks() {
        view.monitor = false;
        // An unmonitored view makes the stream emit false and schedules no ticks at all.
        presenter.attachProgressElapsed().test().assertValue(false);
        schedulers.scheduler.advanceTimeBy(5000, TimeUnit.MILLISECONDS);
        assertTrue(view.progress.isEmpty());
    }
}
