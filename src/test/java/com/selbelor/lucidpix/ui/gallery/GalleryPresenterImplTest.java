/*
 * Unit tests of GalleryPresenterImpl's delete path, using a real PhotoRepositoryImpl over a
 * temporary folder. setUp builds the presenter with io and ui schedulers that both run on the test
 * thread, so deletePhotos has finished when it returns. It then attaches a RecordingView that
 * keeps each delete result and counts progress shows against hides. writeJpeg, also used by
 * GalleryActivityTest, writes a small solid-colour JPEG with a given modification time.
 */
package com.selbelor.lucidpix.ui.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.selbelor.lucidpix.data.repository.photo.PhotoRepositoryImpl;
import com.selbelor.lucidpix.model.photo.BasicPhoto;
import com.selbelor.lucidpix.model.photo.IPhoto;
import com.selbelor.lucidpix.ui.base.NoOpBaseView;
import com.selbelor.lucidpix.utils.rx.SchedulerProvider;

import io.reactivex.Scheduler;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GalleryPresenterImplTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File dir;
    private RecordingView view;
    private GalleryPresenterImpl<GalleryContract.GalleryView> presenter;

    @Before
    public void setUp() throws Exception {
        dir = folder.newFolder("LucidPix_Images");
        view = new RecordingView();
        // Both schedulers are trampoline, so the whole chain runs synchronously and the asserts
        // can follow deletePhotos directly.
        SchedulerProvider sameThread = new SchedulerProvider() {
            @Override
            public Scheduler io() {
                return Schedulers.trampoline();
            }

            @Override
            public Scheduler ui() {
                return Schedulers.trampoline();
            }
        };
        presenter = new GalleryPresenterImpl<>(new CompositeDisposable(), sameThread, new PhotoRepositoryImpl(dir));
        presenter.attachView(view);
    }

    /**
     * Writes a 64x48 JPEG at quality 90 and sets its modification time; the gallery tests rely on
     * that time to order photos, so the call must succeed.
     */
    static File writeJpeg(File file, int color, long modified) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        assertTrue(file.setLastModified(modified));
        return file;
    }

    @Test
    public void deleteRemovesTheFilesAndReportsSuccess() throws Exception {
        File rgb1 = writeJpeg(new File(dir, "a.jpg"), Color.RED, 1_000_000L);
        File depth1 = writeJpeg(new File(dir, "a_depth.jpg"), Color.GRAY, 1_000_000L);
        File rgb2 = writeJpeg(new File(dir, "b.jpg"), Color.BLUE, 2_000_000L);
        File depth2 = writeJpeg(new File(dir, "b_depth.jpg"), Color.GRAY, 2_000_000L);
        // The photos point at files written just above, each with its paired depth file.
        List<IPhoto> photos = new ArrayList<>(Arrays.asList(
                new BasicPhoto(rgb1.getAbsolutePath(), depth1.getAbsolutePath(), 1L),
                new BasicPhoto(rgb2.getAbsolutePath(), depth2.getAbsolutePath(), 2L)));

        presenter.deletePhotos(photos);

        assertFalse(rgb1.exists());
        assertFalse(depth1.exists());
        assertFalse(rgb2.exists());
        assertFalse(depth2.exists());
        // The view gets a single result for the whole batch, not one per photo.
        assertEquals(Arrays.asList(Boolean.TRUE), view.deleteResults);
        // A count of 0 means every showProgress was matched by a hideProgress.
        assertEquals(0, view.progress);
    }

    @Test
    public void deleteOfAPhotoWhoseFilesAreGoneReportsFailure() throws Exception {
        File rgb = writeJpeg(new File(dir, "a.jpg"), Color.RED, 1_000_000L);
        File depth = writeJpeg(new File(dir, "a_depth.jpg"), Color.GRAY, 1_000_000L);
        List<IPhoto> photos = new ArrayList<>(Arrays.asList(
                new BasicPhoto(new File(dir, "gone.jpg").getAbsolutePath(), new File(dir, "gone_depth.jpg").getAbsolutePath(), 2L),
                new BasicPhoto(rgb.getAbsolutePath(), depth.getAbsolutePath(), 1L)));

        presenter.deletePhotos(photos);

        // Every photo is still deleted; the one that could not be reports the failure.
        assertFalse(rgb.exists());
        assertFalse(depth.exists());
        // One failing photo turns the single batch result into false.
        assertEquals(Arrays.asList(Boolean.FALSE), view.deleteResults);
    }

    /**
     * Records only what the delete tests check; showPhotos and showEmptyState are left empty.
     */
    static final class RecordingView extends NoOpBaseView implements GalleryContract.GalleryView {
        final List<Boolean> deleteResults = new ArrayList<>();
        /**
         * Goes up on showProgress and down on hideProgress, so it is negative when a hide comes
         * without a show.
         */
        int progress;

        @Override
        public void showDeleteResult(boolean isDeleted) {
            deleteResults.add(isDeleted);
        }

        @Override
        public void showPhotos(List<IPhoto> photos) {
        }

        @Override
        public void showEmptyState() {
        }

        @Override
        public void showProgress() {
            progress++;
        }

        @Override
        public void hideProgress() {
            progress--;
        }
    }
}
