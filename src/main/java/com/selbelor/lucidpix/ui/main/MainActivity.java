package com.selbelor.lucidpix.ui.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Size;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.google.android.play.core.splitinstall.SplitInstallSessionState;
import com.nguyenhoanglam.imagepicker.model.Image;
import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.data.preferences.AppPreferences;
import com.selbelor.lucidpix.data.preferences.MmkvStore;
import com.selbelor.lucidpix.data.repository.RepositoryFactory;
import com.selbelor.lucidpix.data.repository.photo.PhotoRepositoryImpl;
import com.selbelor.lucidpix.dyncamiccodeloading.DynamicLoadingView;
import com.selbelor.lucidpix.dyncamiccodeloading.SplitPresenterImpl;
import com.selbelor.lucidpix.dyncamiccodeloading.depthmodule.FeatureDownloadDialog;
import com.selbelor.lucidpix.model.mask.Mask;
import com.selbelor.lucidpix.model.photo.BasicPhoto;
import com.selbelor.lucidpix.ui.base.imagepicker.extesion.ui.ImagePickerExBuilder;
import com.selbelor.lucidpix.ui.base.imagepicker.extesion.ui.callback.ImagePickerView;
import com.selbelor.lucidpix.ui.base.progress.LoadingProgressActivity;
import com.selbelor.lucidpix.ui.edit.EditActivity;
import com.selbelor.lucidpix.ui.main.threedframe.ThreeDFrameFragment;
import com.selbelor.lucidpix.ui.main.threedframe.group.ThreeDFrameGroupFragment;
import com.selbelor.lucidpix.ui.main.view.FrameGroupPicker;
import com.selbelor.lucidpix.ui.preview.PreviewActivity;
import com.selbelor.lucidpix.utils.rx.SchedulerProvider;
import com.selbelor.util.AppStorage;
import com.wonderkiln.camerakit.CameraKitImage;

import io.reactivex.disposables.CompositeDisposable;

import java.io.File;
import java.util.List;

import logging.core.Logger;

/**
 * The main screen, under its own toolbar: the frame catalogue over the camera's shutter. A capture
 * goes to the camera shot presenter with the chosen frame (none when no frame is chosen) and the
 * colour and depth pair it makes opens in the preview. Opened by the splash screen with the extras
 * the splash screen was given, by notification taps through the community screen, and by the
 * preview with a frame to use. Under the catalogue the embedded picker shows the device's photos; a
 * picked photo opens in the editor.
 */
public class MainActivity extends LoadingProgressActivity implements CameraShotContract.View,
        ThreeDFrameGroupFragment.OnMaskGroupSelectListener, ThreeDFrameFragment.OnDynamicLayoutListener,
        ImagePickerView, DynamicLoadingView, FeatureDownloadDialog.Callback {

    public static final String EXTRA_SOURCE = "extra_source";
    public static final String EXTRA_MODE = "extra_mode";
    public static final String EXTRA_FRAME_NAME = "extra_frame_name";

    // The screens this one opens and the extras it sets for them.
    static final String PREVIEW_ACTIVITY = PreviewActivity.class.getName();
    static final String EDIT_ACTIVITY = EditActivity.class.getName();
    static final String EXTRA_PHOTO = "extra_photo";
    static final String EXTRA_IMG_PATH = EditActivity.EXTRA_IMG_PATH;

    private static final String TAG_FRAMES = "frames";
    static final String TAG_PICKER = "picker";

    private CameraShotContract.Presenter<CameraShotContract.View> presenter;
    private SplitPresenterImpl<MainActivity> splitPresenter;
    private ThreeDFrameGroupFragment frameFragment;
    private ImageView latestPhotoView;
    // The frame a capture is merged with; null for a plain capture.
    Mask<?> selectedMask;
    private int sourceType;
    private String mode;
    private String frameName;

    public static void start(Context context, String frameName) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(EXTRA_FRAME_NAME, frameName);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        initViews();
        readExtras(getIntent());

        // The depth repository is looked up at each capture, as the depth module binds it once loaded.
        presenter = new CameraShotPresenter<>(new CompositeDisposable(), SchedulerProvider.getInstance(),
                new PhotoRepositoryImpl(AppStorage.getInstance().getImagesDir()),
                RepositoryFactory.getInstance(this).maskRepository, AppPreferences.getInstance(),
                bitmap -> RepositoryFactory.getInstance(this).getDepthRepository().genDepth(bitmap));
        presenter.setSourceType(sourceType);
        presenter.attachView(this);
        // The depth module is bound when installed; otherwise its download is offered.
        splitPresenter = SplitPresenterImpl.bindDepthModule(this);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frame_container, ThreeDFrameGroupFragment.newInstance(), TAG_FRAMES)
                    .commitNow();
        }
        frameFragment = (ThreeDFrameGroupFragment) getSupportFragmentManager().findFragmentByTag(TAG_FRAMES);
        latestPhotoView = findViewById(R.id.iv_latest_photo);
        findViewById(R.id.btn_capture).setOnClickListener(v -> onPictureTaken(new CameraKitImage()));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        readExtras(intent);
        presenter.setSourceType(sourceType);
    }

    private void readExtras(Intent intent) {
        sourceType = intent.getIntExtra(EXTRA_SOURCE, 0);
        mode = intent.getStringExtra(EXTRA_MODE);
        frameName = intent.getStringExtra(EXTRA_FRAME_NAME);
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.loadPhoto();
        presenter.loadPurchases();
        // A purchase that finished while this screen was away shows in the frames now.
        if (presenter.completeElapsedProgress()) {
            presenter.clearPendingUpdate();
            frameFragment.refresh();
        }
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        // A frame named by the caller is selected once the catalogue's groups have loaded.
        if (!TextUtils.isEmpty(frameName) && frameFragment != null) {
            ((FrameGroupPicker) findViewById(R.id.frame_group_picker)).setInitMaskName(frameName);
            frameName = null;
        }
        // The picker's builder commits only in a resumed screen, so the picker is embedded here, once.
        if (getSupportFragmentManager().findFragmentByTag(TAG_PICKER) == null) {
            ImagePickerExBuilder.create(this, R.id.picker_container, TAG_PICKER)
                    .setFolderMode(false)
                    .setAllowMultiple(false)
                    .show();
        }
    }

    @Override
    public void onDestroy() {
        presenter.detachView();
        splitPresenter.detachView();
        super.onDestroy();
    }

    /**
     * The camera delivered a picture: it is made 3D with the chosen frame, or without one.
     */
    public void onPictureTaken(CameraKitImage image) {
        presenter.onPictureTaken(image, selectedMask);
    }

    /**
     * A photo picked from the device opens in the editor, in its frame mode (3, the editor's
     * "extra_source") with the frame chosen here.
     */
    public void openEditor(String imgPath) {
        Intent intent = new Intent(this, EditActivity.class);
        intent.putExtra(EXTRA_SOURCE, 3);
        intent.putExtra(EXTRA_IMG_PATH, imgPath);
        intent.putExtra(EXTRA_MODE, mode);
        intent.putExtra(EXTRA_FRAME_NAME, selectedMask == null ? null : selectedMask.getName());
        startActivity(intent);
    }

    public boolean isPremiumUser() {
        MmkvStore.getInstance();
        String userType = MmkvStore.getUserCategory();
        return "Sub_monthly".equals(userType) || "Sub_yearly".equals(userType);
    }

    // CameraShotContract.View

    @Override
    public void showPictures(File picture, File depth) {
        Intent intent = new Intent(this, PreviewActivity.class);
        intent.putExtra(EXTRA_PHOTO, new BasicPhoto(picture.getAbsolutePath(), depth.getAbsolutePath(),
                System.currentTimeMillis()));
        intent.putExtra(EXTRA_SOURCE, sourceType);
        startActivity(intent);
    }

    @Override
    public void showPhotoPath(String path) {
        if (path == null) {
            latestPhotoView.setVisibility(View.GONE);
            return;
        }
        latestPhotoView.setVisibility(View.VISIBLE);
        Glide.with(this).load(new File(path)).into(latestPhotoView);
    }

    @Override
    public void setPurchasedSku(String sku) {
        if (TextUtils.isEmpty(sku) || frameFragment == null) {
            return;
        }
        frameFragment.selectGroup(sku);
    }

    @Override
    public void hideLoading() {
        hideBaseLoading();
    }

    @Override
    public void resetDepthSource() {
        // Each capture takes its depth from the depth repository afresh; nothing is kept here.
    }

    @Override
    public void refreshConfig() {
        if (frameFragment != null) {
            frameFragment.refresh();
        }
    }

    @Override
    public boolean isMonitorProgress() {
        return true;
    }

    @Override
    public void onProgressChanged(int progress, int max) {
        updateProgress(Math.round(100f * progress / max), 0);
    }

    @Override
    public void onSecondaryProgressChanged(int progress, int max) {
        Logger.debug("secondary progress %d/%d", progress, max);
    }

    // Frame catalogue

    @Override
    public void onMaskSelected(int categoryIndex, Mask<?> mask) {
        selectedMask = categoryIndex == -1 ? null : mask;
    }

    @Override
    public void onGroupNameSelected(String groupName) {
        Logger.debug("frame group %s", groupName);
    }

    @Override
    public void onMaskSizeChanged(Size size) {
        Logger.debug("frame preview %dx%d", size.getWidth(), size.getHeight());
    }

    @Override
    public void onToolbarIsolated(boolean isolated) {
        Logger.debug("toolbar isolated %b", isolated);
    }

    // Embedded picker

    @Override
    public void onLoading() {
        Logger.debug("picker loading");
    }

    @Override
    public void showMessage(String message) {
        Logger.debug("picker %s", message);
    }

    @Override
    public void onEmpty() {
        Logger.debug("picker fetch done");
    }

    @Override
    public void onImagesLoaded(List<Image> imageList) {
        if (!imageList.isEmpty()) {
            openEditor(imageList.get(0).getPath());
        }
    }

    // Depth module download

    @Override
    public void showProgress(int percent) {
        if (!isBaseLoading()) {
            showBaseLoading();
        }
        progressDialog.setMessage(percent + "%");
    }

    @Override
    public void onInstallFailed(SplitInstallSessionState installState, String moduleName) {
        hideLoading();
        showError(R.string.error_download_failed);
    }

    @Override
    public void onPositive() {
        splitPresenter.loadModule(true);
    }

    @Override
    public void onNegative() {
        Logger.debug("depth module download declined");
    }
}
