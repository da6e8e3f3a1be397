/*
 * Base activity that renders the progress a presenter computes. initViews finds the loading group,
 * a horizontal bar, a donut or Lottie ring chosen by device memory, a percentage label and a hint
 * text. updateProgress then snaps or animates each visible indicator to every value it receives.
 * kickoffProgress, computed once in initViews, is set directly rather than animated and resets the
 * hint. The ticker's disposable lives here and in compositeDisposable, so setDisposable,
 * detachProgress and onDestroy decide when ticks stop. initViews must run before any show, hide or
 * update call, because those use the views it looks up.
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
import com.selbelor.lucidpix.ui.base.BaseActivity;
import com.selbelor.lucidpix.ui.base.progress.ProgressContract.ProgressView;
import com.selbelor.lucidpix.utils.DeviceMemoryUtils;

import io.reactivex.disposables.Disposable;

import java.util.Locale;

import timber.log.Timber;

public abstract class LoadingProgressActivity extends BaseActivity implements ProgressView {

    private Group loadingGroup;
    private LottieAnimationView animationView;
    private TextView loadingInfo;
    private ProgressBar horizontalProgressBar;
    private DonutProgress circleProgress;
    private LottieAnimationView highEndCircleView;
    private TextView percentageText;
    /**
     * Starting percentage used by showProgress and tick 0; it stays 0 unless the view monitors
     * progress.
     */
    private int kickoffProgress;
    /**
     * Current ticker subscription, which is also registered in compositeDisposable.
     */
    private Disposable disposable;

    @Override
    public final int calculateKickoffPercent(Pair<Boolean, Float> fraction) {
        return ProgressUtils.toKickoffPercent(fraction);
    }

    @Override
    public void updateHint(final int phase) {
        if (loadingInfo != null && loadingInfo.getVisibility() == View.VISIBLE) {
            // Phase 0 shows the request hint; any other phase shows the extension hint the
            // presenter sends after two thirds of the expected time.
            loadingInfo.setText(getString(phase == 0 ? R.string.hint_loading_request : R.string.hint_loading_request_extension));
        }
    }

    @Override
    public final void updateProgress(final int progress, final int duration) {
        // Screens that don't monitor progress ignore every update.
        if (!isMonitorProgress()) return;

        if (horizontalProgressBar.getVisibility() == View.VISIBLE) {
            // A value equal to the kickoff is set at once instead of animated from the current
            // value, which covers tick 0 with its zero duration.
            if (progress == kickoffProgress) {
                horizontalProgressBar.setProgress(kickoffProgress);
            } else {
                ProgressUtils.animateProgressBar(horizontalProgressBar, progress, duration);
            }
        }
        if (circleProgress.getVisibility() == View.VISIBLE) {
            if (progress == kickoffProgress) {
                circleProgress.setProgress(kickoffProgress);
            } else {
                ProgressUtils.animateDonutProgress(circleProgress, progress, duration);
            }
        }
        if (highEndCircleView != null && highEndCircleView.getVisibility() == View.VISIBLE) {
            if (progress == kickoffProgress) {
                // The Lottie view takes 0..1, so 25 becomes 0.25.
                highEndCircleView.setProgress(((float) kickoffProgress) / 100);
            } else {
                ProgressUtils.animateLottieProgress(highEndCircleView, progress, duration);
            }
        }
        if (percentageText != null && percentageText.getVisibility() == View.VISIBLE) {
            // Integer.MAX_VALUE is the completion marker and is shown as 100%.
            percentageText.setText(String.format(Locale.US, "%d%%", (progress == Integer.MAX_VALUE ? 100 : progress)));
        }

        if (progress == kickoffProgress) {
            updateHint(0);
        }
    }

    @Override
    public final void setDisposable(Disposable disposable) {
        // Removing the previous subscription from the composite also disposes it, so attaching a
        // new ticker stops the old one.
        if (this.disposable != null) {
            compositeDisposable.remove(this.disposable);
        }
        this.disposable = disposable;
        compositeDisposable.add(this.disposable);
    }

    public void toggleAnimation(boolean needPlay) {
        // Only a visible animation view is touched, and both branches check its current state, so
        // repeated calls do nothing.
        if (animationView == null || animationView.getVisibility() != View.VISIBLE) return;

        if (needPlay) {
            if (!animationView.isAnimating()) {
                animationView.playAnimation();
            }
        } else {
            if (animationView.isAnimating()) {
                animationView.cancelAnimation();
            }
        }
    }

    // Loading
    @Override
    public void showProgress() {
        Timber.d("showLoading()");
        // A second show would reset the indicators to the kickoff mid-run, so an already visible
        // group returns early.
        if (isProgressShowing()) return;

        loadingGroup.setVisibility(View.VISIBLE);
        if (horizontalProgressBar != null) {
            horizontalProgressBar.setProgress(kickoffProgress);
        }
        if (circleProgress != null) {
            circleProgress.setProgress(kickoffProgress);
        }
        if (highEndCircleView != null) {
            highEndCircleView.setProgress(((float) kickoffProgress) / 100);
        }
        if (percentageText != null) {
            percentageText.setText(String.format(Locale.US, "%d%%", kickoffProgress));
        }

        updateHint(0);

        if (!animationView.isAnimating()) {
            animationView.playAnimation();
        }
    }

    @Override
    public void hideProgress() {
        Timber.d("hideLoading()");
        // Skipped once the activity is no longer active or the group is already hidden.
        if (!isActive()) return;
        if (!isProgressShowing()) return;

        if (animationView.isAnimating()) {
            animationView.cancelAnimation();
        }
        loadingGroup.setVisibility(View.GONE);
    }

    @Override
    public boolean isProgressShowing() {
        return loadingGroup.getVisibility() == View.VISIBLE;
    }

    @Override
    public final void detachProgress() {
        Timber.d("detachProgressElapsed");
        if (disposable != null) {
            //reset
            if (isMonitorProgress()) {
                compositeDisposable.remove(disposable);
                disposable = null;
            }
        }
    }

    public void initViews() {
        loadingGroup = findViewById(R.id.group_loading_component);
        animationView = findViewById(R.id.animation_view);
        loadingInfo = findViewById(R.id.loading_info);
        horizontalProgressBar = findViewById(R.id.loading_bar_horizontal);
        // The horizontal bar is always hidden, and the id filter below drops it from the group so
        // that showing the group can't bring it back.
        horizontalProgressBar.setVisibility(View.GONE);

        circleProgress = findViewById(R.id.loading_bar_circle);
        // Low-memory devices use the plain donut. Other devices keep it INVISIBLE and use the
        // Lottie ring instead.
        circleProgress.setVisibility(DeviceMemoryUtils.isLowMemoryDevice() ? View.VISIBLE : View.INVISIBLE);

        if (!DeviceMemoryUtils.isLowMemoryDevice()) {
            highEndCircleView = findViewById(R.id.loading_bar_circle_high_end);
            if (highEndCircleView != null) {
                highEndCircleView.setVisibility(View.VISIBLE);
            }
        }
        percentageText = findViewById(R.id.loading_percentage);
        percentageText.setVisibility(View.VISIBLE);

        if (isMonitorProgress()) {
            // Indicators are scaled to 0..100, and Lottie to 0..1, to match the percentages the
            // presenter sends.
            kickoffProgress = calculateKickoffPercent(getProgressFraction());
            if (horizontalProgressBar != null) {
                horizontalProgressBar.setMax(100);
            }
            if (circleProgress != null) {
                circleProgress.setMax(100);
            }
            if (highEndCircleView != null) {
                highEndCircleView.setMaxProgress(1.0f);
            }
        }

        if (loadingGroup != null) {
            // Flag 2 keeps every referenced id except the horizontal bar and the last argument, so
            // low-memory devices drop the Lottie ring and others drop the donut. A Group sets its
            // members' visibility, which would otherwise override the choices made above.
            int[] ids = ProgressUtils.filterIds(loadingGroup.getReferencedIds(), 2,
                    DeviceMemoryUtils.isLowMemoryDevice() ? R.id.loading_bar_circle : R.id.loading_bar_circle_high_end,
                    DeviceMemoryUtils.isLowMemoryDevice() ? R.id.loading_bar_circle_high_end : R.id.loading_bar_circle);
            if (ids != null) {
                loadingGroup.setReferencedIds(ids);
            }
            // The loading UI starts hidden until showProgress is called.
            loadingGroup.setVisibility(View.GONE);
        }
    }

    protected final void showBaseLoading() {
        // Uses BaseActivity's own loading UI, bypassing this class's overrides.
        super.showProgress();
    }

    protected final boolean isBaseLoading() {
        return super.isProgressShowing();
    }

    @Override
    public void onDestroy() {
        // Disposes the ticker directly if it is still running when the screen is destroyed.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
            disposable = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Pausing cancels the animation, and onResume restarts it if the view is still visible.
        toggleAnimation(false);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        toggleAnimation(true);
    }

    protected final void hideBaseLoading() {
        super.hideProgress();
    }

    @Override
    public Pair<Boolean, Float> getProgressFraction() {
        // The default (false, 1) gives a kickoff of 0 and unscaled ticks, and completion fills the
        // bar.
        return new Pair<>(false, 1f);
    }
}
