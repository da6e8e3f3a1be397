package com.selbelor.lucidpix.ui.post2Gallery.post.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.data.repository.DataRepository;
import com.selbelor.lucidpix.model.gallery.IGalleryItem;
import com.selbelor.lucidpix.ui.base.NoOpBaseView;
import com.selbelor.lucidpix.ui.community.CommunityApi;
import com.selbelor.lucidpix.ui.share2gallery.Share2GalleryActivityTest;
import com.selbelor.lucidpix.utils.rx.SchedulerProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import io.reactivex.disposables.CompositeDisposable;

/**
 * The post preview's presenter: the pair is made ready (watermark when asked), posted with the
 * caption, and shows in the feed's next page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PostPreviewPresenterTest {

    private File color;
    private File depth;

    @Before
    public void setUp() throws Exception {
        CommunityApi.start("{\"users\":[],\"posts\":[]}");
        CommunityApi.signIn();
        color = Share2GalleryActivityTest.write("post_pair.jpg", Color.rgb(30, 90, 200), Color.rgb(30, 90, 200));
        depth = Share2GalleryActivityTest.write("post_pair_depth.jpg", Color.DKGRAY, Color.WHITE);
    }

    @After
    public void tearDown() {
        CommunityApi.stop();
    }

    /** The view side as PostPreviewActivity plays it: the copies it is given are posted with its caption. */
    private static final class View extends NoOpBaseView implements PostPreviewContract.PostView {
        PostPreviewPresenter<View> presenter;
        String rgb;
        String depth;
        String caption;
        Boolean result;

        @Override public void onImageSaved(File file, int pathType) { }
        @Override public void setDepthImagePath(String depthImagePath) { depth = depthImagePath; }
        @Override public void setRgbImagePath(String rgbImagePath) { rgb = rgbImagePath; }
        @Override public void onEnableViews(boolean enabled) { }
        @Override public void onImageUpdated(String rgbImagePath, String depthImagePath) { }
        @Override public boolean isUploading() { return false; }
        @Override public boolean isWatermarkAllowed(boolean allowed) { return allowed; }
        @Override public void showLoading() { }
        @Override public void hideLoading() { }
        @Override public void onSubmitResult(boolean r) { result = r; }
        @Override public boolean isNavigationLocked() { return false; }
        @Override public void submitPostWithCaption() { presenter.submitPost(rgb, depth, caption, false); }
    }

    private IGalleryItem<?> post(Integer watermark, String caption) throws Exception {
        View view = new View();
        view.caption = caption;
        view.presenter = new PostPreviewPresenter<>(new CompositeDisposable(), SchedulerProvider.getInstance(), new DataRepository());
        view.presenter.attachView(view);
        view.presenter.processImages(color.getPath(), depth.getPath(), watermark, false);
        CommunityApi.await(() -> view.result != null);
        assertTrue(view.result);
        List<IGalleryItem<?>> items = Share2GalleryActivityTest.feedPages();
        assertEquals(1, items.size());
        assertEquals(caption, items.get(0).getSubtitle());
        return items.get(0);
    }

    /** The posted picture, as the feed serves it. */
    public static Bitmap fetch(IGalleryItem<?> item) throws Exception {
        try (InputStream in = new URL((String) item.getImage()).openStream()) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /** Whether some pixel of the picture is far from the colour (a watermark on a plain picture). */
    public static boolean differsFrom(Bitmap posted, int color) {
        for (int x = 0; x < posted.getWidth(); x += 2) {
            for (int y = 0; y < posted.getHeight(); y += 2) {
                int p = posted.getPixel(x, y);
                if (Math.abs(Color.red(p) - Color.red(color)) + Math.abs(Color.green(p) - Color.green(color))
                        + Math.abs(Color.blue(p) - Color.blue(color)) > 60) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void postWithoutWatermarkKeepsThePicture() throws Exception {
        Bitmap posted = fetch(post(null, "clear view"));
        assertFalse(differsFrom(posted, Color.rgb(30, 90, 200)));
    }

    @Test
    public void postWithWatermarkCarriesIt() throws Exception {
        Bitmap posted = fetch(post(R.drawable.lucidpix_watermark, "marked view"));
        assertTrue(differsFrom(posted, Color.rgb(30, 90, 200)));
    }
}
