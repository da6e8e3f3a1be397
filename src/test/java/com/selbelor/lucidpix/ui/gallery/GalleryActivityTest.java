/*
 * Robolectric tests of the gallery screen. setUp points AppStorage at the test application, takes
 * its images folder and sets the preference store's first-use timestamp and user category.
 * makePhotos writes five JPEGs that form three photos, two of them with a depth file. show builds
 * the activity and gives its RecyclerView a fixed 1080x1700 layout, so view holders exist to
 * click. The tests then check pick mode, how a tap is routed, long-press deletion, the empty state
 * and when the banner is visible.
 */
package com.selbelor.lucidpix.ui.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.billingmodule.data.BillingDataHolder;
import com.selbelor.lucidpix.data.preferences.MmkvStore;
import com.selbelor.lucidpix.model.photo.IPhoto;
import com.selbelor.lucidpix.ui.premium.PremiumActivity;
import com.selbelor.util.AppStorage;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryActivityTest {

    private File dir;

    @Before
    public void setUp() throws Exception {
        // The photo list is read on the io scheduler; here it runs on the calling thread.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        // Nothing in the app sets the storage context yet (reported); the test sets it as FileUtilsTest does.
        AppStorage.getInstance().context = RuntimeEnvironment.getApplication();
        // Every photo file in these tests is written here and read back through the same folder.
        dir = AppStorage.getInstance().getImagesDir();
        MmkvStore.getInstance();
        // Past the remote config's new-user protection (ad_newuser_protect_day = 1).
        MmkvStore.getDefaultStore().encode("key_user_first_timestamp",
                System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2));
        MmkvStore.setUserCategory("General");
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    /**
     * Names ending in _depth pair a depth file with the colour file of the same stem. The
     * modification times of 1e9, 2e9 and 3e9 ms make 20200103 the newest photo and 20200102, which
     * has no depth file, the middle one.
     */
    private void makePhotos() throws Exception {
        GalleryPresenterImplTest.writeJpeg(new File(dir, "20200101-100000-000.jpg"), Color.RED, 1_000_000_000L);
        GalleryPresenterImplTest.writeJpeg(new File(dir, "20200101-100000-000_depth.jpg"), Color.DKGRAY, 1_000_000_000L);
        GalleryPresenterImplTest.writeJpeg(new File(dir, "20200102-100000-000.jpg"), Color.GREEN, 2_000_000_000L);
        GalleryPresenterImplTest.writeJpeg(new File(dir, "20200103-100000-000.jpg"), Color.BLUE, 3_000_000_000L);
        GalleryPresenterImplTest.writeJpeg(new File(dir, "20200103-100000-000_depth.jpg"), Color.LTGRAY, 3_000_000_000L);
    }

    /**
     * setup runs create, start and resume, and the idle delivers posted work such as the photo
     * list. The explicit measure and layout are what make the RecyclerView create holders to
     * click.
     */
    private static GalleryActivity show(ActivityController<GalleryActivity> controller) {
        GalleryActivity activity = controller.setup().get();
        ShadowLooper.idleMainLooper();
        activity.mRecyclerView.measure(
                View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1700, View.MeasureSpec.EXACTLY));
        activity.mRecyclerView.layout(0, 0, 1080, 1700);
        return activity;
    }

    @Test
    public void pickModeReturnsTheTappedPhotoNewestFirst() throws Exception {
        makePhotos();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GalleryActivity.class)
                .setAction("com.selbelor.lucidpix.PICK_3D_PHOTO");
        GalleryActivity activity = show(Robolectric.buildActivity(GalleryActivity.class, intent));

        RecyclerView list = activity.mRecyclerView;
        assertEquals(View.VISIBLE, list.getVisibility());
        // Five files give three entries, because depth files are paired with their colour file
        // rather than listed on their own.
        assertEquals(3, list.getAdapter().getItemCount());
        // Position 0 is the newest photo, the one modified at 3e9 ms.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();

        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        IPhoto photo = shadow.getResultIntent().getParcelableExtra("photo");
        assertNotNull(photo);
        assertEquals(new File(dir, "20200103-100000-000.jpg").getAbsolutePath(), photo.getRgbPath());
        assertEquals(new File(dir, "20200103-100000-000_depth.jpg").getAbsolutePath(), photo.getDepthPath());
    }

    @Test
    public void tapOpensPreviewOrEditorByPhotoKind() throws Exception {
        makePhotos();
        GalleryActivity activity = show(Robolectric.buildActivity(GalleryActivity.class));
        ShadowActivity shadow = shadowOf(activity);

        activity.mRecyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowActivity.IntentForResult preview = shadow.getNextStartedActivityForResult();
        assertEquals("com.selbelor.lucidpix.ui.preview.PreviewActivity", preview.intent.getComponent().getClassName());
        // A photo with depth opens the preview for a result under request code 4, with the photo
        // in extra_photo.
        assertEquals(4, preview.requestCode);
        IPhoto shown = preview.intent.getParcelableExtra("extra_photo");
        assertEquals(new File(dir, "20200103-100000-000.jpg").getAbsolutePath(), shown.getRgbPath());

        // The middle photo has no depth image: it is defective and goes to the editor.
        activity.mRecyclerView.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent edit = shadow.getNextStartedActivity();
        assertEquals("com.selbelor.lucidpix.ui.edit.EditActivity", edit.getComponent().getClassName());
        assertEquals(new File(dir, "20200102-100000-000.jpg").getAbsolutePath(), edit.getStringExtra("extra_img_path"));
    }

    @Test
    public void longPressDeletesThePhotoFromGridAndStorage() throws Exception {
        makePhotos();
        GalleryActivity activity = show(Robolectric.buildActivity(GalleryActivity.class));

        // The long press removes the newest photo, and the idle lets the toast and the list
        // refresh go through.
        activity.mRecyclerView.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        ShadowLooper.idleMainLooper();

        assertFalse(new File(dir, "20200103-100000-000.jpg").exists());
        // Both the colour file and its paired depth file are deleted.
        assertFalse(new File(dir, "20200103-100000-000_depth.jpg").exists());
        assertEquals(2, activity.mRecyclerView.getAdapter().getItemCount());
        assertEquals(activity.getString(R.string.success_delete_3d_image), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyFolderShowsTheEmptyState() {
        // No photos are written in this test, so the list is hidden and the empty-state layout
        // shows.
        GalleryActivity activity = show(Robolectric.buildActivity(GalleryActivity.class));

        assertEquals(View.GONE, activity.mRecyclerView.getVisibility());
        assertEquals(View.VISIBLE, activity.mNoImagesLayout.getVisibility());
    }

    @Test
    public void bannerHiddenForSubscribedUser() {
        // The server's status (Firestore subscriptions/{uid}) reaches the app when the subscriptions screen opens.
        FirebaseAuth.getInstance().signInAnonymously();
        ShadowLooper.idleMainLooper();
        DocumentReference status = FirebaseFirestore.getInstance().collection("subscriptions")
                .document(FirebaseAuth.getInstance().getCurrentUser().getUid());
        // The status is a JSON string in the currentStatus field that marks the monthly premium
        // product as purchased.
        status.set(Collections.singletonMap("currentStatus", "[{\"token\":\"premium.app.monthly\",\"purchased\":true}]"));
        // The premium screen is set up and idled so the subscription status is loaded before the
        // gallery is created.
        ActivityController<PremiumActivity> premium = Robolectric.buildActivity(PremiumActivity.class).setup();
        ShadowLooper.idleMainLooper();
        // Only create is run, so the banner state is checked before any ad request can answer.
        GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class).create().get();

        assertEquals(View.GONE, activity.mBannerAdView.getVisibility());
        // The stand-ins outlive the test: the user turns free again.
        premium.pause().stop().destroy();
        status.delete();
        // Clears the billing repository's subscriptions after the activity and document are gone.
        BillingDataHolder.getInstance().repository.updateSubscriptionStatus(new ArrayList<>());
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void bannerShownWhileLoadingThenHiddenWhenNoAdFills() {
        // Only create has run, so no answer to the ad request has been delivered yet.
        GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class).create().get();
        // Ads allowed and the user not subscribed: the banner is requested.
        assertEquals(View.VISIBLE, activity.mBannerAdView.getVisibility());

        // The MoPub stand-in answers every request with NO_FILL on the main thread.
        ShadowLooper.idleMainLooper();

        assertEquals(View.GONE, activity.mBannerAdView.getVisibility());
    }

    @Test
    public void bannerHiddenDuringNewUserProtection() {
        // A first-use time of now falls inside the protection window that setUp's two-day offset
        // avoids.
        MmkvStore.getDefaultStore().encode("key_user_first_timestamp", System.currentTimeMillis());
        GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class).create().get();

        assertEquals(View.GONE, activity.mBannerAdView.getVisibility());
    }
}
