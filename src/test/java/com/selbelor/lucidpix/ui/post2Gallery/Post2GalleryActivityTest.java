/*
 * Exercises the gallery submit flow: a colour and depth pair is handed to Post2GalleryActivity,
 * the PostPreviewActivity it starts is built, and the switch, caption and post button are driven.
 * Each post is then looked up through the fake community API. The step helper advances the main
 * looper's clock in 16 ms ticks until a condition holds, which the preview's frame loop needs. The
 * posted picture is fetched and scanned for pixels far from the plain blue to tell whether a
 * watermark was drawn, which depends on the public switch and the premium extra.
 */
package com.selbelor.lucidpix.ui.post2Gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.widget.Switch;

import com.google.firebase.auth.FirebaseAuth;
import com.nguyenhoanglam.imagepicker.model.Image;
import com.selbelor.lucidpix.R;
import com.google.gson.JsonObject;
import com.selbelor.lucidpix.ui.base.imagepicker.extesion.model.ImageEx;
import com.selbelor.lucidpix.ui.base.widget.CustomEditText;
import com.selbelor.lucidpix.ui.community.CommunityApi;
import com.selbelor.lucidpix.ui.post2Gallery.post.preview.PostPreviewActivity;
import com.selbelor.lucidpix.ui.preview.PreviewScreen;
import com.selbelor.lucidpix.ui.share2gallery.Share2GalleryActivityTest;
import com.selbelor.util.AppStorage;
import com.selbelor.util.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The newer submit flow: a pair picked in Post2GalleryActivity opens PostPreviewActivity, whose
 * caption and public switch lead to a post, listed in the feed when public.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Post2GalleryActivityTest {

    /**
     * The colour picture is plain blue, so any pixel far from it is taken as a watermark.
     */
    private static final int BLUE = Color.rgb(30, 90, 200);

    @Before
    public void setUp() throws Exception {
        // The viewer's frame loop re-posts itself each vsync: frames come only as the clock moves.
        PreviewScreen.start();
        // The fake API starts with no users and no posts, so each test's post is the only one it
        // stores.
        CommunityApi.start("{\"users\":[],\"posts\":[]}");
        FirebaseAuth.getInstance().signInAnonymously();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // One empty step advances the clock 16 ms, letting the sign-in callbacks run.
        step(() -> true);
    }

    @After
    public void tearDown() {
        CommunityApi.stop();
    }

    /**
     * Polls for up to 20 seconds, advancing the main looper 16 ms per round and sleeping 10 ms so
     * background work can progress; one more 16 ms tick after success lets the follow-up frame
     * run.
     */
    private static void step(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /** Picks the pair in the gallery screen and opens the preview it starts. */
    private static PostPreviewActivity open(boolean premium) throws Exception {
        // The colour file is blue in both colours; the depth file mixes dark grey and white.
        File color = Share2GalleryActivityTest.write("p2g_pair.jpg", BLUE, BLUE);
        File depth = Share2GalleryActivityTest.write("p2g_pair_depth.jpg", Color.DKGRAY, Color.WHITE);
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), Post2GalleryActivity.class)
                .putExtra("extra_is_premium_user", premium);
        // Only create() is called; the gallery screen is used just to start the preview intent,
        // not shown.
        Post2GalleryActivity gallery = Robolectric.buildActivity(Post2GalleryActivity.class, launch).create().get();
        // One picked pair with id 1, whose colour and depth paths are the two files written above.
        List<Image> picked = Collections.singletonList(new ImageEx(1L, "p2g_pair", color.getPath(), depth.getPath(), 0L));
        gallery.onImagesPicked(picked);
        Intent preview = shadowOf(gallery).getNextStartedActivity();
        assertEquals(PostPreviewActivity.class.getName(), preview.getComponent().getClassName());
        PostPreviewActivity activity = Robolectric.buildActivity(PostPreviewActivity.class, preview).setup().get();
        // The preview's views appear only after the activity loads, so this waits for the post
        // button.
        step(() -> activity.findViewById(R.id.post_btn) != null);
        return activity;
    }

    /** Posts with the switch and caption; returns the post as the API keeps it (enabled only when public). */
    private static JsonObject post(PostPreviewActivity activity, boolean isPublic, String caption) throws Exception {
        ((Switch) activity.findViewById(R.id.switch_public)).setChecked(isPublic);
        ((CustomEditText) activity.findViewById(R.id.caption_input)).setText(caption);
        ((CustomEditText) activity.findViewById(R.id.caption_input)).onEditorAction(
                android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        // The button turns on only once the pair has loaded and the caption is set.
        step(() -> activity.findViewById(R.id.post_btn).isEnabled());
        activity.findViewById(R.id.post_btn).performClick();
        // Posting finishes the activity, which marks the end of the upload.
        step(activity::isFinishing);
        // The upload id is the base name of the posted colour copy: the newest temp file (named by
        // time) with a depth file beside it.
        String[] posted = AppStorage.getInstance().getTempDir().list((dir, name) ->
                new File(dir, name.replace(".jpg", "_depth.jpg")).exists());
        // Names sort by time, so after sorting the last entry is the newest colour copy.
        Arrays.sort(posted);
        // Looks up the stored post by the user's id and the upload id.
        JsonObject stored = CommunityApi.call("post", FirebaseAuth.getInstance().getCurrentUser().getUid(),
                "\"post_id\":\"" + FileUtils.getBaseName(posted[posted.length - 1]) + "\"");
        assertEquals(caption, stored.get("title").getAsString());
        assertEquals(isPublic, stored.get("enable").getAsBoolean());
        // Only public posts are checked in the feed, where the caption shows as the first page's
        // subtitle.
        if (isPublic) {
            assertEquals(caption, Share2GalleryActivityTest.feedPages().get(0).getSubtitle());
        }
        return stored;
    }

    /** The posted picture, as the API serves it. */
    private static Bitmap fetch(JsonObject post) throws Exception {
        try (InputStream in = new URL(post.get("image").getAsString()).openStream()) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /** Whether some pixel of the picture is far from the colour (a watermark on a plain picture). */
    private static boolean differsFrom(Bitmap posted, int color) {
        // Samples every second pixel in each direction, a quarter of the picture, enough to catch
        // a watermark of any real size.
        for (int x = 0; x < posted.getWidth(); x += 2) {
            for (int y = 0; y < posted.getHeight(); y += 2) {
                int p = posted.getPixel(x, y);
                // The summed per-channel distance must exceed 60: a pixel at (30, 90, 140) differs
                // from blue by 0 + 0 + 60 and does not count.
                if (Math.abs(Color.red(p) - Color.red(color)) + Math.abs(Color.green(p) - Color.green(color))
                        + Math.abs(Color.blue(p) - Color.blue(color)) > 60) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean marked(JsonObject post) throws Exception {
        return differsFrom(fetch(post), BLUE);
    }

    @Test
    public void publicPostWithCaptionShowsInTheFeedWithoutWatermark() throws Exception {
        PostPreviewActivity activity = open(false);
        // The scene holds the bottom views disabled while it loads the pair.
        step(() -> activity.findViewById(R.id.switch_public).isEnabled());
        PreviewScreen.screenshot(activity.getWindow().getDecorView(), new File("target/screens/submit-PostPreviewActivity.png"));
        // A public post from a free user has no watermark.
        assertFalse(marked(post(activity, true, "harbour at dusk")));
    }

    @Test
    public void privatePostCarriesTheWatermarkForAFreeUser() throws Exception {
        // A private post from a free user is watermarked.
        assertTrue(marked(post(open(false), false, "kept to myself")));
    }

    @Test
    public void privatePostKeepsNoWatermarkWhenTheUserMayRemoveIt() throws Exception {
        // With the premium extra set, a private post has no watermark.
        assertFalse(marked(post(open(true), false, "premium and private")));
    }
}
