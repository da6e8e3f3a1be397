/*
 * Abstract fragment that hosts a Renderer2 viewer's SurfaceView inside the holder layout and
 * overlays error, hint and editor-icon views on it. onCreateView inflates and binds the views and
 * creates the presenter. onViewReady wires the throttled clicks and hides the icons. onResume
 * builds the viewer and calls loadScene when none exists, and showAsset hands the resulting asset
 * to that viewer and starts the move hint. The progress callbacks move guidelines that bound the
 * visible area. onDestroyView releases the viewer, cancels the pending hint task and destroys the
 * presenter.
 */
package com.selbelor.lucidpix.ui.base.scene;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Group;
import androidx.constraintlayout.widget.Guideline;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.jakewharton.rxbinding3.view.RxView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.data.preferences.MmkvStore;
import com.selbelor.lucidpix.ui.anim.FingerMoveAnimation;
import com.selbelor.lucidpix.ui.base.progress.ProgressFragment;
import com.selbelor.lucidpix.ui.base.progress.ProgressUtils;
import com.selbelor.lucidpix.ui.base.scene.SceneContract.ScenePresenter;
import com.selbelor.lucidpix.ui.base.scene.SceneContract.SceneView;
import com.selbelor.lucidpix.ui.preview.PreviewContract.PreviewView;
import com.selbelor.lucidpix.utils.analytics.AnalyticsHub;
import com.selbelor.meshgeneratorlib.GLTFAsset;
import com.selbelor.recorder.Renderer2;
import com.selbelor.recorder.ViewerFactory;

import timber.log.Timber;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

/**
 * Subclasses supply the presenter type through createPresenter, which onCreateView calls once the
 * views are bound.
 */
public abstract class SceneFragment<T extends ScenePresenter<? extends SceneView>>
    extends ProgressFragment implements SceneView {

  @BindView(R.id.preview_water_mark) protected ImageView mWatermark;

  @BindView(R.id.group_viewer_error) protected Group mWarningGroup;
  @BindView(R.id.error_retry) View mRetry;

  @BindView(R.id.group_viewer_hint) Group mMovePhoneGroup;
  @BindView(R.id.move_photo_text) TextView mMovePhoneText;
  @BindView(R.id.move_photo_gif) ImageView mMovePhoneGif;

  @BindView(R.id.icon_enlarge) ImageView mEnlarge;

  @BindView(R.id.icon_edit_text) ImageView mIconTextEditor;

  @BindView(R.id.icon_edit_face) ImageView mIconFaceEditor;

  @BindView(R.id.icon_edit_filter) ImageView mIconFilterEditor;

  @BindView(R.id.crop_top_line) Guideline mTopVisibleBound;

  @BindView(R.id.crop_btm_line) Guideline mBotVisibleBound;

  @BindView(R.id.fragment_container) protected ConstraintLayout mViewerHolderLayout;

  @BindView(R.id.loading_container) protected ConstraintLayout mViewerLoadingCoverLayout;

  /**
   * Gates both the face icon in setEditorIconsVisible and hideFaceEditor; onStopPreview clears it.
   */
  protected boolean faceEditorEnabled;
  private boolean textEditorEnabled;
  private boolean filterEditorEnabled;
  /**
   * Null before initViewer and after releaseViewer; showAsset, getGltfAsset, releaseViewer and
   * onPause check for null before use.
   */
  public Renderer2 viewer;
  /**
   * Holds viewer.isPlaying() as read at the end of initViewer.
   */
  protected boolean viewerBypass;
  protected T presenter;
  /**
   * Created in onViewReady and only used to post and remove hintHideTask, so onDestroyView expects
   * onViewReady to have run.
   */
  private WeakSceneHandler handler;
  private Runnable hintHideTask = () -> hideMoveHint();
  /**
   * Acts only when the host activity implements PreviewView; otherwise the click does nothing and
   * no event is logged.
   */
  private void onFilterClick(Object v) throws Exception {
    if (getActivity() instanceof PreviewView) {
      ((PreviewView) getActivity()).hidePremium();
      AnalyticsHub.logEvent("threeD_filter");
    }
  }

  /**
   * Logs the event even when hideFaceEditor returns early because the face editor is disabled.
   */
  private void onFaceEditClick(Object v) throws Exception {
    hideFaceEditor();

    AnalyticsHub.logEvent("threeD_face");
  }

  private void onTextEditClick(Object v) throws Exception {
    if (getActivity() instanceof PreviewView) {
      ((PreviewView) getActivity()).showFaceAdjust();
      AnalyticsHub.logEvent("threeD_Text");
    }
  }

  private void onEnlargeClick(Object v) throws Exception {
    if (getActivity() instanceof PreviewView) {
      ((PreviewView) getActivity()).showAdLoading();
      AnalyticsHub.logEvent("viewer_fullscreen_tapButton_true");
    }
  }

  /**
   * Shows a toast, then reloads through loadScene.
   */
  private void onRetryClick(Object v) throws Exception {
    Timber.d("mRetry click", new Object[0]);
    showToast(R.string.reload);
    loadScene();

    AnalyticsHub.logEvent("threeD_genMesh_reload");
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_scene, container, false);
    // The loading layout is inflated into loading_container before binding, so the bound loading
    // cover already holds its children.
    ProgressUtils.inflateLoadingLayout(getLayoutInflater(), view.findViewById(R.id.loading_container),
        getLoadingType());
    unbinder = ButterKnife.bind(this, view);
    // onDestroyView calls presenter.onDestroy, relying on this assignment.
    presenter = createPresenter();
    return view;
  }

  /**
   * Shows the error group with its retry button and turns the face editor off, so later calls to
   * setEditorIconsVisible keep the face icon hidden.
   */
  private void onStopPreview() {
    mWarningGroup.setVisibility(View.VISIBLE);
    showToast(R.string.error_generate_preview);
    setFaceEditorEnabled(false);
  }

  /**
   * Runs from the handler 3000 ms after the hint appears; the isActive check skips it if the
   * fragment is no longer active.
   */
  private void hideMoveHint() {
    if (!isActive()) return;
    setAnimationPlaying(false);
  }

  @Override public void onViewReady(View view) {
    super.onViewReady(view);
    handler = new WeakSceneHandler(this);
    mWarningGroup.setVisibility(View.GONE);
    // throttleFirst passes the first tap and drops any further taps within the next second.
    disposables.addAll(
        RxView.clicks(mRetry).throttleFirst(1, TimeUnit.SECONDS).subscribe(this::onRetryClick),
        RxView.clicks(mEnlarge).throttleFirst(1, TimeUnit.SECONDS).subscribe(this::onEnlargeClick),

        RxView.clicks(mIconTextEditor).throttleFirst(1, TimeUnit.SECONDS).subscribe(this::onTextEditClick),
        RxView.clicks(mIconFaceEditor).throttleFirst(1, TimeUnit.SECONDS).subscribe(this::onFaceEditClick),
        RxView.clicks(mIconFilterEditor).throttleFirst(1, TimeUnit.SECONDS).subscribe(this::onFilterClick)
    );
    // The editor icons start hidden until setEditorIconsVisible or showFaceEditorIcon reveals
    // them.
    mRetry.setVisibility(View.VISIBLE);
    mEnlarge.setVisibility(View.GONE);
    mIconTextEditor.setVisibility(View.GONE);
    mIconFaceEditor.setVisibility(View.GONE);
    mIconFilterEditor.setVisibility(View.GONE);
  }

  @Override public final void styleProgressBar(ProgressBar progressBar) {
    // Only restyles a progress bar that sits inside the holder layout; any other bar is left
    // alone.
    if (progressBar == null || mViewerHolderLayout.findViewById(progressBar.getId()) == null) {
      return;
    }
    ConstraintSet cs = new ConstraintSet();
    cs.clone(mViewerHolderLayout);

    // Clearing the old top constraint first makes the new one anchor the bar to the top crop
    // guideline, so the bar follows the offsets set in onProgressChanged.
    cs.clear(progressBar.getId(), ConstraintSet.TOP);
    cs.connect(
        progressBar.getId(),
        ConstraintSet.TOP, mTopVisibleBound.getId(), ConstraintSet.TOP);

    cs.applyTo(mViewerHolderLayout);
  }

  @Override
  public final void showAsset(GLTFAsset assetToLoad) {
    // Checks run in order. A null asset shows the error. An invalid asset shows the error and is
    // released. A missing viewer releases the asset without showing an error. An asset that is not
    // handed to the viewer is always released here.
    if (assetToLoad == null) {
      Timber.d("onReceiveGltfAsset: null gltf results", new Object[0]);
      onStopPreview();
      return;
    }
    if (!assetToLoad.isValid()) {
      Timber.d("onReceiveGltfAsset: wrong gltf results", new Object[0]);
      onStopPreview();
      assetToLoad.release();
      return;
    }
    if (viewer == null) {
      Timber.d("onReceiveGltfAsset: viewer is gone", new Object[0]);
      assetToLoad.release();
      return;
    }
    // The viewer is started before the asset is set and reset, and the hint starts last because
    // setAnimationPlaying reads viewer.isPlaying().
    viewer.start();
    viewer.setAsset(assetToLoad);
    viewer.reset();
    setAnimationPlaying(true);
  }

  @Override
  public final void showFaceEditorIcon() {
    if (!isActive()) return;
    mIconFaceEditor.setVisibility(View.VISIBLE);
  }

  protected final void hideFaceEditor() {
    // Returns early when the face editor is disabled. Otherwise the icon is hidden even when the
    // host is not a PreviewView and no unlock prompt is shown.
    if (!faceEditorEnabled) return;
    if (getActivity() instanceof PreviewView) {
      ((PreviewView) getActivity()).showUnlockPrompt();
    }
    mIconFaceEditor.setVisibility(View.GONE);
  }

  @Override
  public final void onProgressChanged(int topOffset, int botOffset) {
    if (!isActive()) return;
    // Offsets are pixels from the top and from the bottom, and a negative value skips the whole
    // update. For example, top 120 and bot 80 leave the visible band between 120 px below the top
    // edge and 80 px above the bottom edge.
    if (topOffset < 0 || botOffset < 0) return;
    ConstraintSet cs = new ConstraintSet();
    cs.clone(mViewerHolderLayout);
    cs.setGuidelineBegin(mTopVisibleBound.getId(), topOffset);
    cs.setGuidelineEnd(mBotVisibleBound.getId(), botOffset);
    cs.applyTo(mViewerHolderLayout);
    Timber.d("CollapseMargin " + " setCollapseMargin top, bot => [%d,%d]", topOffset, botOffset);
  }

  @Override
  public final void onSecondaryProgressChanged(int topOffset, int botOffset) {
    if (!isActive()) return;
    Timber.d("collapse555 setAlignLoadingMargin", new Object[0]);
    if (getView() == null) {
      return;
    }
    // Both loading guidelines must exist in the fragment view; unlike onProgressChanged, negative
    // offsets are not filtered here.
    if (!(getView().findViewById(R.id.guideline_loading_top) instanceof Guideline)
        || !(getView().findViewById(R.id.guideline_loading_bot) instanceof Guideline)) {
      return;
    }
    ConstraintSet cs = new ConstraintSet();
    cs.clone(mViewerLoadingCoverLayout);
    cs.setGuidelineBegin(R.id.guideline_loading_top, topOffset);
    cs.setGuidelineEnd(R.id.guideline_loading_bot, botOffset);
    cs.applyTo(mViewerLoadingCoverLayout);
    Timber.d("collapse555" + " CollapseMargin " + " setAlignLoadingMargin top, bot => [%d,%d]",
        topOffset, botOffset);
  }

  @Override
  public final void setTextEditorEnabled(boolean enabled) {
    // These setters only store flags; the icons change on the next setEditorIconsVisible or
    // updateView.
    this.textEditorEnabled = enabled;
  }

  @Override
  public final void setFilterEditorEnabled(boolean enabled) {
    this.filterEditorEnabled = enabled;
  }

  @Override
  public final void setFaceEditorEnabled(boolean enabled) {
    this.faceEditorEnabled = enabled;
  }

  /**
   * Runs as a preview starts and ends: the editor icons show only while no progress shows.
   */
  @Override
  public final void updateView() {
    if (!isActive()) return;
    setEditorIconsVisible(!isProgressShowing());
  }

  @Override
  public void setEditorIconsVisible(boolean visible) {
    if (!isActive()) return;
    if (mIconTextEditor != null) {
      // An icon is visible only if its flag and visible are both true. For example, visible true
      // with the text editor disabled leaves the text icon GONE.
      mIconTextEditor.setVisibility(textEditorEnabled && visible ? View.VISIBLE : View.GONE);
    }
    if (mIconFaceEditor != null) {
      mIconFaceEditor.setVisibility(faceEditorEnabled && visible ? View.VISIBLE : View.GONE);
    }
    if (mIconFilterEditor != null) {
      mIconFilterEditor.setVisibility(filterEditorEnabled && visible ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * The Handler binds to the Looper of the thread that creates it in onViewReady, and holds the
   * fragment only through a weak reference.
   */
  final static class WeakSceneHandler extends Handler {
    WeakReference<SceneFragment<?>> fragmentRef;
    WeakSceneHandler(SceneFragment<?> fragment) {
      this.fragmentRef = new WeakReference<>(fragment);
    }
  }

  @Override
  public final GLTFAsset getGltfAsset() {
    if (viewer == null) {
      return null;
    }
    return viewer.getAsset();
  }

  public void initViewer() {
    Timber.d("initViewer", new Object[0]);
    // Any existing viewer is released first, so its SurfaceView is removed before the new one is
    // added.
    if (viewer != null) {
      releaseViewer();
    }
    viewer = ViewerFactory.getInstance().createViewer(getContext());

    SurfaceView sv = viewer.getSurfaceView();
    sv.setId(View.generateViewId());
    // Inserting at index 0 draws the surface beneath every overlay child of the holder layout.
    mViewerHolderLayout.addView(sv, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));

    // The settings are read from MmkvStore only here, so a stored change takes effect on the next
    // initViewer.
    viewer.setPreset(MmkvStore.getInstance().getMainViewerMaxHorizontalDegree());
    viewer.setFrameCount(MmkvStore.getInstance().getMainViewerMaxVerticalDegree());
    MmkvStore.getInstance().getMainViewerMaxCameraOffset();
    viewer.update();
    viewer.setDepthScale(MmkvStore.getInstance().getMainViewerOrthoCameraZoomFactor());
    viewer.setIntensity(MmkvStore.getInstance().getMainViewerSensitivityFactor());
    viewer.setBlur(MmkvStore.getInstance().getMainViewerFallbackFactor());

    Timber.d("Custom viewer config: %d, %d, %d, %f, %f, %f",
        MmkvStore.getInstance().getMainViewerMaxHorizontalDegree(),
        MmkvStore.getInstance().getMainViewerMaxVerticalDegree(),
        MmkvStore.getInstance().getMainViewerMaxCameraOffset(),
        MmkvStore.getInstance().getMainViewerOrthoCameraZoomFactor(),
        MmkvStore.getInstance().getMainViewerSensitivityFactor(),
        MmkvStore.getInstance().getMainViewerFallbackFactor());

    // A viewer that is not playing gets a callback that asks the PreviewView host to show ad
    // loading.
    if (!viewer.isPlaying()) {
      viewer.setVoidCallback(() -> {
        Timber.d("oops onClickBypass", new Object[0]);
        if (getActivity() instanceof PreviewView) {
          ((PreviewView) getActivity()).showAdLoading();
        }
      });
    }
    viewerBypass = viewer.isPlaying();
  }

  public void releaseViewer() {
    if (viewer == null) return;
    Timber.d("releaseViewer", new Object[0]);
    // The callback is cleared and the surface removed before pausing, so the dropped viewer no
    // longer reaches this fragment or its layout.
    viewer.setVoidCallback(null);
    SurfaceView sv = viewer.getSurfaceView();
    if (sv != null) {
      sv.getId();
      mViewerHolderLayout.removeView(sv);
    }
    viewer.pause();
    viewer = null;
  }

  @Override public void onDestroyView() {
    Timber.d("onDestroyView", new Object[0]);
    // The viewer is released before removeAllViews, and the hint task is removed so hideMoveHint
    // cannot fire after the views are destroyed.
    releaseViewer();
    handler.removeCallbacks(hintHideTask);
    if (mViewerHolderLayout != null) mViewerHolderLayout.removeAllViews();
    presenter.onDestroy();
    super.onDestroyView();
  }

  protected abstract T createPresenter();

  protected void setAnimationPlaying(boolean isPlaying) {
    // Passing true needs a non-null viewer and a handler. The hint hides itself after 3000 ms
    // through hintHideTask.
    if (isPlaying) {
      // if viewer is playing, there should be a flip phone hint
      // else if the viewer is just static image, there should be a finger reminder
      final int hintLabel = viewer.isPlaying() ? R.string.move_phone_hint : R.string.move_finger_hint;
      mMovePhoneText.setText(hintLabel);
      mMovePhoneGroup.setVisibility(View.VISIBLE);
      if (viewer.isPlaying()) {
        Glide.with(this).asGif().load(R.raw.flip_phone).dontTransform().diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(mMovePhoneGif);
      } else {
        mMovePhoneGif.setImageResource(R.drawable.ic_finger);
        Animation anim = new FingerMoveAnimation(mMovePhoneGif);
        // The finger animation lasts 1300 ms and restarts without end until it is cleared when
        // playing is set to false.
        anim.setDuration(1300);
        anim.setRepeatMode(Animation.RESTART);
        anim.setRepeatCount(Animation.INFINITE);
        mMovePhoneGif.startAnimation(anim);
      }
      handler.postDelayed(hintHideTask, 3000);
    } else {
      mMovePhoneGroup.setVisibility(View.GONE);
      if (mMovePhoneGif.getAnimation() != null) {
        mMovePhoneGif.clearAnimation();
      }
    }
  }

  @Override public final int getLoadingHintRes() {
    return R.string.hint_loading_viewer;
  }

  @Override public void onResume() {
    super.onResume();
    // A viewer is built and the scene loaded only when none exists; release() is then called on
    // every resume.
    if (viewer == null) {
      initViewer();
      loadScene();
    }
    viewer.release();
  }

  @Override public void onPause() {
    // capture() runs while the viewer is still attached, before the base onPause.
    if (viewer != null) {
      viewer.capture();
    }
    super.onPause();
  }

  @Override public void onDetach() {
    super.onDetach();
  }
}
