/*
 * Drives the preview screen under Robolectric to check what its watermark controls, invite button
 * and save-triggered rate prompt do for a signed-in user. Each test first seeds state (reward
 * documents in Firestore, saved-photo counters in preferences, an installed share target), then
 * calls open(), which builds the activity and waits until the 3D asset has loaded and the
 * watermark shows. It then taps buttons in the premium bottom panel or in the share sheet and
 * polls with waitFor until the outcome appears. The Firestore instance and the userId set in setUp
 * are shared by addReward, rewards and the invite test's queries, and the controller kept by
 * open() lets tearDown destroy the activity.
 */
package com.selbelor.lucidpix.ui.preview;

import static com.selbelor.lucidpix.ui.preview.PreviewScreen.installShareTarget;
import static com.selbelor.lucidpix.ui.preview.PreviewScreen.launchIntent;
import static com.selbelor.lucidpix.ui.preview.PreviewScreen.pair;
import static com.selbelor.lucidpix.ui.preview.PreviewScreen.pickerItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.RemoteMessage;
import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.billingmodule.data.BillingDataHolder;
import com.selbelor.lucidpix.data.preferences.SharedPrefsAppPreferences;
import com.selbelor.lucidpix.service.FCMService;
import com.selbelor.lucidpix.ui.community.CommunityApi;
import com.selbelor.lucidpix.ui.dialog.LottieHeaderDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The preview's watermark options as a user meets them: the remove button with and without a
 * referral reward in Firestore, the rewarded video that never fills, a subscription the server
 * reports active, the invite link, and the rate dialog after a glTF save.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewWatermarkTest {

    private Application app;
    private FirebaseFirestore db;
    private String userId;
    /**
     * Set only by open(); it stays null in a test that fails before opening the preview, which is
     * why tearDown checks it.
     */
    private ActivityController<PreviewActivity> controller;

    @Before
    public void setUp() {
        // The returned application is the one whose started activities and installed share targets
        // the tests inspect.
        app = PreviewScreen.start();
        db = FirebaseFirestore.getInstance();
        // A fresh anonymous account, so rewards and links of other tests are not this user's.
        FirebaseAuth.getInstance().signOut();
        // Must run after the sign-out, so userId is the new anonymous account that the reward and
        // dynamic_link queries filter on.
        userId = CommunityApi.signIn();
    }

    @After
    public void tearDown() {
        // pause, stop and destroy run in lifecycle order; skipping them would leave the activity
        // alive for the next test in the same process.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * If the shared poll ends with the condition still false, the supplier is checked once more
     * and the test fails with "timed out". A supplier with side effects therefore runs one extra
     * time.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        PreviewScreen.waitFor(done);
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The preview opened from its intent, its photo shown with the watermark on. */
    private PreviewActivity open() throws Exception {
        // setup() takes the activity through create, start, resume and visible, and the controller
        // is kept so tearDown can destroy the same instance.
        controller = Robolectric.buildActivity(PreviewActivity.class, launchIntent(pair())).setup();
        PreviewActivity activity = controller.get();
        // Both conditions are needed: the asset can load before the watermark is shown, and
        // watermark() reports GONE while the fragment has no view.
        waitFor(() -> activity.sceneFragment.getGltfAsset() != null && watermark(activity) == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.mPremiumBottomView.getVisibility());
        return activity;
    }

    /**
     * Returns GONE instead of throwing while the scene fragment's view is not created yet, so a
     * poll for VISIBLE keeps waiting.
     */
    private static int watermark(PreviewActivity activity) {
        View scene = activity.sceneFragment.getView();
        return scene == null ? View.GONE : scene.findViewById(R.id.preview_water_mark).getVisibility();
    }

    private static void tap(PreviewActivity activity, int buttonId) {
        // The id is looked up only inside mPremiumBottomView; an id from another layout gives null
        // and the click throws.
        activity.mPremiumBottomView.findViewById(buttonId).performClick();
    }

    /**
     * Each call adds a document under a generated id, so two calls for one owner give two separate
     * unconsumed rewards. The write's task is not awaited here.
     */
    private void addReward(String owner) {
        Map<String, Object> reward = new HashMap<>();
        reward.put("owner_id", owner);
        reward.put("type", "remove_watermark");
        reward.put("consumed", false);
        db.collection("reward").document().set(reward);
    }

    /**
     * getResult() is read at once, so the query task must already be complete; the owner filter
     * keeps other accounts' rewards out of the count.
     */
    private List<DocumentSnapshot> rewards(boolean consumed) {
        return db.collection("reward").whereEqualTo("owner_id", userId)
                .whereEqualTo("consumed", consumed).get().getResult().getDocuments();
    }

    @Test
    public void withoutARewardTheSubscribeOfferShowsAndTheUnfilledVideoLeavesTheWatermark() throws Exception {
        PreviewActivity activity = open();
        assertEquals(View.GONE, activity.mPremiumSubscribeView.getVisibility());

        tap(activity, R.id.rm_watermark);
        waitFor(() -> activity.mPremiumSubscribeView.getVisibility() == View.VISIBLE);
        PreviewScreen.screenshot(activity.getWindow().getDecorView(), new File("target/screens/PreviewSubscribeOffer.png"));
        assertFalse(activity.presenter.isPremiumUser());
        assertEquals(View.VISIBLE, watermark(activity));

        // The ad SDK has no fill: its load failure reaches the screen's listener, which closes the progress.
        Dialog before = ShadowDialog.getLatestDialog();
        tap(activity, R.id.watch_video_btn);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertNotSame(before, progress);
        assertTrue(progress instanceof ProgressDialog);
        // Already hidden after the looper idles: the load-failure callback dismissed it, while the
        // watermark and the bottom panel stay up.
        assertFalse(progress.isShowing());
        assertFalse(activity.presenter.isPremiumUser());
        assertEquals(View.VISIBLE, watermark(activity));
        assertEquals(View.VISIBLE, activity.mPremiumBottomView.getVisibility());
    }

    @Test
    public void aStoredReferralRewardIsConsumedAndTakesTheWatermarkOff() throws Exception {
        addReward(userId);
        addReward(userId);
        // Three rewards in all: two belong to this user and one to another owner, which the
        // rewards() filter leaves out of both counts.
        addReward("someone-else");
        PreviewActivity activity = open();

        tap(activity, R.id.rm_watermark);
        waitFor(() -> activity.presenter.isPremiumUser());

        List<DocumentSnapshot> consumed = rewards(true);
        // One tap consumes exactly one reward and stamps its consumed_time; of the user's two
        // rewards, one remains unconsumed.
        assertEquals(1, consumed.size());
        assertNotNull(consumed.get(0).get("consumed_time"));
        assertEquals(1, rewards(false).size());
        assertTrue(activity.isPremiumUser());
        assertTrue(watermark(activity) != View.VISIBLE);
        assertEquals(View.GONE, activity.mPremiumBottomView.getVisibility());
        assertTrue(activity.mPremiumSubscribeView.getVisibility() != View.VISIBLE);
    }

    @Test
    public void aSubscriptionTurningActiveOnTheServerTakesTheWatermarkAndTheOfferOffAndKeepsTheShareToRow() throws Exception {
        installShareTarget(app, new ComponentName("org.example.chat", "org.example.chat.ShareActivity"), "image/*");
        PreviewActivity activity = open();
        tap(activity, R.id.rm_watermark);
        waitFor(() -> activity.mPremiumSubscribeView.getVisibility() == View.VISIBLE);

        // The server pushes the user's status while the preview is open: the monthly plan is active.
        Bundle push = new Bundle();
        push.putString("from", "sender");
        push.putString("currentStatus", "[{\"token\":\"premium.app.monthly\",\"purchased\":true,\"consumed\":false}]");
        // The message is handed straight to a service built by Robolectric, so no network delivery
        // takes part. The watermark change is then awaited through the activity's observers.
        Robolectric.setupService(FCMService.class).onMessageReceived(new RemoteMessage(push));
        try {
            waitFor(() -> watermark(activity) != View.VISIBLE);
            assertTrue(activity.isPremiumUser());
            assertTrue(activity.mPremiumSubscribeView.getVisibility() != View.VISIBLE);
            assertEquals(View.GONE, activity.mPremiumBottomView.getVisibility());
            // The subscriber's "Share to" row still lists the app.
            waitFor(() -> activity.mShareIMPicker.getChildCount() > 0);
            assertEquals(1, activity.mShareIMPicker.getAdapter().getItemCount());
            PreviewScreen.screenshot(activity.getWindow().getDecorView(), new File("target/screens/PreviewSubscribed.png"));
        } finally {
            // The stand-ins outlive the test: the user turns free again.
            BillingDataHolder.getInstance().repository.updateSubscriptionStatus(new ArrayList<>());
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void inviteFriendsSharesTheInviteLinkThroughAChooser() throws Exception {
        // An app on the device that takes shared text.
        installShareTarget(app, new ComponentName("com.example.messenger", "com.example.messenger.ShareActivity"), "text/*");
        PreviewActivity activity = open();

        tap(activity, R.id.invite_friends_btn);
        // The link is filled in asynchronously after the tap, so the test waits for it instead of
        // reading it at once.
        waitFor(() -> activity.inviteLink != null);

        String link = activity.inviteLink;
        assertTrue(link, link.startsWith("https://invite.example/"));
        // The account is new from setUp, so the first dynamic_link document for this owner is the
        // one this tap created.
        DocumentSnapshot record = db.collection("dynamic_link").whereEqualTo("owner_id", userId)
                .get().getResult().getDocuments().get(0);
        assertEquals(link, record.getString("short_link"));
        assertTrue(record.getString("deep_link").contains(userId));

        // The chooser is read from the application, not the activity, because the share is started
        // through the app's context.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(link, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The cell of this option type in the share sheet's lower grid. */
    private static View sheetCell(PreviewActivity activity, int position) {
        // The lookup is by adapter position, and it returns null until that holder is laid out,
        // which is why callers poll it inside waitFor.
        RecyclerView more = activity.sceneView.getView().findViewById(R.id.vg_share_more);
        RecyclerView.ViewHolder holder = more.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView.findViewById(R.id.item_container);
    }

    @Test
    public void theRateDialogShowsOnceEnoughPhotosWereSaved() throws Exception {
        // A user who saved before (rate gate passed) and two saves short of the remote frequency of 3.
        SharedPrefsAppPreferences prefs = new SharedPrefsAppPreferences(app);
        // Marks an earlier manual save, then two increments bring the save counter to 2; the first
        // save below raises it to 3 with no rate dialog, and the second save shows it.
        prefs.markThreeDPhotoSavedManually();
        prefs.incrementThreeDPhotoSaveTimes();
        prefs.incrementThreeDPhotoSaveTimes();
        PreviewActivity activity = open();

        waitFor(() -> activity.mSimpleFlowPicker.getChildCount() > 0);
        View next = pickerItem(activity.mSimpleFlowPicker, 5); // the "next" item, which opens the share sheet
        assertNotNull(next);
        next.performClick();
        waitFor(() -> activity.sceneView != null && activity.sceneView.getDialog() != null
                && activity.sceneView.getDialog().isShowing() && sheetCell(activity, 0) != null);

        // Save as file (type 5, first of the sheet's actions): below the frequency only the counter moves.
        sheetCell(activity, 0).performClick();
        waitFor(() -> activity.savedPhoto != null);
        assertEquals(3, prefs.getThreeDPhotoSaveTimes());
        assertFalse(ShadowDialog.getLatestDialog() instanceof LottieHeaderDialog);

        // The next save reaches the frequency: the enjoy dialog asks for a rating.
        activity.savedPhoto = null;
        Thread.sleep(1100); // the cell takes one tap a second
        sheetCell(activity, 0).performClick();
        waitFor(() -> activity.savedPhoto != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(dialog), dialog instanceof LottieHeaderDialog);
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.dialog_ratefivestar_title),
                ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        // The show counter is now 1, recorded when the enjoy dialog first appeared.
        assertEquals(1, prefs.getRateFiveStarDialogShowTimes());
        PreviewScreen.screenshot(dialog.getWindow().getDecorView(), new File("target/screens/rate-enjoy-dialog.png"));

        // "Not really" leads to the feedback question, whose first button opens the feedback page.
        dialog.findViewById(R.id.dialog_negative_button).performClick();
        Dialog feedback = ShadowDialog.getLatestDialog();
        assertEquals("Would you give us some feedback?", text(feedback, R.id.dialog_title));
        waitFor(() -> feedback.getWindow().getDecorView().getWidth() > 0);
        PreviewScreen.screenshot(feedback.getWindow().getDecorView(), new File("target/screens/rate-feedback-dialog.png"));
        shadowOf(app).clearNextStartedActivities();
        feedback.findViewById(R.id.dialog_positive_button).performClick();
        assertEquals("https://photoapp.example/feedback", shadowOf(app).getNextStartedActivity().getDataString());

        // A day later a save asks again: Yes leads to the rating question, whose first button opens the store page.
        prefs.setRateFiveStarNextShowTime(0);
        activity.savedPhoto = null;
        Thread.sleep(1100);
        sheetCell(activity, 0).performClick();
        // Also waits until the newest dialog is no longer the feedback one, so the following click
        // reaches the freshly shown enjoy dialog.
        waitFor(() -> activity.savedPhoto != null && ShadowDialog.getLatestDialog() != feedback);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_button).performClick();
        Dialog rating = ShadowDialog.getLatestDialog();
        assertEquals("How about a rating on the Play Store?", text(rating, R.id.dialog_title));
        waitFor(() -> rating.getWindow().getDecorView().getWidth() > 0);
        PreviewScreen.screenshot(rating.getWindow().getDecorView(), new File("target/screens/rate-store-dialog.png"));
        rating.findViewById(R.id.dialog_positive_button).performClick();
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().startsWith("https://play.google.com/store/"));
    }

    private static String text(Dialog dialog, int id) {
        // Casts the view to TextView; an id that is missing from the dialog gives null and throws.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
