/*
 * Base fragment that overlays a loading indicator on its view. The indicator is a constraint Group
 * holding a Lottie animation, a horizontal bar, a donut circle or a Lottie circle for devices that
 * aren't low on memory, a percentage text and a hint. onViewReady finds the views, picks which
 * indicators are visible from getLoadingType and the device's memory class, sets their maxima
 * through initProgress and leaves the group hidden. showProgress and hideProgress toggle the
 * group, whose visibility is what isProgressShowing reports, so onViewReady has to run before
 * them. updateProgress moves the visible indicators toward a score, and one progress subscription
 * is kept in the base fragment's disposables.
 */
package com.selbelor.lucidpix.ui.base.progress;

import android.util.Pair;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import com.airbnb.lottie.LottieAnimationView;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.ui.base.BaseFragment;
import com.selbelor.lucidpix.utils.DeviceMemoryUtils;

import io.reactivex.disposables.Disposable;

import java.util.Locale;

import timber.log.Timber;

/**
 * Super Class providing specific functionality around loading components
 */
public abstract class ProgressFragment extends BaseFragment implements ProgressContract.ProgressView {

    /** loadingGroup 占位的组件  horizontalProgressBar ,animationView*/
    private Group loadingGroup;
    private LottieAnimationView animationView;
    /**
     * Assigned only when a circle is requested on a device that isn't low on memory, and may stay
     * null.
     */
    private LottieAnimationView highEndCircleAnimation;
    private ProgressBar horizontalProgressBar;
    private DonutProgress circleProgress;

    /**
     * Kickoff percent set by initProgress; a score equal to it is applied without animation and
     * restores the normal hint.
     */
    private int progress;

    private TextView loadingInfoText;
    private TextView percentageText;

    /**
     * Latest subscription registered through setDisposable, also held in disposables.
     */
    private Disposable disposable;

    /**
     * Loading type: 1 horizontal bar, 2 circle, 4 horizontal bar and circle
     */
    public int getLoadingType() {
        return 2;
    }

    /**
     * Calls BaseFragment's own showProgress, skipping this class's group handling.
     */
    protected final void superShowLoading() {
        super.showProgress();
    }

    @Override
    public final int calculateKickoffPercent(Pair<Boolean, Float> pair) {
        return ProgressUtils.toKickoffPercent(pair);
    }

    @Override
    public final void updateHint(int index) {
        if (loadingInfoText == null) {
            return;
        }

        // Index 0 shows the subclass hint from getLoadingHintRes; any other index shows the
        // extension hint.
        loadingInfoText.setText(
                index == 0 ? getString(getLoadingHintRes()) : getString(R.string.hint_loading_request_extension));
    }

    @Override
    public final void updateProgress(int score, int index) {
        if (!isActive()) {
            return;
        }
        // Only visible indicators are updated; index is passed on to the ProgressUtils animations.
        if (horizontalProgressBar.getVisibility() == View.VISIBLE) {
            if (score == progress) {
                horizontalProgressBar.setProgress(progress);
            } else {
                ProgressUtils.animateProgressBar(horizontalProgressBar, score, index);
            }
        }
        if (circleProgress.getVisibility() == View.VISIBLE) {
            if (score == progress) {
                circleProgress.setProgress(progress);
            } else {
                ProgressUtils.animateDonutProgress(circleProgress, score, index);
            }
        }
        if (highEndCircleAnimation != null && highEndCircleAnimation.getVisibility() == View.VISIBLE) {
            if (score == progress) {
                // The Lottie circle runs from 0 to 1, so the percent is divided by 100: 40 becomes
                // 0.4.
                highEndCircleAnimation.setProgress(progress / 100f);
            } else {
                ProgressUtils.animateLottieProgress(highEndCircleAnimation, score, index);
            }
        }
        if (percentageText != null && percentageText.getVisibility() == View.VISIBLE) {
            // Integer.MAX_VALUE is displayed as 100%.
            percentageText.setText(String.format(Locale.US, "%d%%", score == Integer.MAX_VALUE ? 100 : score));
        }

        if (score == progress) {
            updateHint(0);
        }

    }

    @Override
    public void onViewReady(View inflateView) {
        animationView = inflateView.findViewById(R.id.animation_view);
        loadingInfoText = inflateView.findViewById(R.id.loading_info);
        horizontalProgressBar = inflateView.findViewById(R.id.loading_bar_horizontal);
        horizontalProgressBar.setVisibility(
                getLoadingType() == 1
                        || getLoadingType() == 4 ?
                        View.VISIBLE :
                        View.GONE);
        boolean appearCircle = getLoadingType() == 2
                || getLoadingType() == 4;

        circleProgress = inflateView.findViewById(R.id.loading_bar_circle);
        // The donut shows only on low-memory devices; elsewhere it turns INVISIBLE, keeping its
        // layout space, and the Lottie circle is shown instead, so type 2 on a regular device
        // shows the Lottie circle.
        circleProgress.setVisibility(
                appearCircle && DeviceMemoryUtils.isLowMemoryDevice() ?
                        View.VISIBLE : View.INVISIBLE
        );
        if (appearCircle && !DeviceMemoryUtils.isLowMemoryDevice()) {
            highEndCircleAnimation = inflateView.findViewById(R.id.loading_bar_circle_high_end);
            if (highEndCircleAnimation != null) {
                highEndCircleAnimation.setVisibility(View.VISIBLE);
            }
        }

        percentageText = inflateView.findViewById(R.id.loading_percentage);
        // The percentage text copies the donut's visibility as set just above.
        percentageText.setVisibility(circleProgress.getVisibility());
        // initProgress needs the indicator fields assigned above, since it sets maxima only on the
        // ones found.
        this.initProgress();
        if (this.horizontalProgressBar != null) {
            this.styleProgressBar(this.horizontalProgressBar);
        }

        this.loadingGroup = inflateView.findViewById(R.id.group_loading_component);
        if (this.loadingGroup != null) {
            // The two circle ids swap places with the memory class, so the first is always the
            // circle onViewReady chose for this device.
            int[] filteredIds =
                    ProgressUtils.filterIds(
                            this.loadingGroup.getReferencedIds(), this.getLoadingType(),
                            DeviceMemoryUtils.isLowMemoryDevice() ? R.id.loading_bar_circle : R.id.loading_bar_circle_high_end,
                            DeviceMemoryUtils.isLowMemoryDevice() ? R.id.loading_bar_circle_high_end : R.id.loading_bar_circle
                    );
            // A null result leaves the group's referenced views unchanged.
            if (null != filteredIds) {
                this.loadingGroup.setReferencedIds(filteredIds);
            }

            // Hidden until showProgress; a Group's visibility is applied to every view it
            // references.
            this.loadingGroup.setVisibility(View.GONE);
        }
    }

    /**
     * Called once from onViewReady, and only if the horizontal bar was found.
     */
    protected abstract void styleProgressBar(ProgressBar progressBar);

    @Override
    public final void setDisposable(Disposable disposable) {
        // The previous disposable is disposed and removed before the new one is added, so only the
        // latest runs.
        if (this.disposable != null) {
            disposables.remove(this.disposable);
        }
        this.disposable = disposable;
        disposables.add(this.disposable);
    }

    @Override
    public void showProgress() {
        Timber.d( "showLoading()");
        if (!this.isActive()) {
            return;
        }
        // Returning when already showing keeps a second call from resetting progress and hint
        // mid-load.
        if (this.isProgressShowing()) {
            return;
        }

        // Every indicator restarts at the kickoff percent with the normal hint.
        loadingGroup.setVisibility(View.VISIBLE);
        if (horizontalProgressBar != null) {
            horizontalProgressBar.setProgress(progress);
        }
        if (circleProgress != null) {
            circleProgress.setProgress(progress);
        }

        if (highEndCircleAnimation != null) {
            highEndCircleAnimation.setProgress(progress / 100f);
        }
        if (percentageText != null) {
            percentageText.setText(String.format(Locale.US, "%d%%", progress));
        }
        updateHint(0);

        if (!animationView.isAnimating()) {
            animationView.playAnimation();
        }

    }

    @Override
    public void hideProgress() {
        Timber.d( "hideLoading()");
        if (!this.isActive()) {
            return;
        }

        if (!this.isProgressShowing()) {
            return;
        }

        if (animationView.isAnimating()) {
            animationView.cancelAnimation();
        }

        loadingGroup.setVisibility(View.GONE);
    }

    /**
     * Acts only while the group is visible, so resuming never starts the animation behind a hidden
     * overlay.
     */
    private void setAnimationPlaying(boolean flag) {
        if (loadingGroup.getVisibility() == View.VISIBLE) {
            if (flag) {
                if (!animationView.isAnimating()) {
                    animationView.playAnimation();
                }
            } else {
                if (animationView.isAnimating()) {
                    animationView.cancelAnimation();
                }
            }
        }
    }

    /**
     * called in onViewReady()
     */
    public final void initProgress() {
        // Does nothing while the fragment is inactive; maxima of 100 for the bars and 1 for Lottie
        // match the division by 100 elsewhere.
        if (isActive()) {
            progress = ProgressUtils.toKickoffPercent(getProgressFraction());
            if (horizontalProgressBar != null) {
                horizontalProgressBar.setMax(100);
            }
            if (circleProgress != null) {
                circleProgress.setMax(100);
            }
            if (highEndCircleAnimation != null) {
                highEndCircleAnimation.setMaxProgress(1f);
            }
        }
    }

    /**
     * Returns BaseFragment's notion of a showing progress rather than this group's visibility.
     */
    public final boolean isLoadingVisibleSuper() {
        return super.isProgressShowing();
    }

    @Override
    public Pair<Boolean, Float> getProgressFraction() {
        // Default fraction handed to ProgressUtils.toKickoffPercent; subclasses override it to
        // change the starting percent.
        return new Pair<>(false, 1f);
    }

    @Override
    public final void detachProgress() {
        Timber.d( "detachProgressElapsed");

        // Without a disposable, or when inactive, nothing changes; otherwise the field is cleared
        // so setDisposable won't remove it again.
        if (disposable == null || !isActive()) {
            return;
        }

        disposables.remove(disposable);
        disposable = null;
    }

    protected final void superHideLoading() {
        super.hideProgress();
    }

    @Override
    public boolean isProgressShowing() {
        return loadingGroup.getVisibility() == View.VISIBLE;
    }

    protected int getLoadingHintRes() {
        return R.string.hint_loading_request;
    }

    @Override
    public void onDestroy() {
        // This fragment's own disposable is disposed before the base fragment's teardown.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
            disposable = null;
        }

        super.onDestroy();
    }

    @Override public void onPause() {
        // The animation stops before the base pause and restarts after the base resume.
        setAnimationPlaying(false);
        super.onPause();
    }

    @Override public void onResume() {
        super.onResume();
        setAnimationPlaying(true);
    }
}
