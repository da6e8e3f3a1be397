/*
 * Drives the post submission form end to end under Robolectric with native graphics, against a
 * community backend given JSON with no users and no posts, and with an anonymous Firebase user.
 * The static write() helper draws and saves the JPEG fixtures, and feedPages() reads back what the
 * feed repositories list. One test submits a pair passed in the intent and follows the confirm and
 * result dialogs, saving screenshots along the way. The other test opens the form with no pair,
 * picks a saved pair in the gallery screen and hands the result back to the form.
 */
package com.selbelor.lucidpix.ui.share2gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.data.repository.auth.AuthRepository;
import com.selbelor.lucidpix.data.repository.gallery.FeedGalleryRepository;
import com.selbelor.lucidpix.data.repository.gallery.firebase.GalleryRepository;
import com.selbelor.lucidpix.data.repository.gallery.firebase.SocialRepository;
import com.selbelor.lucidpix.data.repository.gallery.local.LocalGallerySource;
import com.selbelor.lucidpix.model.gallery.IGalleryItem;
import com.selbelor.lucidpix.ui.base.widget.CustomEditText;
import com.selbelor.lucidpix.ui.community.CommunityApi;
import com.selbelor.lucidpix.ui.dialog.LPDialog;
import com.selbelor.lucidpix.ui.gallery.GalleryActivity;
import com.selbelor.lucidpix.ui.preview.PreviewScreen;
import com.selbelor.util.AppStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The older submit form: a pair with a title becomes a post that the feed's next page shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Share2GalleryActivityTest {

    @Before
    public void setUp() throws Exception {
        // Starting with empty users and posts lets the test expect exactly one feed item after its
        // own submission.
        CommunityApi.start("{\"users\":[],\"posts\":[]}");
        FirebaseAuth.getInstance().signInAnonymously();
        // Runs the main-thread callbacks queued by sign-in, so each test starts with a current
        // user.
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        CommunityApi.stop();
    }

    public static File write(String name, int color, int accent) throws Exception {
        // Builds a 400x300 fixture in three layers: the base colour, then the accent at alpha 0x80
        // over the whole image, then the full accent in the top-left 200x150 quarter.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // The mask keeps the accent's RGB and caps its alpha at 0x80. For example, an opaque
        // Color.YELLOW (0xFFFFFF00) becomes 0x80FFFF00, a half-strength tint blended over the
        // base.
        new Canvas(bitmap).drawColor(accent & 0x80FFFFFF);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 150; y++) {
                bitmap.setPixel(x, y, accent);
            }
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Saved as JPEG at quality 95, so the decoded pixels are close to the drawn ones but
            // not exactly equal.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    public static List<IGalleryItem<?>> feedPages() {
        AuthRepository auth = new AuthRepository();
        // A fresh repository over the local source and the Firebase-backed gallery and social
        // repositories, which share one AuthRepository.
        FeedGalleryRepository<Integer, String> feed = new FeedGalleryRepository<>(new LocalGallerySource(),
                new GalleryRepository(auth), new SocialRepository(auth));
        // The first feed emission is awaited before the paged list is read, so the paged list
        // reflects a completed feed load.
        feed.getFeedItems().blockingFirst();
        return feed.getPagedItems().blockingFirst();
    }

    @Test
    public void submittedPairBecomesAPostOfTheFeed() throws Exception {
        File color = write("s2g_pair.jpg", Color.rgb(30, 90, 200), Color.YELLOW);
        File depth = write("s2g_pair_depth.jpg", Color.DKGRAY, Color.WHITE);
        // Both paths arrive as extras, so the test only has to wait for the input block to show.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Share2GalleryActivity.class)
                .putExtra("key_image_color_path", color.getPath())
                .putExtra("key_image_depth_path", depth.getPath());
        Share2GalleryActivity activity = Robolectric.buildActivity(Share2GalleryActivity.class, intent).setup().get();
        CommunityApi.await(() -> activity.findViewById(R.id.block_input).getVisibility() == View.VISIBLE);

        ((CustomEditText) activity.findViewById(R.id.post_name)).setText("sunset over the bay");
        // Finishes title editing directly; submit is enabled only afterwards, hence the wait that
        // follows.
        activity.onTitleEditorDone();
        CommunityApi.await(() -> activity.findViewById(R.id.submit).isEnabled());
        // Screenshots go under target/screens, and each is taken once the state it records is on
        // screen.
        PreviewScreen.screenshot(activity.getWindow().getDecorView(), new File("target/screens/submit-Share2GalleryActivity.png"));
        activity.findViewById(R.id.submit).performClick();
        // Idling the looper shows the confirm dialog opened by the submit click.
        ShadowLooper.idleMainLooper();
        LPDialog confirm = (LPDialog) ShadowDialog.getLatestDialog();
        PreviewScreen.screenshot(confirm.getWindow().getDecorView(), new File("target/screens/submit-confirm-dialog.png"));
        confirm.findViewById(R.id.dialog_positive_button).performClick();
        // The upload completes asynchronously, so the test waits for a new LPDialog that is not
        // the confirm dialog: the result dialog.
        CommunityApi.await(() -> ShadowDialog.getLatestDialog() != confirm && ShadowDialog.getLatestDialog() instanceof LPDialog);
        ShadowLooper.idleMainLooper();
        PreviewScreen.screenshot(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new File("target/screens/submit-result-dialog.png"));

        List<IGalleryItem<?>> items = feedPages();
        assertEquals(1, items.size());
        // The post title is the colour file's name without its extension, and the typed text
        // becomes the subtitle.
        assertEquals("s2g_pair", items.get(0).getTitle());
        assertEquals("sunset over the bay", items.get(0).getSubtitle());
        // The dialog's title text doubles as the failure message, so a failed assertion shows
        // which dialog appeared.
        assertTrue(((LPDialog) ShadowDialog.getLatestDialog()).titleText,
                activity.getString(R.string.submit_succeed_title).equals(((LPDialog) ShadowDialog.getLatestDialog()).titleText));
    }

    @Test
    public void chooseFromMy3DPhotosFillsTheFormWithTheSavedPhotoPicked() throws Exception {
        // AppStorage needs a context before it can resolve the images directory.
        AppStorage.getInstance().context = RuntimeEnvironment.getApplication();
        File images = AppStorage.getInstance().getImagesDir();
        File color = write("20200103-100000-000.jpg", Color.rgb(30, 90, 200), Color.YELLOW);
        File depth = write("20200103-100000-000_depth.jpg", Color.DKGRAY, Color.WHITE);
        // Both renames must succeed so the pair sits in the images directory. The two names share
        // a base and differ only by the _depth suffix.
        assertTrue(color.renameTo(new File(images, color.getName())) && depth.renameTo(new File(images, depth.getName())));
        Share2GalleryActivity form = Robolectric.buildActivity(Share2GalleryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), Share2GalleryActivity.class)).setup().get();
        // Opened without paths, the form offers the alternative block.
        assertEquals(View.VISIBLE, form.findViewById(R.id.block_alternative).getVisibility());

        form.findViewById(R.id.fetch_3d_photo).performClick();
        // The pick request is captured rather than launched, and the gallery is built from that
        // same intent so it gets the same extras.
        ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, pick.intent).setup().get();
        RecyclerView photos = gallery.findViewById(R.id.gallery_recyclerview);
        CommunityApi.await(() -> photos.getAdapter() != null && photos.getAdapter().getItemCount() == 1);
        // A RecyclerView creates no view holders until it is laid out, so it is measured and laid
        // out at 1080x1700 before the first item is clicked.
        photos.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1700, View.MeasureSpec.EXACTLY));
        photos.layout(0, 0, 1080, 1700);
        photos.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Hands the gallery's result code and intent back to the form, as if the started activity
        // had returned them.
        shadowOf(form).receiveResult(pick.intent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());

        CommunityApi.await(() -> form.findViewById(R.id.block_input).getVisibility() == View.VISIBLE);
        // After the pick, the alternative block gives way to the input block.
        assertEquals(View.GONE, form.findViewById(R.id.block_alternative).getVisibility());
        // The picked pair fills both slots.
        CommunityApi.await(() -> form.findViewById(R.id.post_color_image).findViewById(R.id.item_local_photo).getVisibility() == View.VISIBLE
                && form.findViewById(R.id.post_depth_image).findViewById(R.id.item_local_photo).getVisibility() == View.VISIBLE);
    }
}
