/*
 * Static helpers for the loading UI. They turn a (flag, fraction) pair into a starting percentage,
 * inflate one of two loading layouts, animate each indicator type from its current value to a
 * target, and filter a constraint Group's referenced ids. Filtering boxes the ids, runs them
 * through an RxJava filter, collects them synchronously with blockingGet and unboxes the result.
 * Every animator treats Integer.MAX_VALUE as filling to the maximum.
 */
package com.selbelor.lucidpix.ui.base.progress;

import android.animation.ObjectAnimator;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;

import com.airbnb.lottie.LottieAnimationView;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.selbelor.lucidpix.R;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.functions.Predicate;

import java.util.List;

import timber.log.Timber;

public final class ProgressUtils {

    static int toKickoffPercent(Pair<Boolean, Float> kickoffState) {
        final int kickoffProgress;
        // A null pair gives 0. Only a true flag with a fraction strictly between 0 and 1 gives a
        // non-zero start, so (true, 0.25) is 25 while (false, 0.25) is 0.
        if (kickoffState == null) {
            kickoffProgress = 0;
        } else {
            Float frac = kickoffState.second;
            if (kickoffState.first && frac > Float.MIN_VALUE && frac < 1.0f) {
                kickoffProgress = Math.round(frac * 100);
            } else {
                kickoffProgress = 0;
            }
        }
        return kickoffProgress;
    }

    public static void inflateLoadingLayout(LayoutInflater inflater, View view, int flags) {
        if (view instanceof ViewGroup) {
            int layoutId;
            // Flags 2 and 4 pick the circular layout and any other flag picks the plain one; a
            // view that is not a ViewGroup gets nothing.
            if (flags == 2 || flags == 4) {
                layoutId = R.layout.loading_animation_circle;
            } else {
                layoutId = R.layout.loading_animation;
            }
            inflater.inflate(layoutId, (ViewGroup) view, true);
        }
    }

    static void animateProgressBar(ProgressBar progressBar, int progress, final int duration) {
        // Starting from the bar's current value lets consecutive ticks continue smoothly, and the
        // decelerate interpolator slows each step as it nears its target.
        final ObjectAnimator progressAnimator = ObjectAnimator.ofInt(progressBar, "progress",
                progressBar.getProgress(), progress == Integer.MAX_VALUE ? progressBar.getMax() : progress);
        progressAnimator.setDuration(duration);
        progressAnimator.setInterpolator(new DecelerateInterpolator());
        progressAnimator.start();
    }

    static void animateLottieProgress(LottieAnimationView lottieAnimationView, int progress, final int duration) {
        final ObjectAnimator progressAnimator = ObjectAnimator.ofFloat(lottieAnimationView, "progress",
                lottieAnimationView.getProgress(), progress == Integer.MAX_VALUE ? 1f : progress / 100f);
        progressAnimator.setDuration(duration);
        progressAnimator.setInterpolator(new DecelerateInterpolator());
        progressAnimator.start();
    }

    static void animateDonutProgress(DonutProgress donutProgress, int progress, final int duration) {
        final ObjectAnimator progressAnimator = ObjectAnimator.ofFloat(donutProgress, "progress",
                donutProgress.getProgress(), progress == Integer.MAX_VALUE ? donutProgress.getMax() : progress);
        progressAnimator.setDuration(duration);
        progressAnimator.setInterpolator(new DecelerateInterpolator());
        progressAnimator.start();
    }

    // Keeps only the ids of views that the given flag does not exclude from the loading group
    private static boolean isNotExcludedId(int flags, int horizontalId, int circleId, int highCircleId, Integer id)
            throws Exception {
        // Flag 0 keeps none of the three indicators, 1 keeps only the horizontal bar, and 2 keeps
        // only circleId. Any other flag keeps both the horizontal bar and circleId, and unrelated
        // ids always pass.
        switch (flags) {
            case 0:
                return id != horizontalId && id != circleId && id != highCircleId;
            case 1:
                return id != circleId && id != highCircleId;
            case 2:
                return id != horizontalId && id != highCircleId;
            default:
                return id != highCircleId;
        }
    }

    /**
     * Unboxes the ids in list order; RxJava's toList never contains null entries.
     */
    private static int[] toIntArray(List<Integer> integers) throws Exception {
        int j = 0;
        int[] ret = new int[integers.size()];
        for (int e : integers) {
            ret[j++] = e;
        }
        return ret;
    }

    static int[] filterIds(int[] referencedIds, int flags, int circleId, int highCircleId) {
        // A null input returns null, so the caller skips setReferencedIds.
        if (referencedIds == null) {
            return null;
        }
        Timber.d("ProgressUtils ids(int[]) size = %d", referencedIds.length);
        final Integer[] boxedIds = boxIds(referencedIds);
        final int[] ret = filterBoxedIds(boxedIds, flags, circleId, highCircleId);
        Timber.d("ProgressUtils ids(int[])  is null[%b], size = %d", ret == null, ret == null ? 0 : ret.length);
        return ret;
    }

    private static int[] filterBoxedIds(Integer[] boxedIds, int flags, int circleId, int highCircleId) {
        // No scheduler is involved, so blockingGet completes on the calling thread, and an empty
        // array gives an empty result.
        Single<int[]> ids = Observable.fromArray(boxedIds)
                .filter((Predicate<Integer>) (id) -> isNotExcludedId(flags, R.id.loading_bar_horizontal, circleId, highCircleId, id))
                .toList()
                .map(ProgressUtils::logIdList)
                .map(ProgressUtils::toIntArray);

        return ids.blockingGet();
    }

    private static Integer[] boxIds(int[] referencedIds) {
        final Integer[] boxedIds = new Integer[referencedIds.length];
        for (int i = 0; i < referencedIds.length; i++) {
            boxedIds[i] = referencedIds[i];
        }
        return boxedIds;
    }

    private static List<Integer> logIdList(List<Integer> ids) throws Exception {
        // Pass-through step that only logs the list size.
        Timber.d("ProgressUtils  ids(Integer[])  is null[%b], size = %d", ids == null, ids == null ? 0 : ids.size());
        return ids;
    }

}
