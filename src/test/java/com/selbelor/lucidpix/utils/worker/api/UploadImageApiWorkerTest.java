/*
 * Runs the upload path end to end against a stub API server. setUp points CommunityApi at a
 * freshly started server, signs in, installs a WorkManager on a private two-thread pool, and
 * writes a red JPEG and a grey PNG to the cache dir. Tests schedule work through WorkScheduler or
 * WorkerApiUtils, then poll the gallery repository until a post appears, and read the stored post
 * back through CommunityApi.call. tearDown undoes setUp: it clears the WorkManager delegate, stops
 * the pool and stops the server.
 */
package com.selbelor.lucidpix.utils.worker.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.JsonObject;
import com.selbelor.lucidpix.data.preferences.SharedPrefsAppPreferences;
import com.selbelor.lucidpix.data.repository.auth.AuthRepository;
import com.selbelor.lucidpix.data.repository.gallery.firebase.GalleryRepository;
import com.selbelor.lucidpix.model.gallery.IGalleryItem;
import com.selbelor.lucidpix.ui.community.CommunityApi;
import com.selbelor.lucidpix.utils.worker.WorkScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import stubserver.api.LucidApiServer;

/**
 * An upload scheduled by the app runs through WorkManager's workers (UploadImageWorker, then
 * UploadImageApiWorker and UpdateImageApiWorker) and ends as a post on the replacement API; without
 * the user's consent nothing is uploaded.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadImageApiWorkerTest {

    /**
     * All four fields are set again in setUp before each test.
     */
    private Application app;
    private ExecutorService executor;
    private File image;
    private File depth;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The server is handed to CommunityApi before signIn, because the tests read the current
        // user's uid (in post() and in the owner check) from that sign-in.
        CommunityApi.useApi(LucidApiServer.start());
        CommunityApi.signIn();
        executor = useWorkManager(app);
        image = write(Color.RED, "upload.jpg", Bitmap.CompressFormat.JPEG);
        depth = write(Color.GRAY, "upload_depth.png", Bitmap.CompressFormat.PNG);
    }

    /** A WorkManager of the test's application, on a device whose network and battery meet the workers' constraints. */
    public static ExecutorService useWorkManager(Application app) {
        // An unmetered network and a full battery meet the upload's constraints.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadowed ConnectivityManager reports a connected Wi-Fi network as the active one.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // A sticky battery broadcast stays available to later receivers, so anything that reads
        // battery state finds a full battery at 100 of 100.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 100).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL));
        // A WorkManager of this test's application (WorkManager keeps one per process).
        ExecutorService executor = Executors.newFixedThreadPool(2);
        // Workers run on the given pool instead of a default executor, which lets tearDown stop
        // them with shutdownNow.
        Configuration configuration = new Configuration.Builder().setExecutor(executor).build();
        // setDelegate replaces the process-wide WorkManager instance, so scheduling code that asks
        // for WorkManager gets this one, built on the test's application. The task executor uses
        // the same pool.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, configuration, new WorkManagerTaskExecutor(executor), true));
        // Returned so the caller owns the pool and must shut it down.
        return executor;
    }

    @After
    public void tearDown() {
        // Clearing the delegate keeps this test's WorkManager, tied to a stopped pool, from
        // serving the next test.
        WorkManagerImpl.setDelegate(null);
        // shutdownNow interrupts any worker still running when the test ends.
        executor.shutdownNow();
        LucidApiServer.stop();
    }

    private File write(int color, String name, Bitmap.CompressFormat format) throws Exception {
        // A 64x48 image filled with one colour, compressed at quality 100 in the given format.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 100, out);
        }
        return file;
    }

    private List<IGalleryItem<String>> posts() {
        // A new repository on each call; blockingFirst takes the first list it emits, so every
        // poll reads a fresh snapshot.
        return new GalleryRepository(new AuthRepository()).getItems().blockingFirst();
    }

    private List<IGalleryItem<String>> waitForPosts(long millis) throws Exception {
        // Polls until the first non-empty list or until the deadline. Each round idles the main
        // looper, so callbacks posted there can run, then sleeps 100 ms. On timeout it returns the
        // last (possibly empty) list, and callers assert on its size.
        long end = System.currentTimeMillis() + millis;
        List<IGalleryItem<String>> posts = posts();
        while (posts.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            posts = posts();
        }
        return posts;
    }

    @Test
    public void scheduledUploadBecomesAPost() throws Exception {
        // Consent is stored before scheduling. noUploadWithoutConsent leaves it out and expects no
        // post.
        new SharedPrefsAppPreferences(app).markCloudUploadAgreed();

        WorkScheduler.scheduleUpload(image.getAbsolutePath(), depth.getAbsolutePath(), "frame_1", "sku_1");

        List<IGalleryItem<String>> posts = waitForPosts(30000);
        // Exactly one post shows that the chain of workers produced a single post and not one per
        // worker.
        assertEquals(1, posts.size());
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), posts.get(0).getOwnerName());
        // Its id is the picture's base name, which a share of the picture names.
        assertEquals(posts.get(0).getImage(), post("upload").get("image").getAsString());
    }

    @Test
    public void framePhotoWithoutDepthIsPostedWithItsFrame() throws Exception {
        new SharedPrefsAppPreferences(app).markCloudUploadAgreed();

        // As a framed capture schedules it: no depth, the frame's name as the picture's source.
        WorkScheduler.scheduleUpload(image.getAbsolutePath(), null, null, "waterdrop");

        assertEquals(1, waitForPosts(30000).size());
        JsonObject post = post("upload");
        // With no depth, the last argument ("waterdrop") is what the server stores as image_path.
        // The depth field is a JSON null.
        assertEquals("waterdrop", post.get("image_path").getAsString());
        assertTrue(post.get("depth").isJsonNull());
    }

    @Test
    public void uploadThenShareInfoUpdate() throws Exception {
        new SharedPrefsAppPreferences(app).markCloudUploadAgreed();

        // "up7" becomes the post id that post("up7") later looks up.
        WorkerApiUtils.enqueueUploadImage("up7", image.getAbsolutePath(), depth.getAbsolutePath(), "label",
                "frame_1", "com.whatsapp", "preview");

        assertEquals(1, waitForPosts(30000).size());
        JsonObject post = post("up7");
        // The share information arrives after the post itself, so a second poll of up to 20 s
        // waits until share_channel is no longer null.
        long end = System.currentTimeMillis() + 20000;
        while (post.get("share_channel").isJsonNull() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            post = post("up7");
        }
        // The dots of the package name given to enqueueUploadImage come out as underscores in
        // share_channel. The feature and title arguments are stored as they are.
        assertEquals("com_whatsapp", post.get("share_channel").getAsString());
        assertEquals("preview", post.get("feature").getAsString());
        assertEquals("label", post.get("title").getAsString());
    }

    @Test
    public void noUploadWithoutConsent() throws Exception {
        // Both scheduling paths are tried without consent, and neither may lead to a post.
        WorkScheduler.scheduleUpload(image.getAbsolutePath(), depth.getAbsolutePath(), "frame_1", "sku_1");
        WorkerApiUtils.enqueueUploadImage("up8", image.getAbsolutePath(), depth.getAbsolutePath(), "label",
                "frame_1", null, null);

        // With nothing to find, waitForPosts uses its full 3 seconds, so an empty result means no
        // post appeared within that window.
        assertTrue(waitForPosts(3000).isEmpty());
    }

    private JsonObject post(String id) throws Exception {
        // The third argument is a JSON fragment built by concatenation. For id "up7" it reads
        // "post_id":"up7", so an id must not contain a double quote.
        return CommunityApi.call("post", FirebaseAuth.getInstance().getCurrentUser().getUid(), "\"post_id\":\"" + id + "\"");
    }
}
