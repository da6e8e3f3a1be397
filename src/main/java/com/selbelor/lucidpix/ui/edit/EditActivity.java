/*
 * Sets up the edit screen. On first creation it builds PhotoEditFragment from the intent extras,
 * and on every creation it binds the depth-module presenter, which reports back through the
 * DynamicLoadingView methods. Download progress appears as a percentage in the base activity's
 * progress dialog, and a failed install hides that dialog and shows an error. The download
 * dialog's positive choice asks the presenter to load the module, while the negative one is only
 * logged. The presenter is detached in onDestroy.
 */
package com.selbelor.lucidpix.ui.edit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.google.android.play.core.splitinstall.SplitInstallSessionState;
import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.dyncamiccodeloading.DynamicLoadingView;
import com.selbelor.lucidpix.dyncamiccodeloading.SplitPresenterImpl;
import com.selbelor.lucidpix.dyncamiccodeloading.depthmodule.FeatureDownloadDialog;
import com.selbelor.lucidpix.model.photo.IPhoto;
import com.selbelor.lucidpix.ui.base.BaseActivity;

import timber.log.Timber;

/**
 * Hosts PhotoEditFragment. "extra_source" is the edit mode (3 frame, 7/11 label, 15/16 batch,
 * 17 single), "extra_img_path" the picture (empty opens the picker), "extra_frame_name" a frame
 * to preselect.
 */
public class EditActivity extends BaseActivity implements DynamicLoadingView, FeatureDownloadDialog.Callback {
    public static final String EXTRA_SOURCE = "extra_source";
    public static final String EXTRA_IMG_PATH = "extra_img_path";
    public static final String EXTRA_FRAME_NAME = "extra_frame_name";

    private SplitPresenterImpl<EditActivity> splitPresenter;

    /**
     * A saved photo without depth: its picture gets its depth back in single mode.
     */
    public static void start(Context context, IPhoto photo) {
        Intent intent = new Intent(context, EditActivity.class);
        // Mode 17 with the photo's colour picture path; no frame name is sent, so that extra reads
        // as null.
        intent.putExtra(EXTRA_SOURCE, 17);
        intent.putExtra(EXTRA_IMG_PATH, photo.getRgbPath());
        context.startActivity(intent);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_edit);
        // A recreated activity gets its fragment back from the fragment manager, so it is only
        // added on first creation; commitNow adds it before onCreate goes on.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            // A missing source extra falls back to 3, the frame mode.
            PhotoEditFragment fragment = PhotoEditFragment.newInstance(intent.getIntExtra(EXTRA_SOURCE, 3),
                    intent.getStringExtra(EXTRA_FRAME_NAME), intent.getStringExtra(EXTRA_IMG_PATH));
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.edit_fragment_container, fragment).commitNow();
        }
        // The depth module is bound when installed; otherwise its download is offered.
        splitPresenter = SplitPresenterImpl.bindDepthModule(this);
    }

    @Override
    public void onDestroy() {
        splitPresenter.detachView();
        super.onDestroy();
    }

    // Depth module download

    @Override
    public void showMessage(String message) {
        showToast(message);
    }

    @Override
    public void showProgress(int percent) {
        // The first update opens the dialog and later ones only change its text, e.g. 42 gives
        // "42%".
        if (!isProgressShowing()) {
            showProgress();
        }
        progressDialog.setMessage(percent + "%");
    }

    @Override
    public void hideLoading() {
        hideProgress();
    }

    @Override
    public void onInstallFailed(SplitInstallSessionState installState, String moduleName) {
        hideProgress();
        showError(R.string.error_download_failed);
    }

    @Override
    public void onPositive() {
        splitPresenter.loadModule(true);
    }

    @Override
    public void onNegative() {
        Timber.d("depth module download declined");
    }
}
