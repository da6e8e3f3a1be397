/*
 * Decides whether to show a rating prompt after a save or a back navigation, then runs the chain
 * of dialogs that follows. showIfEligible sends each event to its own counter in preferences. Once
 * a counter reaches a remotely configured frequency, canShowRateDialog applies the global gates:
 * the remote switch, the enabled flag, a three-show limit and a one-day gap. It also records each
 * show. The first dialog leads either to a store rating dialog or to a feedback dialog, only one
 * dialog sits in the dialog field at a time, and every step is logged with the caller's source.
 */
package com.selbelor.lucidpix.ui.preview;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import timber.log.Timber;

import com.selbelor.lucidpix.LucidPixApplication;
import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.data.preferences.AppPreferences;
import com.selbelor.lucidpix.data.preferences.SharedPrefsAppPreferences;
import com.selbelor.lucidpix.data.config.RemoteConfigManager;
import com.selbelor.lucidpix.ui.dialog.LPDialog;
import com.selbelor.lucidpix.ui.dialog.LottieHeaderDialog;
import com.selbelor.lucidpix.utils.ActivityLauncher;
import com.selbelor.lucidpix.utils.ShareUtils;
import com.selbelor.lucidpix.utils.analytics.AnalyticsHub;

/**
 * Manages display of rating dialog and associated feedback collection.
 */
public final class RateDialogController {
    /**
     * Once this many shows have been recorded, canShowRateDialog disables the prompt for good.
     */
    private static final int SHOW_RATE_FIVE_STAR_DIALOG_THRESHOLD = 3;
    /**
     * Minimum gap between two shows: 86,400,000 ms, which is 24 hours.
     */
    private static final long RATE_FIVE_STAR_DIALOG_SHOW_DURATION = 86400000L;

    // Parent caller ID for analytics.
    private final String source;
    /**
     * Built from the application context; holds the trigger counters, the enabled flag, the show
     * count and the next allowed show time.
     */
    private AppPreferences ratePrefs = new SharedPrefsAppPreferences(LucidPixApplication.getAppContext());
    /**
     * The dialog this controller currently owns; dismissCurrentDialog closes it before a new one
     * takes its place.
     */
    private LPDialog dialog;

    public RateDialogController(String source) {
        this.source = source;
    }

    /**
     * A savingType of 0 uses the photo-save counter, 1 the video-save counter and 2 the back
     * counter. Any other value returns false without touching preferences. The result is true only
     * when a dialog was actually shown.
     */
    public final boolean showIfEligible(Context context, int savingType) {
        if (savingType == 0) {
            return tryShowOnSavedPhoto(context);
        } else if (1 == savingType) {
            return tryShowOnSaveAnother(context);
        } else if (2 == savingType) {
            return tryShowOnBack(context);
        }
        return false;
    }

    /**
     * A remote frequency of 0 turns this trigger off. Otherwise each call increments the counter
     * until it reaches the frequency. With a frequency of 3, calls one to three only count from 0
     * up to 3, and the fourth call reaches tryShow. From then on the counter stops growing, so
     * every later call tries to show, still subject to canShowRateDialog.
     */
    private boolean tryShowOnSavedPhoto(Context context) {
        int points = RemoteConfigManager.getInstance().getSavedPhotoFrequency();
        if (points == 0) {
            Timber.d("Remote disabled rate dialog for saved photo");
            return false;
        }
        if (isAtLeast(ratePrefs.getThreeDPhotoSaveTimes(), points)) {
            return tryShow(context);
        }
        ratePrefs.incrementThreeDPhotoSaveTimes();
        return false;
    }

    /**
     * Same counting scheme as the saved-photo trigger, kept on the video-save counter.
     */
    private boolean tryShowOnSaveAnother(Context context) {
        int points = RemoteConfigManager.getInstance().getSavedPhotoFrequency();
        if (points == 0) {
            Timber.d("Remote disabled rate dialog for saved photo");
            return false;
        }
        if (isAtLeast(ratePrefs.getThreeDVideoSaveTimes(), points)) {
            return tryShow(context);
        }
        ratePrefs.incrementThreeDVideoSaveTimes();
        return false;
    }

    private static boolean isAtLeast(int count, int threshold) {
        return count >= threshold;
    }

    /**
     * Same counting scheme, using the back-from-viewer frequency and counter.
     */
    private boolean tryShowOnBack(Context context) {
        int points = RemoteConfigManager.getInstance().getBackFromViewerFrequency();
        if (points == 0) {
            Timber.d("Remote disabled rate dialog for back");
            return false;
        }
        if (isAtLeast(ratePrefs.getBackFromViewerTimes(), points)) {
            return tryShow(context);
        }
        ratePrefs.incrementBackFromViewerTimes();
        return false;
    }

    /**
     * Show dialog and perform necessary actions based on the show conditions
     */
    private boolean tryShow(Context context) {
        // canShowRateDialog also records the show, so it must be called only when the dialog
        // really follows it.
        if (!canShowRateDialog()) {
            return false;
        }
        showEnjoyDialog(context);
        return true;
    }

    /**
     * The positive button opens the rating dialog and the negative button opens the feedback
     * dialog; each of them replaces this dialog through dismissCurrentDialog.
     */
    private void showEnjoyDialog(Context context) {
        dismissCurrentDialog();
        LPDialog enjoyDialog = new LottieHeaderDialog(context).title(
                R.string.dialog_ratefivestar_title).message(
                R.string.dialog_ratefivestar_message).positiveButton(
                R.string.dialog_ratefivestar_posi_btn, dg -> showFivestarDialog(context, dg));
        enjoyDialog.positiveButtonColor = R.color.lucid_bright_blue;
        enjoyDialog.buttonStyle = 1;
        dialog = enjoyDialog.negativeButton(
                R.string.dialog_ratefivestar_nega_btn, dg -> showFeedbackDialog(context, dg));

        dialog.cancelable = false;
        dialog.setOnDismissListener(dia -> onEnjoyDismissed(dia));
        if (dialog != null) {
            dialog.show();
            logEvent("rate_5star_enjoy_dg_show");
        }
    }

    /**
     * The positive button and a tap on the header animation both lead to markRated. The negative
     * button only logs, so the prompt can come back within the show limits.
     */
    private void showFivestarDialog(Context context, LPDialog dg) {
        logEvent("rate_5star_enjoy_dg_posi");
        dismissCurrentDialog();
        LPDialog rateDialog = new LottieHeaderDialog(context);
        rateDialog.headerLottieRes = R.raw.ratefivestar;
        dialog = rateDialog.title(
                R.string.dialog_ratefivestar3_title).message(
                R.string.dialog_ratefivestar3_message).positiveButton(
                R.string.dialog_ratefivestar3_posi_btn, d -> onRateConfirmed(d)).negativeButton(
                R.string.dialog_ratefivestar3_nega_btn, d -> onRateNegative(d));
        dialog.cancelable = false;
        dialog.setOnDismissListener(dia -> onRatingDismissed(dia));
        if (dialog != null) {
            logEvent("rate_5star_dg_show");
            dialog.show();
            // Tapping the header animation counts as a positive rating
            LottieHeaderDialog headerDialog = (LottieHeaderDialog) dialog;
            View.OnClickListener listener = v -> onRatePositive2(v);
            if (headerDialog.mHeaderLottieView != null) {
                headerDialog.mHeaderLottieView.setOnClickListener(listener);
            }
        }
    }

    /**
     * The flag is disabled before the store opens, so canShowRateDialog returns false from now on
     * whether or not the store page appears.
     */
    private void markRated() {
        ratePrefs.disableRateFiveStarDialog();
        ShareUtils.openStorePage();
    }

    /**
     * The positive button opens the remote feedback URL; the negative button only logs.
     */
    private void showFeedbackDialog(Context context, LPDialog dg) {
        logEvent("rate_5star_enjoy_dg_nega");
        dismissCurrentDialog();
        dialog = new LottieHeaderDialog(context).title(
                R.string.dialog_ratefivestar2_title).positiveButton(
                R.string.dialog_ratefivestar4_posi_btn, d -> openFeedbackUrl(d)).negativeButton(
                R.string.dialog_ratefivestar4_nega_btn, d -> onFeedbackCancelled(d));
        dialog.cancelable = false;
        dialog.setOnDismissListener(dia -> onFeedbackDismissed(dia));
        if (dialog != null) {
            logEvent("rate_5star_feedback_dg_show");
            dialog.show();
        }
    }

    /**
     * The URL comes from the remote config key feedback_url. FLAG_ACTIVITY_NEW_TASK lets the view
     * intent start without an existing activity task.
     */
    private void openFeedbackUrl(LPDialog dg) {
        logEvent("rate_5star_feedback_dg_posi");
        Uri uri = Uri.parse(RemoteConfigManager.getInstance().remoteConfig.getString("feedback_url"));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityLauncher.launch(intent);
    }

    /**
     * The field is cleared even when the dialog was no longer showing, so each new dialog starts
     * from an empty slot.
     */
    private void dismissCurrentDialog() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
    }

    /**
     * Every analytics event carries the source given at construction.
     */
    private void logEvent(String event) {
        Bundle bundle = new Bundle();
        bundle.putString("source", source);
        AnalyticsHub.logEventWithParams(event, bundle);
    }

    /**
     * The checks run in order. Once three shows are recorded, the count check turns the prompt off
     * permanently. On success the show is counted and the next allowed time moves a day ahead: a
     * show at time T blocks every call up to and including T + 86,400,000.
     */
    private boolean canShowRateDialog() {
        if (!RemoteConfigManager.getInstance().isRateDialogEnabled()) {
            return false;
        }
        if (!ratePrefs.isRateFiveStarDialogShow()) {
            return false;
        }
        // Check if already passed the limit of show times
        if (ratePrefs.getRateFiveStarDialogShowTimes() >=
                (SHOW_RATE_FIVE_STAR_DIALOG_THRESHOLD)) {
            ratePrefs.disableRateFiveStarDialog();
            return false;
        }
        // Check if within the time interval. If not, increment the show time directly
        if (System.currentTimeMillis() <= ratePrefs.getRateFiveStarNextShowTime()) {
            return false;
        }
        ratePrefs.incrementRateFiveStarDialogShowTimes();
        ratePrefs.setRateFiveStarNextShowTime(
                System.currentTimeMillis() + RATE_FIVE_STAR_DIALOG_SHOW_DURATION);
        return true;
    }

    private void onEnjoyDismissed(DialogInterface dialog) {
        logEvent("rate_5star_enjoy_dg_dismiss");
    }

    private void onRateNegative(LPDialog dialog) {
        logEvent("rate_5star_dg_nega");
    }

    /**
     * This is the path for a tap on the header animation; it logs the same event as the positive
     * button.
     */
    private void onRatePositive2(View v) {
        logEvent("rate_5star_dg_posi");
        markRated();
    }

    private void onRateConfirmed(LPDialog dialog) {
        logEvent("rate_5star_dg_posi");
        markRated();
    }

    private void onRatingDismissed(DialogInterface dialog) {
        logEvent("rate_5star_dg_dismiss");
    }

    private void onFeedbackCancelled(LPDialog dialog) {
        logEvent("rate_5star_feedback_dg_nega");
    }

    private void onFeedbackDismissed(DialogInterface dialog) {
        logEvent("rate_5star_feedback_dg_dismiss");
    }
}
