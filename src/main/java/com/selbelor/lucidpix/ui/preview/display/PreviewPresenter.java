package com.selbelor.lucidpix.ui.preview.display;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.Pair;

import com.selbelor.lucidpix.facedetection.detector.FaceDetector;
import com.selbelor.lucidpix.facedetection.model.FaceContour;
import com.selbelor.lucidpix.ui.base.scene.MeshGenPresenter;
import com.selbelor.lucidpix.utils.BitmapUtils;
import com.selbelor.lucidpix.utils.rx.SchedulerProvider;
import com.selbelor.meshgeneratorlib.DepthmapProcessor;
import com.selbelor.util.AppStorage;
import com.selbelor.util.FileUtils;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * The preview scene's presenter: builds the 3D photo (MeshGenPresenter), renders the viewer into
 * the file the view set, and pushes the depth about the face's nose for the face distortion level.
 */
public final class PreviewPresenter<V extends PreviewContract.View> extends MeshGenPresenter<V>
        implements PreviewContract.Presenter<V> {

    private FaceDetector faceDetector;

    public PreviewPresenter(CompositeDisposable disposables, SchedulerProvider helper,
                            FaceDetector faceDetector) {
        super(disposables, helper);
        this.faceDetector = faceDetector;
    }

    /**
     * The fragment sizes its viewer itself (resizeViewer); mesh sizing reads the screen width.
     */
    @Override
    public final <T> void updateSize(T displaySize, T availableSize) {
        Timber.d("updateSize: %s, %s", displaySize, availableSize);
    }

    /**
     * The view has just set the output file on the viewer, which starts the recording: run the
     * frame loop so frames reach it.
     */
    @Override
    public final void renderImage() {
        if (!isViewAttached2()) {
            return;
        }
        view.releaseRender();
    }

    /**
     * Ends the work in flight (mesh, face step, elapsed progress) and hides the progress.
     */
    @Override
    public final void onPreviewStopped() {
        if (!isViewAttached2()) {
            return;
        }
        stopProgress();
    }

    /**
     * Level 0 leaves the depth as it is; each level adds 1% zoom about the nose, so the default
     * level 40 gives 1.4.
     */
    @Override
    public final float getFaceRatio(int level) {
        return 1f + level / 100f;
    }

    /**
     * Loads the pair, finds the face and distorts the depth about the nose by ratio, then hands the
     * colour copy and the new depth file to the view, which renders them. Without a face the depth
     * is kept. render only says whether the view renders at once (first load) or after a level
     * change; the view decides that itself.
     */
    @Override
    public final void processFaceImages(String revisedPath, String depthPath, float ratio, boolean render) {
        if (!isViewAttached2()) {
            return;
        }
        Timber.d("processFaceImages: %s, %s, %f, %b", revisedPath, depthPath, ratio, render);
        view.showProgress();
        Disposable disposable = Observable.zip(
                BitmapUtils.loadBitmapRx(view.getContext(), revisedPath),
                BitmapUtils.loadBitmapRx(view.getContext(), depthPath),
                attachProgressElapsed(),
                (rgb, depth, ready) -> new Pair<>(rgb, depth))
                .flatMap(images -> faceDetector.getContour(images.first)
                        .map(contour -> distortFace(images.first, images.second, contour, ratio)))
                .subscribeOn(helper.computation())
                .observeOn(helper.ui())
                .subscribe(this::onFaceImagesDone, this::onFaceImagesError);
        disposables.add(disposable);
    }

    private static Pair<File, File> distortFace(Bitmap rgb, Bitmap depth, FaceContour contour,
                                                float ratio) {
        // The nose points are fractions of the image size; their mean is the vanishing point in
        // depth pixels.
        List<PointF> vanishPoints = new ArrayList<>();
        if (contour.nose != null && !contour.nose.isEmpty()) {
            float x = 0;
            float y = 0;
            for (PointF p : contour.nose) {
                x += p.x;
                y += p.y;
            }
            int n = contour.nose.size();
            vanishPoints.add(new PointF(x / n * depth.getWidth(), y / n * depth.getHeight()));
        }
        DepthmapProcessor processor = new DepthmapProcessor();
        Bitmap distorted = processor.distortDepth(depth, vanishPoints, ratio);
        processor.release();

        File rgbOut = AppStorage.getInstance().newTempImageFile();
        File depthOut = FileUtils.getSiblingDepthFile(rgbOut);
        BitmapUtils.saveBitmap(rgb, rgbOut);
        BitmapUtils.saveBitmap(distorted, depthOut);
        return new Pair<>(rgbOut, depthOut);
    }

    private void onFaceImagesDone(Pair<File, File> files) throws Exception {
        if (!isViewAttached2()) {
            return;
        }
        view.onFaceProcessed(files.first, files.second);
    }

    private void onFaceImagesError(Throwable e) throws Exception {
        Timber.e(e, "processFaceImages");
        if (!isViewAttached2()) {
            return;
        }
        view.hideProgress();
        view.setLoading(false);
    }

    /**
     * Once an asset is shown, the scene kept across an edit is applied again and the watermark
     * follows the new state.
     */
    @Override
    protected final void completeElapsedProgress() {
        if (!isViewAttached2()) {
            return;
        }
        view.applyPendingModel();
        view.showWatermark();
    }

    /**
     * Only an exported depth map (unshifted input) replaces the photo's depth.
     */
    @Override
    protected final void onDepthSaved(File resultDepthFile) {
        if (resultDepthFile != null && isViewAttached2()) {
            view.onDepthMapUpdated(resultDepthFile);
        }
    }

    @Override
    public final void onDestroy() {
        if (faceDetector != null) {
            faceDetector.close();
            faceDetector = null;
        }
        detachView();
    }
}
