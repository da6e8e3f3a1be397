/*
 * Hosts the preview renderer for one photo and implements the preview view contract. It reads the
 * photo, watermark, progress and face options from its arguments and creates a PreviewPresenter.
 * On loadScene it either asks the presenter to process face images or loads the photo directly.
 * Face, depth and edit results replace editedPhoto, which getDisplayPhoto prefers over the
 * original photo, and they are reported to the host activity through ChildListener, which onAttach
 * requires. A save points the viewer at a new video file; each progress callback then nudges the
 * viewer size, reports that file to the activity and renders again.
 */
package com.selbelor.lucidpix.ui.preview.display;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import timber.log.Timber;

import com.bumptech.glide.Glide;
import com.selbelor.recorder.Renderer2;
import com.selbelor.render.filter.Filter;
import com.selbelor.render.filter.LucidFilter;
import com.selbelor.uniform.Uniform;
import com.selbelor.util.AppStorage;
import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.facedetection.detector.MlKitFaceDetector;
import com.selbelor.lucidpix.model.photo.BasicPhoto;
import com.selbelor.lucidpix.model.photo.IPhoto;
import com.selbelor.lucidpix.ui.base.scene.SceneContract;
import com.selbelor.lucidpix.ui.base.scene.SceneFragment;
import com.selbelor.lucidpix.utils.BitmapUtils;
import com.selbelor.lucidpix.utils.rx.SchedulerProvider;

import java.io.File;
import java.util.List;

public final class SceneImplFragment extends SceneFragment implements PreviewContract.View {
    /**
     * Face states read by getProgressFraction. IDLE holds until a distortion level changes,
     * TRANSITION holds while the new level is processed, and COMPLETED is set once onFaceProcessed
     * arrives during a transition.
     */
    public final static int FACE_STATE_IDLE = 1;
    public final static int FACE_STATE_TRANSITION = 2;
    public final static int FACE_STATE_COMPLETED = 3;

    private static final String ARG_PHOTO = "iphoto";
    private static final String ARG_NO_WATERMARK = "no_watermark";
    private static final String ARG_INIT_PROGRESS_FACTOR = "init_progress_factor";
    private static final String ARG_3D_FACE = "is_3d_face";

    /**
     * All four values go into the arguments bundle, so onCreate can read them back when the
     * fragment is recreated.
     */
    public static SceneImplFragment newInstance(IPhoto photo, boolean noWatermark, float initProgressFactor,
                                                boolean is3dFace) {
        SceneImplFragment fragment = new SceneImplFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(ARG_PHOTO, photo);
        bundle.putBoolean(ARG_NO_WATERMARK, noWatermark);
        bundle.putFloat(ARG_INIT_PROGRESS_FACTOR, initProgressFactor);
        bundle.putBoolean(ARG_3D_FACE, is3dFace);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Forwards to the host activity; the call is ignored when the fragment is inactive or after
     * onDetach has cleared the listener.
     */
    @Override
    public final void setLoading(final boolean l) {
        if (!isActive()) {
            return;
        }

        if (childListener != null) {
            childListener.setLoading(l);
        }
    }

    /**
     * The incoming value is handed to the viewer as its quality setting, so viewer must already
     * exist.
     */
    @Override
    public final void setSecondaryProgress(final Integer secondaryProgress) {
        viewer.setQuality(secondaryProgress);
    }

    /**
     * Ignores the requested value and always hides the editor icons on this screen.
     */
    @Override
    public final void setEditorIconsVisible(boolean visible) {
        super.setEditorIconsVisible(false);
    }

    /**
     * Showing progress tells the activity setLoading(false); hideProgress sends true.
     */
    @Override
    public final void showProgress() {
        if (!isActive()) {
            return;
        }

        super.showProgress();
        setLoading(false);
    }

    /**
     * The holder's existing layout params are changed in place right away but applied only on the
     * UI thread. If no activity is attached, the change stays unapplied.
     */
    public final void resizeViewer(final int width, final int height) {
        if (!isActive()) {
            return;
        }
        final ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) mViewerHolderLayout.getLayoutParams();
        params.width = width;
        params.height = height;

        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(() -> applyLayoutParams(params));
    }

    /**
     * Guards against the holder being null by the time the posted task runs.
     */
    private void applyLayoutParams(ConstraintLayout.LayoutParams params) {
        if (mViewerHolderLayout != null) {
            mViewerHolderLayout.setLayoutParams(params);
        }
    }

    /**
     * For a 3D face photo, the first hideProgress after creation closes the face editor.
     * pending3dRender is then cleared, so later calls skip that step.
     */
    @Override
    public final void hideProgress() {
        if (!isActive()) {
            return;
        }

        if (is3dFace && pending3dRender) {
            pending3dRender = false;
            hideFaceEditor();
        }

        super.hideProgress();
        setLoading(true);
    }

    /**
     * The visibility of this view is what saveImage uses to decide whether the watermark goes into
     * the output.
     */
    @Override
    public final boolean isWatermarkVisible() {
        if (!isActive()) {
            return false;
        }
        return mWatermark.getVisibility() == View.VISIBLE;
    }

    @Override
    public final boolean isMonitorProgress() {
        return true;
    }

    /**
     * Set in onAttach and cleared in onDetach.
     */
    private ChildListener childListener;

    /**
     * Output file of the latest saveImage, passed to the activity in every progress callback; it
     * stays null until a save starts.
     */
    private File renderedFile;
    /**
     * Flips on each progress callback, so the viewer alternately grows and shrinks by one pixel.
     */
    private boolean toggleFlag = false;
    private boolean noWatermark;
    /**
     * The scene captured in onImageEdited before a reload; applyPendingModel restores it once and
     * then clears it.
     */
    private Filter renderModel;
    private boolean pending3dRender;
    private boolean is3dFace;
    private int faceState = FACE_STATE_IDLE;
    private Renderer2.IntCallback progressListener;
    private IPhoto photo;
    /**
     * The latest processed or edited version; once set, getDisplayPhoto renders it instead of
     * photo.
     */
    private IPhoto editedPhoto;
    private float initProgressFactor;
    /**
     * Passed to the presenter in createPresenter and cleared in onDestroy, which disposes
     * everything added to it.
     */
    private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    /**
     * Needs both the revised RGB path and the depth path of photo. If either is empty or there is
     * no presenter, nothing happens. Otherwise the presenter converts the level to a ratio, and
     * rendImmediate is passed along unchanged.
     */
    private void processFace(int level, boolean rendImmediate) {
        Timber.d("processFace %d", level);
        if (TextUtils.isEmpty(photo.getRevisedRgbPath())
                || TextUtils.isEmpty(photo.getDepthPath())) {
            return;
        }
        if (presenter == null) {
            return;
        }
        float ratio = ((PreviewContract.Presenter) presenter).getFaceRatio(level);
        ((PreviewContract.Presenter) presenter).processFaceImages(photo.getRevisedRgbPath(), photo.getDepthPath(),
                ratio, rendImmediate);
    }

    /**
     * editedPhoto takes precedence as soon as any edit, depth or face result exists.
     */
    private IPhoto getDisplayPhoto() {
        if (editedPhoto != null) {
            return editedPhoto;
        }
        return photo;
    }

    /**
     * The host context must implement ChildListener; otherwise attaching fails with a
     * RuntimeException.
     */
    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ChildListener) {
            childListener = (ChildListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnChildFragmentToActivityInteractionListener");
        }
    }

    @Override
    public final void onDestroy() {
        disposables.clear();
        super.onDestroy();
    }

    @Override
    public final void onDetach() {
        childListener = null;
        super.onDetach();
    }

    /**
     * Registers the progress callback again, since releaseViewer clears it; progressListener is
     * null until initViewer runs.
     */
    @Override
    public final void onResume() {
        super.onResume();
        if (viewer != null) {
            viewer.setIntCallback(progressListener);
        }
    }

    /**
     * Without arguments, all flags keep their defaults and photo stays unset.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.getParcelable(ARG_PHOTO) != null) {
                photo = (IPhoto) bundle.getParcelable(ARG_PHOTO);
            }
            noWatermark = bundle.getBoolean(ARG_NO_WATERMARK, false);
            initProgressFactor = bundle.getFloat(ARG_INIT_PROGRESS_FACTOR, 0f);
            is3dFace = bundle.getBoolean(ARG_3D_FACE, false);
            // A 3D face photo starts with the face editor enabled and a first render pending,
            // which hideProgress consumes.
            pending3dRender = is3dFace;
            faceEditorEnabled = is3dFace;
        }
    }

    /**
     * The presenter shares this fragment's disposables and is attached to this view before it is
     * returned.
     */
    @Override
    public final SceneContract.ScenePresenter createPresenter() {
        PreviewPresenter previewPresenter = new PreviewPresenter<>(disposables,
                SchedulerProvider.getInstance(), new MlKitFaceDetector());
        previewPresenter.attachView(this);
        return previewPresenter;
    }

    /**
     * Maps faceState to a pair. IDLE gives (true, initProgressFactor), for example (true, 0.3) for
     * a factor of 0.3. TRANSITION gives (false, 0.5) and COMPLETED gives (true, 0.5). Returns null
     * when detached.
     */
    @Override
    public final Pair<Boolean, Float> getProgressFraction() {
        if (childListener == null) {
            return null;
        }
        switch (faceState) {
            case FACE_STATE_IDLE:
                return new Pair<>(true, initProgressFactor);
            case FACE_STATE_TRANSITION:
                return new Pair<>(false, 0.5f);
            case FACE_STATE_COMPLETED:
                return new Pair<>(true, 0.5f);
            default:
                return new Pair<>(true, initProgressFactor);
        }
    }

    @Override
    public final int getLoadingType() {
        return 2;
    }

    /**
     * Releases the viewer only when the activity reports that face processing is active and the
     * viewer is ready; in every other case it is left untouched.
     */
    @Override
    public final void releaseRender() {
        if (!isActive()) {
            return;
        }

        if (childListener != null && !childListener.isFaceProcessingActive()) {
            return;
        }

        if (viewer != null && viewer.isReady()) {
            viewer.release();
        }
    }

    @Override
    public final void setRenderEffects(List<? extends Uniform<?>> effects) {
        if (viewer != null) {
            viewer.setFilters(effects);
        }
    }

    /**
     * The activity decides the actual play state from the requested one, so childListener must be
     * attached here.
     */
    @Override
    public final void setAnimationPlaying(boolean play) {
        super.setAnimationPlaying(childListener.resolveWatermarkState(play));
    }

    /**
     * The progress value is handed to the viewer as its mode.
     */
    @Override
    public final void setProgressValue(Integer progress) {
        viewer.setMode(progress);
    }

    /**
     * The callback is built once the base viewer exists, but it is registered only in onResume.
     */
    @Override
    public final void initViewer() {
        super.initViewer();
        progressListener = new Renderer2.IntCallback() {
            @Override
            public void onValue(int value) {
                if (!isActive()) {
                    return;
                }
                if (viewer == null) {
                    return;
                }
                // Nudge the viewer size by one pixel, alternating direction each time
                int width = viewer.getSurfaceView().getWidth();
                if (toggleFlag) {
                    width++;
                } else {
                    width--;
                }
                int height = viewer.getSurfaceView().getHeight();
                if (toggleFlag) {
                    height++;
                } else {
                    height--;
                }
                // With the flag starting false, the first callback shrinks a 1080x1920 surface to
                // 1079x1919. The next callback grows it back to 1080x1920, provided the first
                // resize was applied.
                toggleFlag = !toggleFlag;
                resizeViewer(width, height);
                // Reports renderedFile, which is null if no save has started, along with the
                // renderer's value; then the viewer renders again.
                childListener.onRenderFinished(renderedFile, value);
                if (viewer != null) {
                    viewer.render();
                }
            }
        };
    }

    /**
     * Unregisters the progress callback before the base class releases the viewer.
     */
    @Override
    public final void releaseViewer() {
        if (viewer != null) {
            viewer.setIntCallback(null);
        }
        super.releaseViewer();
    }

    /**
     * The presenter is told first; the viewer captures only if it is ready.
     */
    @Override
    public final void onStopPreview() {
        if (!isActive()) {
            return;
        }
        if (presenter != null) {
            ((PreviewContract.Presenter) presenter).onPreviewStopped();
        }
        if (viewer != null && viewer.isReady()) {
            viewer.capture();
        }
    }

    /**
     * After pausing, the viewer still gets a play request routed through the activity and one more
     * render.
     */
    @Override
    public final void pauseRender() {
        if (viewer != null) {
            viewer.pause();
            setAnimationPlaying(true);
            viewer.render();
        }
    }

    @Override
    public final void showWatermark() {
        if (!isActive()) {
            return;
        }
        // The warning group takes priority: while it is visible, the watermark stays hidden.
        if (mWarningGroup.getVisibility() == View.VISIBLE) {
            mWatermark.setVisibility(View.INVISIBLE);
            return;
        }
        // The watermark shows only for an unflagged photo when the no-watermark option is off.
        // Glide loads the drawable the first time; every other case hides the watermark.
        if (!photo.isFlagged() && !noWatermark) {
            mWatermark.setVisibility(View.VISIBLE);
            if (mWatermark.getDrawable() == null) {
                Glide.with(this)
                        .load(Integer.valueOf(R.drawable.lucidpix_watermark))
                        .into(mWatermark);
            }
            return;
        }
        Timber.d("onApplyWaterMark mIsSaved: %b, mNoWaterMark: %b",
                photo.isFlagged(), noWatermark);
        mWatermark.setVisibility(View.INVISIBLE);
    }

    @Override
    public final void hideWatermark() {
        if (!isActive()) {
            return;
        }
        mWatermark.setVisibility(View.INVISIBLE);
    }

    /**
     * Only flips noWatermark; a watermark that is already visible stays until showWatermark or
     * hideWatermark runs again.
     */
    @Override
    public final void onWatermarkPurchased() {
        Timber.d("setWatermarkPurchased: %b", Boolean.TRUE);
        noWatermark = true;
    }

    /**
     * When the watermark is visible, its view is drawn to a bitmap and handed to the viewer so the
     * overlay becomes part of the output. A new video file becomes both the viewer's target and
     * renderedFile. presenter and viewer must be non-null here.
     */
    @Override
    public final void saveImage() {
        if (!isActive()) {
            return;
        }

        Context context = getContext();
        if (context == null) {
            return;
        }
        if (isWatermarkVisible()) {
            viewer.setImage(BitmapUtils.createBitmapFromView(mWatermark));
        }

        renderedFile = AppStorage.getInstance().newVideoFile();
        viewer.setFile(renderedFile);
        // The camera movement is filmed; the deferred stop ends the recording when it has come full circle.
        viewer.setMode(0);
        viewer.stop();

        ((PreviewContract.Presenter) presenter).renderImage();
    }

    /**
     * Loads whichever photo getDisplayPhoto picks, so edits and face results take effect on
     * reload.
     */
    private void doRender3dPhoto() {
        Timber.d("doRender process3dPhoto");
        ((PreviewContract.Presenter) presenter).loadPhoto(getDisplayPhoto());
    }

    /**
     * The edit replaces both photo and editedPhoto, so later face processing starts from the
     * edited paths. The current scene is saved before the reload so applyPendingModel can restore
     * it.
     */
    @Override
    public final void onImageEdited(IPhoto iPhoto) {
        Timber.d("onImageEdited: %s", iPhoto.toString());
        editedPhoto = iPhoto;
        photo = editedPhoto;
        renderModel = getRenderModel();
        doRender3dPhoto();
    }

    /**
     * Keeps the current RGB path, taken from the edited photo if there is one, and pairs it with
     * the new depth file and that file's modification time. The activity is notified, but nothing
     * is re-rendered.
     */
    @Override
    public final void onDepthMapUpdated(File file) {
        Timber.d("onUpdateDepthMap: %s", file.getAbsolutePath());
        if (editedPhoto != null) {
            editedPhoto = new BasicPhoto(
                    editedPhoto.getRevisedRgbPath(), file.getAbsolutePath(), file.lastModified(), false);
        } else {
            editedPhoto = new BasicPhoto(
                    photo.getRevisedRgbPath(), file.getAbsolutePath(), file.lastModified(), false);
        }
        if (childListener != null) {
            childListener.onPhotoUpdated(editedPhoto);
        }
    }

    /**
     * The processed RGB and depth files become editedPhoto, and the activity is notified before
     * the reload.
     */
    @Override
    public final void onFaceProcessed(File rgbOut, File depthOut) {
        Timber.d("onFaceProcessed: %s, %s", rgbOut.getAbsolutePath(), depthOut.getAbsolutePath());
        editedPhoto = new BasicPhoto(rgbOut.getAbsolutePath(), depthOut.getAbsolutePath(),
                rgbOut.lastModified(), false);
        if (childListener != null) {
            childListener.onPhotoUpdated(editedPhoto);
        }
        // Only a transition completes; the initial face load leaves faceState at IDLE.
        if (faceState == FACE_STATE_TRANSITION) {
            faceState = FACE_STATE_COMPLETED;
        }
        doRender3dPhoto();
    }

    /**
     * The path and presenter checks run before faceState changes, so TRANSITION is set only when
     * processing will start. Unlike loadScene, the result is not rendered immediately.
     */
    @Override
    public final void onFaceDistortLevelChanged(int level) {
        Timber.d("onFaceDistortLevelChanged: %d", level);
        if (presenter == null || TextUtils.isEmpty(photo.getRevisedRgbPath())
                || TextUtils.isEmpty(photo.getDepthPath())) {
            return;
        }
        faceState = FACE_STATE_TRANSITION;
        initProgress();
        processFace(level, false);
    }

    @Override
    public final void setRenderModel(Filter scene) {
        if (viewer != null) {
            viewer.setScene(scene);
        }
    }

    /**
     * Without a viewer, a new LucidFilter is returned instead.
     */
    @Override
    public final Filter getRenderModel() {
        if (viewer != null) {
            return viewer.getScene();
        }
        return new LucidFilter();
    }

    /**
     * Restores the scene saved by onImageEdited once, then forgets it, so later calls do nothing.
     */
    @Override
    public final void applyPendingModel() {
        if (!isActive()) {
            return;
        }
        if (renderModel != null) {
            setRenderModel(renderModel);
            renderModel = null;
        }
    }

    /**
     * The watermark starts hidden; showWatermark decides later whether it appears.
     */
    @Override
    public final void onViewReady(View view) {
        super.onViewReady(view);

        mWatermark.setVisibility(View.INVISIBLE);
    }

    /**
     * 3D face photos go through face processing with immediate render, using the activity's
     * distortion level, or 40 when detached. Other photos load directly.
     */
    @Override
    public final void loadScene() {
        Timber.d("render3dModel mIs3dFace: %b", is3dFace);
        if (is3dFace) {
            if (childListener == null) {
                processFace(40, true);
            } else {
                processFace(childListener.getFaceDistortLevel(), true);
            }
        } else {
            doRender3dPhoto();
        }
    }

    /**
     * Callbacks the host activity must implement; onAttach enforces this.
     */
    public interface ChildListener {
        void setLoading(boolean loading);

        void onRenderFinished(File file, int result);

        void onPhotoUpdated(IPhoto photo);

        boolean resolveWatermarkState(boolean play);

        int getFaceDistortLevel();

        boolean isFaceProcessingActive();
    }
}
