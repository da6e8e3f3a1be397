package com.selbelor.lucidpix.data.repository.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.firebase.auth.FirebaseAuth;
import com.selbelor.lucidpix.data.repository.RepositoryFactory;
import com.selbelor.lucidpix.data.repository.auth.AuthRepository;
import com.selbelor.lucidpix.data.repository.gallery.firebase.GalleryRepository;
import com.selbelor.lucidpix.model.gallery.IGalleryItem;
import com.selbelor.lucidpix.ui.community.CommunityApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import io.reactivex.schedulers.Schedulers;
import stubserver.api.LucidApiServer;

/**
 * An upload through the factory's image API becomes a post of the gallery.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageShareRepositoryTest {

    private File jpeg;
    private File png;

    @Before
    public void setUp() throws Exception {
        CommunityApi.useApi(LucidApiServer.start());
        CommunityApi.signIn();
        jpeg = write(Color.RED, "image.jpg", Bitmap.CompressFormat.JPEG);
        png = write(Color.GRAY, "depth.png", Bitmap.CompressFormat.PNG);
    }

    @After
    public void tearDown() {
        LucidApiServer.stop();
        jpeg.delete();
        png.delete();
    }

    private static File write(int color, String name, Bitmap.CompressFormat format) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 100, out);
        }
        return file;
    }

    @Test
    public void uploadBecomesAPost() throws Exception {
        ImageShareApi api = RepositoryFactory.getInstance(RuntimeEnvironment.getApplication()).getImageShareApi();

        Boolean uploaded = api.uploadImage("up1", jpeg.getPath(), png.getPath(), "label", "frame")
                .subscribeOn(Schedulers.io()).blockingFirst();

        assertTrue(uploaded);
        List<IGalleryItem<String>> posts = new GalleryRepository(new AuthRepository()).getItems().blockingFirst();
        assertEquals(1, posts.size());
        IGalleryItem<String> post = posts.get(0);
        assertEquals("up1", post.getTitle());
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), post.getOwnerName());
        assertTrue(post.getImage(), post.getImage().endsWith("/files/up1.jpg"));
        HttpURLConnection connection = (HttpURLConnection) new URL(post.getImage()).openConnection();
        try (InputStream in = connection.getInputStream()) {
            assertEquals(200, connection.getResponseCode());
            assertTrue(in.read() >= 0);
        }
    }
}
