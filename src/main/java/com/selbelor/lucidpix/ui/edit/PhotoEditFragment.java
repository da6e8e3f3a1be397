/*
 * Shows one photo and turns it into a 3D preview, either through a chosen frame (edit mode) or by
 * direct conversion (label, batch and single modes, all chosen by editMode). onCreate reads the
 * arguments and subscribes to billing. onCreateView inflates the layout for the mode, binds the
 * views and attaches a presenter. onViewReady wires either the frame picker and generate button or
 * the convert button. onResume then opens the image picker or loads the photo. A click renders the
 * photo holder into a bitmap for the presenter, which reports back through the PhotoEditView
 * methods here and ends in onConversionFinished, where PreviewActivity is launched.
 */
package com.selbelor.lucidpix.ui.edit;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import timber.log.Timber;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.jakewharton.rxbinding3.view.RxView;
import com.selbelor.lucidpix.LucidPixApplication;
import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.billingmodule.billing.BillingClientLifecycle;
import com.selbelor.lucidpix.billingmodule.viewmodels.PremiumViewModel;
import com.selbelor.lucidpix.data.config.RemoteConfigManager;
import com.selbelor.lucidpix.data.preferences.AppPreferences;
import com.selbelor.lucidpix.data.preferences.MmkvStore;
import com.selbelor.lucidpix.data.preferences.SharedPrefsAppPreferences;
import com.selbelor.lucidpix.data.repository.RepositoryFactory;
import com.selbelor.lucidpix.facedetection.detector.MlKitFaceDetector;
import com.selbelor.lucidpix.model.mask.MaskGroup;
import com.selbelor.lucidpix.model.mask.Mask;
import com.selbelor.lucidpix.model.mask.util.MaskTypeChecks;
import com.selbelor.lucidpix.model.photo.BasicPhoto;
import com.selbelor.lucidpix.model.photo.IPhoto;
import com.selbelor.lucidpix.ui.base.photoview.PhotoLayout;
import com.selbelor.lucidpix.ui.base.progress.ProgressFragment;
import com.selbelor.lucidpix.ui.base.progress.ProgressUtils;
import com.selbelor.lucidpix.ui.edit.contract.PhotoEditPresenter;
import com.selbelor.lucidpix.ui.edit.contract.PhotoEditView;
import com.selbelor.lucidpix.ui.experience.label.convert.QuestionnaireDialog;
import com.selbelor.lucidpix.ui.main.LayoutUtils;
import com.selbelor.lucidpix.ui.main.view.FrameGroupPicker;
import com.selbelor.lucidpix.ui.preview.PreviewActivity;
import com.selbelor.lucidpix.utils.ColorUtils;
import com.selbelor.lucidpix.utils.analytics.AnalyticsHub;
import com.selbelor.lucidpix.utils.analytics.AnalyticsLabels;
import com.selbelor.lucidpix.utils.rx.SchedulerProvider;
import com.selbelor.util.ScreenUtils;
import com.nguyenhoanglam.imagepicker.model.Image;
import com.nguyenhoanglam.imagepicker.ui.imagepicker.ImagePicker;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

public class PhotoEditFragment extends ProgressFragment implements PhotoEditView {
    /**
     * These keys name the argument bundle entries that newInstance writes and onCreate reads back.
     */
    private static final String EXTRA_IMG_PATH = "extra_img_path";
    private static final String SELECTED_MASK_NAME = "SELECTED_MASK_NAME";
    private static final String EXTRA_EDIT_MODE = "extra_edit_mode";
    /**
     * Keeps a per-mask count of generate clicks, which logGenerateEvent reads and increments.
     */
    private AppPreferences usageCounter;

    private String imagePath;
    /**
     * Exists only in edit mode, from onViewReady until onDestroyView. Every picker call either
     * checks it or runs only in edit mode.
     */
    PhotoFrameHolder frameHolder;

    @BindView(R.id.photo_holder)
    ConstraintLayout mPhotoHolder;
    @BindView(R.id.photo_layout)
    PhotoLayout mPhotoLayout;
    @BindView(R.id.convert_btn)
    Button mConvertBtn;
    @BindView(R.id.root)
    ConstraintLayout mRoot;
    @BindView(R.id.convert_bottom_layout)
    View mConvertBottomLayout;
    @BindView(R.id.edit_bottom_layout)
    View mEditBottomLayout;
    @BindView(R.id.mask_view)
    ImageView mMaskView;
    @BindView(R.id.no_face_layout)
    ConstraintLayout mNoFaceLayout;
    private int selectedIndex = -1;
    private Mask<?> selectedMask = null;
    /**
     * The default of 3 (edit mode) applies only when the arguments carry no mode.
     */
    private int editMode = 3;
    private String selectedMaskName;
    /**
     * Set through markPendingUpdate. While it is set, hideProgress leaves the convert-mode
     * progress showing, and onResume clears it before hiding the progress.
     */
    private boolean pendingUpdate;
    /**
     * Set just before the picker launches, and saved and restored across recreation, so onResume
     * opens the picker at most once.
     */
    private boolean pickerStarted = false;
    /**
     * Set by onActivityResult for any picker result, so onResume does not reopen the picker after
     * the user returns from it.
     */
    private boolean imagePickerReturned = false;
    /**
     * Set once a convert-mode preview has launched, so the next onResume closes the activity
     * instead of reloading.
     */
    private boolean previewShown;
    /**
     * The group name reported by the picker. It is sent with the next edit-mode generate event and
     * then cleared.
     */
    private String frameGroupName;
    private PhotoEditPresenter<PhotoEditView> presenter;
    private FragmentHandler handler;
    private BillingClientLifecycle billingLifecycle;
    /**
     * Read by PhotoEditFragment$2 to push the premium state into the picker.
     */
    PremiumViewModel billingViewModel;
    /**
     * Path of the image returned by the picker, saved in onSaveInstanceState so a recreated
     * fragment reloads it in onResume.
     */
    private String selectedImagePath;

    /**
     * The mode goes into the field and, with the mask name and image path, into arguments read
     * in onCreate. A missing or empty path makes onResume open the image picker.
     */
    public static PhotoEditFragment newInstance(int mode, String selectedMaskName, String imgPath) {
        PhotoEditFragment fragment = new PhotoEditFragment();
        fragment.editMode = mode;
        Bundle args = new Bundle();
        args.putString(SELECTED_MASK_NAME, selectedMaskName);
        args.putString(EXTRA_IMG_PATH, imgPath);
        args.putInt(EXTRA_EDIT_MODE, mode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restores the flags written in onSaveInstanceState, so after recreation onResume reloads
        // the chosen image instead of starting the picker again.
        if (savedInstanceState != null) {
            pickerStarted = savedInstanceState.getBoolean("key_picker_started", false);
            selectedImagePath = savedInstanceState.getString("key_selected_image_path", "");
        }
    }

    /**
     * Error handler of the generate-click stream. It logs the error and re-enables the button that
     * onGenerateClicked disabled.
     */
    private void onGenerateError(Throwable throwable) throws Exception {
        Timber.d(throwable, "3dFrameModeFromPicker");

        PhotoFrameHolder fh = this.frameHolder;
        fh.mGenerateBtn.setEnabled(true);
    }

    private void onGenerateClicked(Unit v) throws Exception {
        PhotoFrameHolder fh = this.frameHolder;
        // The button stays disabled for the whole generation. onResume re-enables it when the
        // fragment comes back.
        fh.mGenerateBtn.setEnabled(false);

        // Without a selected frame there is nothing to generate, so the click ends here and the
        // button is made clickable again.
        if (this.selectedMask == null) {
            this.showToast(R.string.no_mask_selected);
            fh = this.frameHolder;
            fh.mGenerateBtn.setEnabled(true);
            return;
        }
        this.generatePhoto(null);
    }

    private void onConvertClicked(Unit v) throws Exception {
        // The button stays disabled until hideProgress re-enables it in convert modes, or until
        // interceptBackPress cancels the generation.
        this.mConvertBtn.setEnabled(false);
        Timber.d("mConvertBtn click", new Object[0]);

        // In label modes, when the remote flag is set, the questionnaire asks for the photo's label
        // and converts with it. The tag lookup keeps a second copy of the dialog from stacking.
        if (isLabelMode() && RemoteConfigManager.getInstance().remoteConfig.getBoolean("label_3dmode_dialog")) {
            Timber.d("isLabel3dModeDialog", new Object[0]);
            QuestionnaireDialog questionnaireDialog = QuestionnaireDialog.newInstance();
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            Fragment prev = fragmentManager.findFragmentByTag("QuestionnaireDialog");
            if (prev == null) {
                Timber.d("[%s] is Create;", "QuestionnaireDialog");
                questionnaireDialog.show(ft, "QuestionnaireDialog");
            } else if (prev.isVisible()) {
                Timber.d("[%s] is Visible;", "QuestionnaireDialog");
            } else {
                Timber.d("[%s] is Hide;", "QuestionnaireDialog");
                ft.show(prev);
                ft.commitNow();
            }
            AnalyticsHub.logEvent("label_3dmode_dialog_display");
            return;
        }

        // Single mode skips the bitmap rendering and asks the presenter to rebuild the depth from
        // the image path before previewing. Only the analytics event is shared with the other
        // paths.
        if (isSingleMode()) {
            if (isSingleMode()) {
                presenter.recoverDepthThenPreview(imagePath);
            }
            logGenerateEvent();
            return;
        }

        this.generatePhoto(null);
    }

    private void loadPhoto(String path) {
        // Clears the layout's previous state before the new image is set into its image view.
        this.mPhotoLayout.reset();

        Glide.with(this).load(path)
                .listener(new RequestListener<android.graphics.drawable.Drawable>() {
                    @Override
                    public final boolean onLoadFailed(GlideException e, Object model, com.bumptech.glide.request.target.Target target, boolean isFirstResource) {
                        // Returning false lets Glide go on with its default handling, here leaving
                        // the image view untouched on failure.
                        return false;
                    }

                    // Starts the conversion on its own once the photo is shown
                    @Override
                    public final boolean onResourceReady(android.graphics.drawable.Drawable resource, Object model, com.bumptech.glide.request.target.Target target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                        // The automatic start happens only when a path came in the arguments, or
                        // in batch mode. A photo chosen from the picker in the other modes waits
                        // for the user's tap. The 500 ms delay runs on the handler created in
                        // onCreate.
                        if (!TextUtils.isEmpty(PhotoEditFragment.this.imagePath) || isBatchMode()) {
                            handler.postDelayed(() -> performConvertClick(), 500L);
                        }
                        return false;
                    }

                    private void performConvertClick() {
                        // The delayed task can run after the view is gone, so the button is
                        // checked for null first.
                        if (PhotoEditFragment.this.mConvertBtn != null) {
                            PhotoEditFragment.this.mConvertBtn.performClick();
                        }
                    }
                }).fitCenter().into(this.mPhotoLayout.getImageView());

    }

    private void generateFromCroppedImage(String type) {
        // Single mode converts from the file path instead, so rendering the holder is skipped.
        if (isSingleMode()) {
            return;
        }

        // Snapshots the photo holder as it is drawn on screen, at its current pixel size. The
        // holder must already be laid out, because createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(
                this.mPhotoHolder.getWidth(), this.mPhotoHolder.getHeight(), Bitmap.Config.ARGB_8888);
        this.mPhotoHolder.draw(new Canvas(bitmap));

        Timber.d("generate3dPhotoFromCroppedImage: %dx%d", bitmap.getWidth(), bitmap.getHeight());

        // The same snapshot feeds three presenter paths. Label modes pass the questionnaire type,
        // batch modes run face conversion, and edit mode saves it with the selected frame.
        if (isLabelMode()) {
            this.presenter.convertBitmapForPreview(bitmap, type);
            return;
        }

        if (isBatchMode()) {
            this.presenter.convertFace(bitmap);
            return;
        }

        this.presenter.savePreviewBitmap(bitmap, this.selectedMask);
    }

    private void selectGroup(String sku) {
        if (frameHolder != null && frameHolder.mGroupPicker != null) {
            frameHolder.mGroupPicker.selectMask(sku);
        }
    }

    /**
     * Modes 7 and 11 are label modes, 3 is edit mode, 15 and 16 are batch modes and 17 is single
     * mode. The methods throughout switch on these groups, with the last three groups together
     * counting as the convert modes.
     */
    private boolean isLabelMode() {
        return this.editMode == 7 || this.editMode == 11;
    }

    private boolean isEditMode() {
        return this.editMode == 3;
    }

    private boolean isBatchMode() {
        return this.editMode == 15 || this.editMode == 16;
    }

    private boolean isSingleMode() {
        return this.editMode == 17;
    }

    private void finishActivity() {
        // Only finishes while the fragment is attached and active, so a late call after detaching
        // does nothing.
        if (getActivity() != null && this.isActive()) {
            getActivity().finish();
        }
    }

    private void logGenerateEvent() {
        // In convert modes the event carries only the source name derived from editMode.
        if (this.isLabelMode() || this.isBatchMode() || this.isSingleMode()) {
            Bundle bundle = new Bundle();
            String source = AnalyticsLabels.getSourceName(this.editMode);
            bundle.putString("source", source);
            AnalyticsHub.logEventWithParams("photo_picker_3D_generate", bundle);
            return;
        }

        if (this.isEditMode()) {
            Mask<?> mask = this.selectedMask;
            if (mask != null) {
                // Bumps the stored count for this mask. For example, a mask already used 6 times
                // gives count 7.
                int count = this.usageCounter.getMaskValue(mask.getName()) + 1;
                this.usageCounter.setMaskValue(this.selectedMask.getName(), count);
                String nameCount = this.selectedMask.getName() + "_" + count;
                Bundle bundle = new Bundle();
                bundle.putInt("index", this.selectedIndex);
                bundle.putString("item_name", this.selectedMask.getName());
                // The usage key is capped at 5, so a count of 7 logs under "frame_usage_5", while
                // "item_name_count" still records "name_7".
                bundle.putString("frame_usage_".concat(String.valueOf(Math.min(count, 5))),
                        this.selectedMask.getName());
                // The group name is sent once and then dropped, so it is not sent again with a
                // later frame from another group.
                if (!TextUtils.isEmpty(this.frameGroupName)) {
                    bundle.putString("frame_grp_name", this.frameGroupName);
                    this.frameGroupName = null;
                }
                bundle.putString("item_name_count", nameCount);
                bundle.putString("source", AnalyticsLabels.getSourceName(this.editMode));
                AnalyticsHub.logEventWithParams("photo_picker_3D_generate", bundle);
            }
        }

    }

    private void openImagePicker() {
        // The flag is set before the picker starts, so a recreation while the picker is open still
        // counts as started.
        this.pickerStarted = true;
        String primaryColor = ColorUtils.getHexColor(R.color.primaryColor);
        String secondaryColor = ColorUtils.getHexColor(R.color.secondaryColor);
        String secondaryDarkColor = ColorUtils.getHexColor(R.color.secondaryDarkColor);
        // Requests a single image from the gallery folders, without a camera option, in the app's
        // colors. The picker's result comes back in onActivityResult.
        ImagePicker.with(this)
                .setFolderMode(true)
                .setMultipleMode(false)
                .setBackgroundColor(primaryColor)
                .setProgressBarColor(secondaryColor)
                .setToolbarColor(primaryColor)
                .setStatusBarColor(secondaryDarkColor)
                .setShowCamera(false)
                .start();
    }

    @Override
    public final void markPendingUpdate() {
        // Holds the convert-mode progress on screen until the next onResume.
        this.pendingUpdate = true;
    }

    @Override
    public final void updateGroupMask(int groupIndex, Mask<?> mask) {
        this.frameHolder.mGroupPicker.onMaskDownloaded(groupIndex, mask);
    }

    @Override
    public final void updateGroupItem(int groupIndex, String maskId, int i) {
        this.frameHolder.mGroupPicker.onMaskDownloadProgress(groupIndex, maskId, i);
    }

    @Override
    public final void updateGroupItemStatus(int groupIndex, String maskId, boolean status) {
        this.frameHolder.mGroupPicker.onMaskDownloadResultReceived(groupIndex, maskId, status);
    }

    @Override
    public final void onViewReady(View view) {
        super.onViewReady(view);

        // Edit mode shows the frame bottom bar. The convert modes show the convert bar instead.
        this.mEditBottomLayout.setVisibility(this.isEditMode() ? View.VISIBLE : View.GONE);
        this.mConvertBottomLayout.setVisibility(this.isLabelMode()
                || this.isBatchMode() || this.isSingleMode() ? View.VISIBLE : View.GONE);

        Timber.d("setUp view", new Object[0]);
        // Only edit mode gets the frame holder and picker callbacks. The convert modes get the
        // convert click and the layout fit below.
        if (!this.isLabelMode() && !this.isBatchMode() && !this.isSingleMode()) {
            if (this.isEditMode()) {
                this.frameHolder = new PhotoFrameHolder(this.mEditBottomLayout);
                // throttleFirst keeps the first tap in each second and drops the rest, so one
                // burst of taps cannot start more than one generation.
                this.disposables.add(RxView.clicks(this.frameHolder.mGenerateBtn).throttleFirst(1L, TimeUnit.SECONDS).subscribe(
                        (Consumer<Unit>) (v) -> {
                            this.onGenerateClicked(v);
                        }, (Consumer<Throwable>) (throwable) -> {
                            this.onGenerateError(throwable);
                        }));

                // A mask name from the arguments is handed to the picker as its initial choice.
                if (!TextUtils.isEmpty(this.selectedMaskName)) {
                    this.frameHolder.mGroupPicker.setInitMaskName(this.selectedMaskName);
                }

                this.frameHolder.mGroupPicker.setCallback(new FrameGroupPicker.PickerCallback() {
                    @Override
                    public void onPickerHidden() {
                        if (this.isActive()) {
                            return;
                        }
                    }

                    // True while the picker's events are to be ignored
                    @Override
                    public boolean isActive() {
                        return !PhotoEditFragment.this.isEditMode() || !PhotoEditFragment.this.isActive();
                    }

                    @Override
                    public void onLayoutReady() {
                    }

                    @Override
                    public void onGroupsShown() {
                        if (this.isActive()) {
                            return;
                        }
                        if (PhotoEditFragment.this.presenter == null) {
                            return;
                        }
                        PhotoEditFragment.this.presenter.loadGroupList();
                    }

                    @Override
                    public void onMaskDownloadRequested(Mask<?> mask, int pos) {
                        if (this.isActive()) {
                            return;
                        }
                        if (PhotoEditFragment.this.presenter == null) {
                            return;
                        }
                        PhotoEditFragment.this.presenter.downloadGroupMask(mask, pos);
                    }

                    @Override
                    public void onMaskPreviewed(Mask<?> mask, int dlIndex) {
                        if (this.isActive()) {
                            return;
                        }
                        if (PhotoEditFragment.this.presenter == null) {
                            return;
                        }

                        PhotoEditFragment.this.presenter.downloadMask(mask, dlIndex);
                    }

                    @Override
                    public void onMaskNameSelected(String maskPath) {
                        if (TextUtils.isEmpty(maskPath)) {
                            return;
                        }

                        PhotoEditFragment.this.frameGroupName = maskPath;
                        Timber.d("onMaskSelected belong Group.Name: %s", maskPath);
                    }

                    @Override
                    public void onMaskItemSelected(Mask<?> mask, int index) {
                        if (this.isActive()) {
                            return;
                        }
                        // Records the choice that generatePhoto, logGenerateEvent and
                        // onConversionFinished read later. A null mask clears both the name and
                        // the presenter's SKU.
                        PhotoEditFragment.this.selectedIndex = index;
                        PhotoEditFragment.this.selectedMask = mask;
                        PhotoEditFragment.this.selectedMaskName = mask == null ? null : mask.getName();
                        PhotoEditFragment.this.presenter.setSelectedSku(mask == null ? null : mask.getSku());

                        if (PhotoEditFragment.this.getContext() == null) {
                            return;
                        }
                        // Shows the frame's thumbnail over the photo. With no selection (index -1
                        // or a null mask), it loads a transparent drawable to clear the overlay.
                        Glide.with(PhotoEditFragment.this.getContext())
                                .load(index != -1 && mask != null ? mask.getThumbnail() :
                                        new ColorDrawable(ContextCompat.getColor(
                                                PhotoEditFragment.this.getContext(), android.R.color.transparent)))
                                .into(PhotoEditFragment.this.mMaskView);
                    }
                });

                // The first group list is requested right after the callback is set, unless no
                // presenter exists yet.
                if (this.presenter == null) {
                    return;
                }

                this.presenter.loadGroupList();
                return;
            }
        } else {
            // The convert button uses the same one-second throttle as the generate button.
            this.disposables.add(RxView.clicks(this.mConvertBtn)
                    .throttleFirst(1L, TimeUnit.SECONDS).subscribe((Consumer<Unit>) (v) -> this.onConvertClicked(v)));

            Context ctx = this.getContext();

            int height = ScreenUtils.getScreenHeight(ctx);
            int width = ScreenUtils.getScreenWidth(ctx);
            int statusBarHeight = ScreenUtils.getStatusBarHeight(ctx);
            // If the photo at full width would not leave room for the minimum bottom editor, the
            // photo holder is shrunk to fit. For example, with a screen 1080 wide and 2000 high, a
            // 60 status bar, a 600 minimum and a 1.33 ratio, the photo is 1436 high. Since 2000 -
            // 60 - 600 = 1340 < 1436, the layout is changed.
            int photoHeight = (int) (width * LayoutUtils.getPhotoHeightRatio(ctx));

            if (height - statusBarHeight - this.getResources().getDimensionPixelOffset(R.dimen
                    .min_height_of_bottom_editor) < photoHeight) {
                ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) this.mConvertBottomLayout
                        .getLayoutParams();
                // Detaches the bottom bar from below the photo. The photo holder is then pinned
                // above the bar, and its aspect ratio is dropped so its height is whatever space
                // is left.
                lp.topToBottom = ConstraintSet.UNSET;
                this.mConvertBottomLayout.setLayoutParams(lp);

                lp = (ConstraintLayout.LayoutParams) this.mPhotoHolder.getLayoutParams();
                lp.bottomToTop = this.mConvertBottomLayout.getId();
                lp.dimensionRatio = null;
                this.mPhotoHolder.setLayoutParams(lp);
            }
        }
    }

    @Override
    public final void styleProgressBar(ProgressBar progressBar) {
    }

    @Override
    public final void onConversionFinished(File depthFile, File previewFile, String groupKey) {
        // Convert modes add to the general conversion counter. Edit mode adds to the frame
        // counter.
        if (!this.isEditMode()) {
            MmkvStore.getInstance();
            long count = MmkvStore.getDefaultStore().decodeLong("key_user_3d_conversion_count");
            MmkvStore.getDefaultStore().putLong("key_user_3d_conversion_count", count + 1L);
        } else {
            MmkvStore.getInstance();
            MmkvStore.incrementUser3dFrameCount();
        }

        // The preview photo's timestamp is the depth file's last-modified time.
        IPhoto previewImg = new BasicPhoto(depthFile.getAbsolutePath(), previewFile.getAbsolutePath(),
                depthFile.lastModified());

        if (this.isSingleMode()) {
            previewImg.setFlagged(true);
        }

        boolean unlocked;
        // In edit mode, selectedMask must be non-null here, which onGenerateClicked ensures. The
        // result is unlocked for a type-two badge or when all premium content is owned. The other
        // modes depend only on premium content.
        if (!this.isLabelMode() && !this.isBatchMode() && !this.isSingleMode()) {
            unlocked = MaskTypeChecks.isTypeTwo(this.selectedMask.getBadgeType()) || this.presenter.hasAllPremiumContent();
        } else {
            unlocked = this.presenter.hasAllPremiumContent();
        }

        float progress;

        // getProgressFraction always returns a pair here, so the convert modes pass 0.5. Edit mode
        // passes Float.MIN_VALUE.
        if (this.isLabelMode() || this.isBatchMode() || this.isSingleMode()) {
            Pair<Boolean, Float> res = this.getProgressFraction();
            progress = res == null ? Float.MIN_VALUE : (Float) res.second;
        } else {
            progress = Float.MIN_VALUE;
        }

        String source = Boolean.TRUE.toString();
        PreviewActivity.launchWithOptions(
                this.getContext(), previewImg, unlocked, groupKey, editMode, progress, source);

        // Transition 0, 0 opens the preview without an animation.
        getActivity().overridePendingTransition(0, 0);

        // The flag lets onResume close this screen when the user comes back from the preview.
        if (this.isLabelMode() || this.isBatchMode() || this.isSingleMode()) {
            this.previewShown = true;
        }
    }

    @Override
    public final void onPhotoPathReady(String photoPath) {
        if (TextUtils.isEmpty(photoPath)) {
            return;
        }

        // Only edit mode reacts. The value is treated as a SKU (onResume passes getSelectedSku)
        // and is selected in the picker when it is not already purchased.
        if (!this.isLabelMode() && !this.isBatchMode() && !this.isSingleMode()) {
            this.hideProgress();
            if (!this.presenter.isSkuPurchased(photoPath) && this.isActive() && this.getActivity() != null) {
                // runOnUiThread lets the picker be changed even when this callback arrives on
                // another thread.
                this.getActivity().runOnUiThread(() -> selectGroup(photoPath));
            }
        }
    }

    @Override
    public final void onFacesDetected(List<? extends MaskGroup<?>> groups) {
        // Frame callbacks need both an active fragment and edit mode, the only case where
        // frameHolder exists.
        if (!this.isActive()) {
            return;
        }
        if (!this.isEditMode()) {
            return;
        }

        this.frameHolder.mGroupPicker.setGroups(groups);
    }

    @Override
    public final void setNoFaceVisible(boolean visible) {
        // The convert button comes back only in convert modes. In edit mode it stays hidden even
        // after the no-face panel hides.
        boolean convertMode = this.isLabelMode() || this.isBatchMode() || this.isSingleMode();
        if (visible) {
            this.mNoFaceLayout.setVisibility(View.VISIBLE);
            this.mConvertBtn.setVisibility(View.GONE);
            AnalyticsHub.logEvent("threeD_face_picker_no_face");
        } else {
            this.mNoFaceLayout.setVisibility(View.GONE);
            this.mConvertBtn.setVisibility(convertMode ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public final void animateProgressTo(int from, int to) {
    }

    @Override
    public final void refreshGroupMask(int groupIndex, Mask<?> mask) {
        // Same guard as onFacesDetected, since the picker lives in the edit-mode frame holder.
        if (!this.isActive()) {
            return;
        }
        if (!this.isEditMode()) {
            return;
        }

        this.frameHolder.mGroupPicker.updateGroupMask(groupIndex, mask);
    }

    @Override
    public final void refreshGroupItem(int groupIndex, String maskId, int status) {
        if (!this.isActive()) {
            return;
        }
        if (!this.isEditMode()) {
            return;
        }
        this.frameHolder.mGroupPicker.updateMaskProgress(groupIndex, maskId, status);
    }

    @Override
    public final void logFrameDownload(int groupIndex, String maskId, boolean status) {
        Bundle bundle = new Bundle();
        bundle.putInt("index", groupIndex);
        bundle.putString("item_name", maskId);
        bundle.putString("status", status ? "true" : "false");
        AnalyticsHub.logEventWithParams("photo_picker_download_frame", bundle);
    }

    @Override
    public final boolean interceptBackPress() {
        AnalyticsHub.logEvent("close");
        // In edit mode, back reopens the image picker and clears the no-face panel instead of
        // leaving. Both branches return true, so back is always consumed here.
        if (!this.isLabelMode() && !this.isBatchMode() && !this.isSingleMode()) {
            this.setNoFaceVisible(false);
            this.openImagePicker();
            return true;
        }

        Timber.d("cancel 3dPhoto generating;", new Object[0]);
        // A disabled convert button means a generation is running, so it is cancelled and the
        // button is restored before the activity finishes.
        if (!this.mConvertBtn.isEnabled()) {
            this.presenter.cancelGeneration();
            this.mConvertBtn.setEnabled(true);
        }

        this.finishActivity();
        return true;
    }

    @Override
    public final void setProgressDirect(int from, int to) {
    }

    @Override
    public final void setGroupItemStatus(int groupIndex, String maskId, boolean success) {
        if (!this.isActive()) {
            return;
        }
        if (!this.isEditMode()) {
            return;
        }

        this.frameHolder.mGroupPicker.updateMaskDownloadResult(groupIndex, maskId, success);
    }

    @Override
    public final void showProgress() {
        View v;
        // Edit mode uses the loading overlay and keeps its bottom bar. Convert modes use the
        // progress display and disable the convert button.
        if (!this.isLabelMode() && !this.isBatchMode() && !this.isSingleMode()) {
            super.superShowLoading();
            v = this.mEditBottomLayout;
            v.setVisibility(this.isEditMode() ? View.VISIBLE : View.GONE);
        } else {
            super.showProgress();

            if (this.mConvertBtn.isEnabled()) {
                this.mConvertBtn.setEnabled(false);
            }

            v = this.mConvertBottomLayout;
            // INVISIBLE rather than GONE keeps the bar's space, so the photo holder constrained to
            // it keeps its size.
            v.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public final void onFrameDownloaded(int groupIndex, String maskId, boolean status) {
        if (!this.isActive()) {
            return;
        }
        if (!this.isEditMode()) {
            return;
        }
        this.logFrameDownload(groupIndex, maskId, status);
    }

    @Override
    public final Pair<Boolean, Float> getProgressFraction() {
        // A fixed pair: the first value is false and the fraction is 0.5.
        return new Pair<>(Boolean.FALSE, 0.5F);
    }

    /**
     * Entry point for all non-single generation. It also runs from onConvertClicked and
     * onGenerateClicked with a null type.
     */
    public final void generatePhoto(String type) {
        this.generateFromCroppedImage(type);
        this.logGenerateEvent();
    }

    @Override
    public void hideProgress() {
        if (!this.isActive()) {
            return;
        }
        if (this.isLabelMode() || this.isBatchMode() || this.isSingleMode()) {
            // While an update is pending, the progress stays up and the button stays disabled
            // until onResume clears the flag.
            if (this.pendingUpdate) {
                return;
            }
            this.mConvertBottomLayout.setVisibility(View.VISIBLE);
            this.mConvertBtn.setEnabled(true);
            super.hideProgress();
            return;
        }
        super.superHideLoading();
    }

    @Override
    public final boolean isGroupPickerLoading() {
        // Reports the picker's showingGroups flag. It is false when the fragment is inactive or
        // there is no picker.
        if (!this.isActive()) {
            return false;
        }
        if (this.frameHolder == null || this.frameHolder.mGroupPicker == null) {
            return false;
        }
        return this.frameHolder.mGroupPicker.showingGroups;
    }

    @Override
    public final boolean isMonitorProgress() {
        return true;
    }

    @Override
    public final void markGroupsPending() {
        if (!this.isActive()) {
            return;
        }
        if (frameHolder == null || frameHolder.mGroupPicker == null) {
            return;
        }

        this.frameHolder.mGroupPicker.setPendingGroups(true);
    }

    @Override
    public final void reloadGroups() {
        if (!this.isActive()) {
            return;
        }
        if (!this.isEditMode()) {
            return;
        }
        this.frameHolder.mGroupPicker.clearMaskItems();
    }

    @Override
    public final boolean isProgressShowing() {
        boolean convertMode = this.isLabelMode() || this.isBatchMode() || this.isSingleMode();
        // Each mode group asks the display it used in showProgress.
        return convertMode ? super.isProgressShowing() : super.isLoadingVisibleSuper();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.handler = new FragmentHandler(this);
        // The arguments are the source after recreation, when the value newInstance set on the
        // field is gone. The field's value serves as the fallback mode.
        this.selectedMaskName = this.getArguments().getString(SELECTED_MASK_NAME, null);
        this.imagePath = this.getArguments().getString(EXTRA_IMG_PATH, "");
        this.editMode = this.getArguments().getInt(EXTRA_EDIT_MODE, this.editMode);

        this.billingLifecycle = BillingClientLifecycle.getInstance();
        // The billing lifecycle observes this fragment's lifecycle.
        getLifecycle().addObserver(this.billingLifecycle);

        this.billingViewModel = new ViewModelProvider(this).get(PremiumViewModel.class);
        // The observer in PhotoEditFragment$2 runs whenever the subscriptions change while this
        // fragment is active. onResume triggers a refresh each time.
        this.billingViewModel.subscriptions.observe(this, new PhotoEditFragment$2(this));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root;

        // Edit mode has its own layout holding the frame bottom bar. All other modes share the
        // convert layout.
        if (this.isEditMode()) {
            root = inflater.inflate(R.layout.fragment_photo_edit_for_frame, container, false);
        } else {
            root = inflater.inflate(R.layout.fragment_photo_edit, container, false);
        }

        // The loading layout is added inside photo_holder before ButterKnife binds the views.
        ProgressUtils.inflateLoadingLayout(this.getLayoutInflater(), root.findViewById(R.id.photo_holder),
                this.getLoadingType());
        this.unbinder = ButterKnife.bind(this, root);
        this.usageCounter = new SharedPrefsAppPreferences(this.getContext());

        // A new presenter is created for each view. It is attached here and detached in
        // onDestroyView. The depth repository is looked up at each conversion, as the depth module
        // binds it once installed; without it the conversion ends in its error message.
        this.presenter = new ThreeDPreviewPresenter<>(
                new CompositeDisposable(), SchedulerProvider.getInstance(),
                RepositoryFactory.getInstance(this.getContext()).maskRepository,
                bitmap -> Observable.defer(() -> RepositoryFactory.getInstance(LucidPixApplication.getAppContext())
                        .getDepthRepository().genDepth(bitmap)),
                new MlKitFaceDetector());

        // The source type is set before attachView, so the presenter knows the mode from its first
        // call.
        this.presenter.setSourceType(this.editMode);
        this.presenter.attachView(this);

        Timber.d("onCreateView: %b, %d", this.pickerStarted, this.hashCode());
        return root;
    }

    @Override
    public void onDestroyView() {
        // The picker is released and the holder's own bindings are cleared before frameHolder is
        // dropped, so later calls see null.
        if (this.frameHolder != null) {
            this.frameHolder.mGroupPicker.release();
            PhotoEditFragment.PhotoFrameHolder holder = this.frameHolder;

            if (holder.unbinder != null) {
                holder.unbinder.unbind();
            }
            this.frameHolder = null;
        }

        // Drops the touch listener and the layout's references to its image view and touch handler
        // before the layout itself is released.
        if (this.mPhotoLayout != null) {
            if (this.mPhotoLayout.imageView != null) {
                this.mPhotoLayout.imageView.setOnTouchListener(null);
            }

            this.mPhotoLayout.touchHandler = null;
            this.mPhotoLayout.imageView = null;
            this.mPhotoLayout = null;
        }

        // The presenter is detached here and a new one is attached in the next onCreateView.
        this.presenter.detachView();
        Timber.d("onDestroyView: %b, %d", this.pickerStarted, this.hashCode());
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // In edit mode this relies on frameHolder from onViewReady. It undoes the disable from
        // onGenerateClicked when returning, for example from the preview.
        if (isEditMode() && !this.frameHolder.mGenerateBtn.isEnabled()) {
            this.frameHolder.mGenerateBtn.setEnabled(true);
        }

        // After a convert-mode preview has launched, coming back closes the activity.
        if (this.previewShown) {
            this.finishActivity();
        } else {
            // Without an argument path, the picker opens only on the first visit. After that, the
            // image chosen earlier is reloaded if there is one. With an argument path, the button
            // waits for the automatic click in loadPhoto.
            if (TextUtils.isEmpty(imagePath)) {
                if (!this.pickerStarted && !this.imagePickerReturned) {
                    this.openImagePicker();
                } else if (!TextUtils.isEmpty(this.selectedImagePath)) {
                    this.loadPhoto(this.selectedImagePath);
                }
            } else {
                this.mConvertBtn.setEnabled(false);
                this.loadPhoto(this.imagePath);
            }

            // The flag is cleared before hideProgress, which would otherwise return early and
            // leave the progress showing.
            if (this.pendingUpdate) {
                this.pendingUpdate = false;
                this.hideProgress();
            }

            // Purchases and subscriptions are refreshed on every resume, so a purchase made
            // elsewhere reaches the picker.
            this.presenter.restorePurchases();
            this.billingViewModel.refreshSubscriptions();

            // When a purchase was requested, the selected SKU is applied again through
            // onPhotoPathReady and the presenter finishes its progress.
            if (presenter.isPurchaseRequested()) {
                this.onPhotoPathReady(presenter.getSelectedSku());
                this.presenter.completeElapsedProgress();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys match the ones read back in onActivityCreated.
        outState.putBoolean("key_picker_started", this.pickerStarted);
        outState.putString("key_selected_image_path", this.selectedImagePath);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result for request code 100 is treated as the image picker's return. -1 is
        // Activity.RESULT_OK. Since onActivityResult runs before onResume, the returned flag is
        // already set when onResume checks it.
        if (requestCode == 100) {
            if (resultCode == -1) {
                if (data != null) {
                    this.imagePickerReturned = true;
                    // Only the first image is used. A result with no images leaves the screen
                    // unchanged.
                    List<Image> images = data.getParcelableArrayListExtra("ImagePickerImages");
                    if (images != null && !images.isEmpty()) {
                        String path = images.get(0).getPath();
                        this.loadPhoto(this.selectedImagePath = path);
                    }
                }
            } else {
                // Any non-OK result clears the chosen path and closes the screen.
                imagePickerReturned = true;
                selectedImagePath = null;
                AnalyticsHub.logEvent("close");
                if (getActivity() != null && this.isActive()) {
                    this.getActivity().finish();
                }
            }
        }
    }

    /**
     * Created in onCreate, so loadPhoto's delayed clicks run on the thread that created it. Only a
     * weak reference to the fragment is stored.
     */
    static final class FragmentHandler extends Handler {
        private WeakReference<Fragment> fragmentRef;

        public FragmentHandler(Fragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }
    }

    /**
     * Holds the generate button and frame picker from the edit-mode bottom bar, which onViewReady
     * binds through ButterKnife. Its unbinder is released in onDestroyView.
     */
    static class PhotoFrameHolder {
        @BindView(R.id.generate_btn)
        Button mGenerateBtn;
        @BindView(R.id.group_picker)
        FrameGroupPicker mGroupPicker;
        Unbinder unbinder;

        PhotoFrameHolder(View view) {
            this.unbinder = ButterKnife.bind(this, view);
        }
    }
}
