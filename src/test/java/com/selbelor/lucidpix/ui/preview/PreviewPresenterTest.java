/*
 * Drives a PreviewPresenter built on the app's real repositories, with the community API pointed
 * at a stub server, and attached to a RecordingView that records only the callbacks the assertions
 * read. The asset helper builds a glTF from a synthetic picture and a two-band depth map. The
 * watermark tests save that asset, reload the written file and look for a watermark-flagged mesh
 * buffer. The web link test asks twice and stops the server in between, so the second answer can
 * only come from local storage. The await helper polls while running the main looper, because the
 * presenter's results reach the view through it.
 */
package com.selbelor.lucidpix.ui.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.data.preferences.SharedPrefsAppPreferences;
import com.selbelor.lucidpix.data.repository.RepositoryFactory;
import com.selbelor.lucidpix.data.repository.referral.FirebaseInviteRepository;
import com.selbelor.lucidpix.data.repository.referral.FirebaseRewardRepository;
import com.selbelor.lucidpix.data.repository.weblink.WebLinkRepositoryImpl;
import com.selbelor.lucidpix.model.photo.BasicPhoto;
import com.selbelor.lucidpix.model.photo.GltfPhoto;
import com.selbelor.lucidpix.model.photo.IPhoto;
import com.selbelor.lucidpix.ui.base.NoOpBaseView;
import com.selbelor.lucidpix.ui.community.CommunityApi;
import com.selbelor.lucidpix.ui.share2gallery.nextsheet.NextSheet;
import com.selbelor.lucidpix.utils.rx.SchedulerProvider;
import com.selbelor.meshgeneratorlib.GLTFAsset;
import com.selbelor.meshgeneratorlib.MeshBuffer;
import com.selbelor.meshgeneratorlib.MeshSession;
import com.selbelor.uniform.Uniform;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.function.BooleanSupplier;

import io.reactivex.disposables.CompositeDisposable;
import stubserver.api.LucidApiServer;

/**
 * The preview presenter's save, web link and purchase actions, each ending in its result.
 */
@RunWith(RobolectricTestRunner.class)
public class PreviewPresenterTest {

    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards; the web link test
     * writes its colour and depth files here.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The presenter of each test reports to this view, and saveAndCheckWatermark resets its fields
     * before each save.
     */
    private final RecordingView view = new RecordingView();
    private PreviewPresenter<PreviewContract.PreviewView, Object> presenter;

    @Before
    public void setUp() throws Exception {
        // The API is redirected and the user signed in before the presenter is built; tearDown
        // detaches the view first and stops the server last.
        CommunityApi.useApi(LucidApiServer.start());
        CommunityApi.signIn();
        Context context = RuntimeEnvironment.getApplication();
        presenter = new PreviewPresenter<>(new CompositeDisposable(), SchedulerProvider.getInstance(),
                new SharedPrefsAppPreferences(context), new FirebaseRewardRepository(),
                RepositoryFactory.getInstance(context).getRepository(), new FirebaseInviteRepository(),
                new WebLinkRepositoryImpl());
        presenter.attachView(view);
    }

    @After
    public void tearDown() {
        presenter.detachView();
        LucidApiServer.stop();
    }

    /**
     * Two flat depth bands, 200 for x below 50 and 60 from 50 on: x=49 gives 200 and x=50 gives
     * 60. At 100x75 it is smaller than the 400x300 picture it is paired with.
     */
    private static Bitmap depth() {
        Bitmap bitmap = Bitmap.createBitmap(100, 75, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 75; y++) {
            for (int x = 0; x < 100; x++) {
                int d = x < 50 ? 200 : 60;
                bitmap.setPixel(x, y, Color.rgb(d, d, d));
            }
        }
        return bitmap;
    }

    private static GLTFAsset asset() {
        MeshSession session = new MeshSession();
        // The session is released once the JSON string exists. The assert on loadGltfFromJson
        // makes a bad JSON fail here rather than during a later save.
        String json = session.generateGltf(PreviewScreen.picture(400, 300), depth(), true);
        session.release();
        GLTFAsset asset = new GLTFAsset();
        assertTrue(asset.loadGltfFromJson(json));
        return asset;
    }

    /**
     * Polls for up to 30 seconds, running queued main-looper work every 20 ms. One more idle
     * before the check lets a result that was posted at the deadline still count; a real timeout
     * fails with "timed out".
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Saves through the presenter and reports whether the saved file carries a watermark mesh. */
    private boolean saveAndCheckWatermark(Integer watermarkRes) throws Exception {
        // Cleared so that the second save in a test cannot pass on the first save's result.
        view.saved = null;
        view.photoShown = false;
        // A null watermarkRes asks for no watermark; showPhoto marks the end of the save whether
        // or not it succeeded, and the message then shows any error.
        presenter.save3DAsset(asset(), null, watermarkRes);
        await(() -> view.photoShown);
        assertNotNull("save failed: " + view.error, view.saved);
        File saved = new File(((GltfPhoto) view.saved).gltfPath);
        // The name must look like 8 digits, a dash, 6 digits, a dash, 3 digits, then .gltf, and
        // the file must sit directly in the images folder.
        assertTrue(saved.getName(), saved.getName().matches("\\d{8}-\\d{6}-\\d{3}\\.gltf"));
        assertEquals(com.selbelor.util.AppStorage.getInstance().getImagesDir().getAbsolutePath(),
                saved.getParentFile().getAbsolutePath());
        GLTFAsset reloaded = new GLTFAsset();
        assertTrue(reloaded.loadGltfFile(saved));
        boolean watermark = false;
        // ORs the isWatermark flag across every mesh buffer, so one flagged buffer makes the
        // result true.
        for (int i = 0; i < reloaded.nativeGetMeshBufferCount(reloaded.handle); i++) {
            MeshBuffer buffer = new MeshBuffer();
            reloaded.nativeGetMeshBuffer(reloaded.handle, i, buffer);
            watermark |= buffer.isWatermark;
        }
        return watermark;
    }

    @Test
    public void savesGltfWithTheWatermarkUnlessRemoved() throws Exception {
        assertTrue(saveAndCheckWatermark(R.drawable.preview_watermark));
        assertFalse(saveAndCheckWatermark(null));
    }

    @Test
    public void unpaidPurchaseLeavesTheWatermark() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The purchase starts from a bare activity, and the test waits for hideProgress. No
        // payment happens, so isPremiumUser stays false and the save below is given the watermark.
        presenter.openShareTarget(activity, "remove_watermark");
        await(() -> view.progressHidden);

        assertFalse(presenter.isPremiumUser());
        assertTrue(saveAndCheckWatermark(presenter.isPremiumUser() ? null : R.drawable.preview_watermark));
    }

    @Test
    public void webLinkComesFromTheCacheOnTheSecondCall() throws Exception {
        File rgb = folder.newFile("rgb.jpg");
        File depth = folder.newFile("depth.png");
        try (FileOutputStream out = new FileOutputStream(rgb)) {
            PreviewScreen.picture(400, 300).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        try (FileOutputStream out = new FileOutputStream(depth)) {
            depth().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        IPhoto photo = new BasicPhoto(rgb.getPath(), depth.getPath(), System.currentTimeMillis());
        String server = LucidApiServer.getBaseUrl();

        presenter.loadPhotoWithAnimation(photo, true);
        // Both showShareTitle and showErrorMessage count as answers and set link. The
        // startsWith(server) check separates a real link from an error text.
        await(() -> view.linkAnswers == 1);
        String first = view.link;
        // With the API gone, only the Room cache can answer.
        LucidApiServer.stop();
        presenter.loadPhotoWithAnimation(photo, true);
        await(() -> view.linkAnswers == 2);

        assertNotNull(first);
        assertTrue(first, first.startsWith(server));
        assertEquals(first, view.link);
    }

    static final class RecordingView extends NoOpBaseView implements PreviewContract.PreviewView {
        /**
         * Volatile because await reads these fields again on every poll.
         */
        volatile IPhoto saved;
        volatile boolean photoShown;
        volatile boolean progressHidden;
        volatile String link;
        volatile int linkAnswers;
        volatile String error;

        @Override public void showProgress2() { }
        /**
         * Stores the result and flags completion in one step, which is what saveAndCheckWatermark
         * waits for.
         */
        @Override public void showPhoto(IPhoto p0) { saved = p0; photoShown = true; }
        @Override public void showPremiumItems(List<? extends Uniform<?>> p0) { }
        @Override public void showMessage(String p0) { }
        @Override public void hideProgress2() { }
        @Override public void setToolbarVisible(boolean p0) { }
        @Override public void setBottomVisible(boolean p0) { }
        @Override public void showShareTitle(String p0) { link = p0; linkAnswers++; }
        @Override public void showErrorMessage(String p0) { link = p0; linkAnswers++; }
        @Override public void showToast2(String p0) { }
        @Override public void showSaveDialog() { }
        @Override public void hideSaveDialog() { }
        @Override public void showFaceAdjust() { }
        @Override public void hidePremium() { }
        @Override public void showUnlockPrompt() { }
        @Override public void hideUnlockPrompt() { }
        @Override public void showAdLoading() { }
        @Override public void hideAdLoading() { }
        @Override public void showRewardBadge() { }
        @Override public void dismissDialog() { }
        @Override public NextSheet getNextSheet() { return null; }
        @Override public void showInviteLink(String p0) { }
        /**
         * The message id is kept as text so the save assertion can print it next to the missing
         * result.
         */
        @Override public void showError(int msgId) { error = String.valueOf(msgId); }
        @Override public void showError(String message) { error = message; }
        @Override public void showProgress() { progressHidden = false; }
        /**
         * Only progress hiding is tracked; the purchase test waits for it.
         */
        @Override public void hideProgress() { progressHidden = true; }
    }
}
