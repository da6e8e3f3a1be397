package com.selbelor.lucidpix.ui.base.progress;

import android.util.Pair;

import com.selbelor.lucidpix.ui.base.BasePresenter;
import com.selbelor.lucidpix.ui.base.progress.ProgressContract.ProgressPresenter;
import com.selbelor.lucidpix.ui.base.progress.ProgressContract.ProgressView;
import com.selbelor.lucidpix.utils.rx.SchedulerProvider;

import io.reactivex.e.e.a.f;
import io.reactivex.o;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import timber.log.Timber;

/**
 * Simulates progress from elapsed time, counting each tick as TICK_DURATION_MS. The bar stays
 * below 100 until completeElapsedProgress runs.
 */
public abstract class ElapsedProgressPresenter<V extends ProgressView> extends BasePresenter<V>
        implements ProgressPresenter<V> {

    private static final int TICK_DURATION_MS = 500;

    private final AtomicLong tickCounter = new AtomicLong(0);

    private boolean reachedThreshold;
    private Pair<Boolean, Float> kickoffState;

    public ElapsedProgressPresenter(io.reactivex.b.b_2 compositeDisposable, SchedulerProvider schedulerProvider) {
        super(compositeDisposable, schedulerProvider);
    }

    protected final o<Boolean> attachProgressElapsed() {
        Timber.d("attachProgressElapsed by [%s] isMonitorProgress[%b]",
                mView.getClass().getSimpleName(),
                mView.isMonitorProgress());
        if (!mView.isMonitorProgress()) {
            return o.a(false);
        }
        // The reset makes the next subscription start at tick 0, which takes the kickoff branch.
        tickCounter.set(0);
        // With the default 15000 ms this is 10000 ms. Once elapsed time reaches it, the hint
        // switches to phase 1.
        final float threshold1 = getProgressDuration() * 2.0f / 3;
        reachedThreshold = false;
        io.reactivex.b.c completable =
                o.a(TimeUnit.MILLISECONDS, mSchedulerProvider.computation())
                        .c(this::nextTick)
                        .a(mSchedulerProvider.ui())
                        .c(tick -> updateElapsedProgress(threshold1, tick));
        mView.setDisposable(completable);
        return o.a(true);
    }

    private Long nextTick(Long ignore) throws Exception {
        return tickCounter.getAndIncrement();
    }

    private void updateElapsedProgress(float threshold, Long tickCounter) throws Exception {
        final int progress;
        if (tickCounter == 0) {
            // The fraction is read fresh on every attach and drives all later ticks.
            kickoffState = mView.getProgressFraction();
            Timber.d("setupProgressElapsed [%s] kickoff fraction [%f]",
                    mView.getClass().getSimpleName(), kickoffState.second);
            progress = mView.calculateKickoffPercent(kickoffState);
            mView.updateProgress(progress, 0);
        } else {
            // 70% over the first third of the duration, 15% over the second, 13% over the last
            final int animProgress;
            final int duration = getProgressDuration() / 3;
            final long ellapsedTime = tickCounter * TICK_DURATION_MS;
            // Example at 15000 ms: tick 10 is 5000 ms and gives 70, tick 20 is 10000 ms and gives
            // 85, tick 30 is 15000 ms and gives 98.
            if (ellapsedTime <= duration) {
                animProgress = Math.round(ellapsedTime * 0.7f * 100 * (3f / getProgressDuration()));
            } else if (ellapsedTime <= getProgressDuration() * 2 / 3) {
                animProgress = Math.round((ellapsedTime - getProgressDuration() / 3.0f) * 0.15f * 100
                        * (3f / getProgressDuration())) + Math.round(70f);
            } else {
                animProgress = Math.round((ellapsedTime - getProgressDuration() * 2.0f / 3) * 0.13f * 100
                        * (3f / getProgressDuration())) + Math.round(85f);
            }

            // Clamped to 1..98, so the bar is never full before completion. Past the duration it
            // holds at 98.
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
                    mView.getClass().getSimpleName(), tickCounter, progress);
            final int finalProgress;
            // Example with fraction 0.4 and progress 50: first=true gives 40 + 30 = 70, and
            // first=false gives 20.
            if (kickoffState == null || kickoffState.first == null || kickoffState.second == null) {
                finalProgress = progress;
            } else {
                float frac = kickoffState.second;
                // A fraction of 1 or more, or one not above Float.MIN_VALUE, applies no scaling.
                if (frac >= 1.0f || frac <= Float.MIN_VALUE) {
                    finalProgress = progress;
                } else if (kickoffState.first) {
                    finalProgress = Math.round(100 * frac + progress * (1.0f - frac));
                } else {
                    finalProgress = Math.round(frac * progress);
                }
            }
            mView.updateProgress(finalProgress, TICK_DURATION_MS);
            if (!reachedThreshold) {
                // The literal 500 matches TICK_DURATION_MS. The hint switches only once per
                // attach.
                float tmpElapsedTime = tickCounter * 500.0f;
                if (tmpElapsedTime >= threshold) {
                    reachedThreshold = true;
                    mView.updateHint(1);
                }
            }
        }
    }

    private void completeElapsedProgress() throws Exception {
        // Detaching first keeps a late tick from overwriting the final value.
        mView.detachProgress();
        int progress;
        boolean hasFraction;
        hasFraction = kickoffState != null
                && kickoffState.first != null
                && kickoffState.second != null
                && kickoffState.second > Float.MIN_VALUE
                && kickoffState.second < 1.0f
                && !kickoffState.first;
        // A capped fraction ends at its cap, for example 0.4 gives 40. Every other case sends
        // Integer.MAX_VALUE, which the views show as full.
        if (hasFraction) {
            progress = Math.round(kickoffState.second * 100);
        } else {
            progress = Integer.MAX_VALUE;
        }

        mView.updateProgress(progress, TICK_DURATION_MS);
    }

    /**
     * Subclasses may override this. The percent curve and the hint threshold both scale with it.
     */
    protected int getProgressDuration() {
        return 15000;
    }

    @Override
    public void stopProgress() {
        mCompositeDisposable.c();

        mView.hideProgress();
    }

    protected final io.reactivex.b_2 scheduleCompletion() {
        // Runs completeElapsedProgress with a one-second delay argument. The view updates use the
        // ui scheduler.
        return f.a(this::completeElapsedProgress)
                .b(mSchedulerProvider.ui())
                .a(1L, TimeUnit.SECONDS, mSchedulerProvider.io())
                .a(mSchedulerProvider.ui());
    }
}
