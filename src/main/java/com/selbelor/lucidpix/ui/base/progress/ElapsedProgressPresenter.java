/*
 * Drives an estimated progress display for a ProgressView. attachProgressElapsed starts a 500 ms
 * ticker on the computation scheduler, and its counts become percentages on the UI thread.
 * scheduleCompletion later detaches the ticker and sends the final value, and stopProgress hides
 * everything. The first tick reads the view's (flag, fraction) pair once and stores it in
 * kickoffState, and every later tick and the completion step scale their value against it. Each
 * attach resets tickCounter and reachedThreshold, so the estimate restarts from zero.
 */
package com.selbelor.lucidpix.ui.base.progress;

import android.util.Pair;

import com.selbelor.lucidpix.ui.base.BasePresenter;
import com.selbelor.lucidpix.ui.base.progress.ProgressContract.ProgressPresenter;
import com.selbelor.lucidpix.ui.base.progress.ProgressContract.ProgressView;
import com.selbelor.lucidpix.utils.rx.SchedulerProvider;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import timber.log.Timber;

public abstract class ElapsedProgressPresenter<V extends ProgressView> extends BasePresenter<V>
        implements ProgressPresenter<V> {

    /**
     * Length of one tick, which is also the animation length of every tick update and of the final
     * update.
     */
    private static final int TICK_DURATION_MS = 500;

    /**
     * Atomic because the map step advances it on the computation thread while
     * attachProgressElapsed resets it.
     */
    private final AtomicLong tickCounter = new AtomicLong(0);

    /**
     * Guards the extended hint so it is sent only once per attach.
     */
    private boolean reachedThreshold;
    /**
     * Captured from the view on tick 0; while it is null, later steps show the estimate unscaled.
     */
    private Pair<Boolean, Float> kickoffState;

    public ElapsedProgressPresenter(CompositeDisposable compositeDisposable, SchedulerProvider schedulerProvider) {
        super(compositeDisposable, schedulerProvider);
    }

    protected final Observable<Boolean> attachProgressElapsed() {
        Timber.d("attachProgressElapsed by [%s] isMonitorProgress[%b]",
                view.getClass().getSimpleName(),
                view.isMonitorProgress());
        // Views that don't monitor progress get no ticker, and the false result tells the caller
        // nothing was started.
        if (!view.isMonitorProgress()) {
            return Observable.just(false);
        }
        tickCounter.set(0);
        // With the default 15000 ms this is 10000 ms, reached on tick 20.
        final float threshold1 = getExpectedDurationMs() * 2.0f / 3;
        reachedThreshold = false;
        // The view is touched only after observeOn switches to the UI scheduler; handing the
        // disposable to the view lets detachProgress or a later attach stop the ticks.
        Disposable completable =
                Observable.interval(TICK_DURATION_MS, TimeUnit.MILLISECONDS, helper.computation())
                        .map(this::nextTick)
                        .observeOn(helper.ui())
                        .subscribe(tick -> updateElapsedProgress(threshold1, tick));
        view.setDisposable(completable);
        return Observable.just(true);
    }

    /**
     * Ignores the interval's own value and returns the shared counter before incrementing it, so
     * the first tick yields 0.
     */
    private Long nextTick(Long ignore) throws Exception {
        return tickCounter.getAndIncrement();
    }

    private void updateElapsedProgress(float threshold, Long tickCounter) throws Exception {
        final int progress;
        // Tick 0 shows the starting percentage with no animation; a (true, 0.25) fraction gives
        // 25.
        if (tickCounter == 0) {
            kickoffState = view.getProgressFraction();
            Timber.d("setupProgressElapsed [%s] kickoff fraction [%f]",
                    view.getClass().getSimpleName(), kickoffState.second);
            progress = view.calculateKickoffPercent(kickoffState);
            view.updateProgress(progress, 0);
        } else {
            // 70% over the first third of the duration, 15% over the second, 13% over the last
            final int animProgress;
            // Integer division gives 15000 / 3 = 5000 ms per phase.
            final int duration = getExpectedDurationMs() / 3;
            final long ellapsedTime = tickCounter * TICK_DURATION_MS;
            if (ellapsedTime <= duration) {
                // Tick 1 (500 ms) gives 500 * 0.7 * 100 * 3 / 15000 = 7, and tick 10 gives 70.
                animProgress = Math.round(ellapsedTime * 0.7f * 100 * (3f / getExpectedDurationMs()));
            } else if (ellapsedTime <= getExpectedDurationMs() * 2 / 3) {
                // Tick 20 (10000 ms) gives (10000 - 5000) * 15 * 3 / 15000 = 15, plus 70, which is
                // 85.
                animProgress = Math.round((ellapsedTime - getExpectedDurationMs() / 3.0f) * 0.15f * 100
                        * (3f / getExpectedDurationMs())) + Math.round(70f);
            } else {
                // Tick 30 gives 13 + 85 = 98, and later ticks keep rising until the cap below
                // stops them.
                animProgress = Math.round((ellapsedTime - getExpectedDurationMs() * 2.0f / 3) * 0.13f * 100
                        * (3f / getExpectedDurationMs())) + Math.round(85f);
            }

            // Clamping to 1..98 means the estimate never shows empty or full; only completion can
            // fill the bar.
            int min = Math.round(1f);
            int max = Math.round(98f);
            if (animProgress < min) {
                progress = min;
            } else if (animProgress > max) {
                progress = max;
            } else {
                progress = animProgress;
            }
            Timber.d("setupProgressElapsed [%s]: growing tick = [%d]; ElapsedPart =[%d]",
                    view.getClass().getSimpleName(), tickCounter, progress);
            final int finalProgress;
            // A (true, f) pair maps the estimate into f..100% and a (false, f) pair shrinks it
            // into 0..f. For example, with f = 0.4 and an estimate of 70, true gives 40 + 42 = 82
            // and false gives 28.
            if (kickoffState == null || kickoffState.first == null || kickoffState.second == null) {
                finalProgress = progress;
            } else {
                float frac = kickoffState.second;
                // Zero, negative and whole fractions fall back to the unscaled estimate, the same
                // range toKickoffPercent accepts.
                if (frac >= 1.0f || frac <= Float.MIN_VALUE) {
                    finalProgress = progress;
                } else if (kickoffState.first) {
                    finalProgress = Math.round(100 * frac + progress * (1.0f - frac));
                } else {
                    finalProgress = Math.round(frac * progress);
                }
            }
            view.updateProgress(finalProgress, TICK_DURATION_MS);
            if (!reachedThreshold) {
                float tmpElapsedTime = tickCounter * 500.0f;
                if (tmpElapsedTime >= threshold) {
                    reachedThreshold = true;
                    view.updateHint(1);
                }
            }
        }
    }

    /**
     * detachProgress stops the ticker first. A (false, f) pair then pins the bar at f, so 0.5
     * gives 50. Every other case sends Integer.MAX_VALUE, which the view shows as a full bar and
     * 100%.
     */
    private void completeElapsedProgress() throws Exception {
        view.detachProgress();
        int progress;
        boolean hasFraction;
        hasFraction = kickoffState != null
                && kickoffState.first != null
                && kickoffState.second != null
                && kickoffState.second > Float.MIN_VALUE
                && kickoffState.second < 1.0f
                && !kickoffState.first;
        if (hasFraction) {
            progress = Math.round(kickoffState.second * 100);
        } else {
            progress = Integer.MAX_VALUE;
        }

        view.updateProgress(progress, TICK_DURATION_MS);
    }

    /**
     * Subclasses override this to stretch all three phases and the hint threshold; the phase math
     * divides by it, so it must not be zero.
     */
    protected int getExpectedDurationMs() {
        return 15000;
    }

    @Override
    public void stopProgress() {
        disposables.clear();

        view.hideProgress();
    }

    /**
     * The action runs on the UI scheduler at subscription. delay then holds the completion signal
     * for one second, which covers the last 500 ms animation, and observeOn delivers it on the UI
     * thread.
     */
    protected final Completable scheduleCompletion() {
        return Completable.fromAction(this::completeElapsedProgress)
                .subscribeOn(helper.ui())
                .delay(1L, TimeUnit.SECONDS, helper.io())
                .observeOn(helper.ui());
    }
}
