/*
 * Lets the user choose a color image and a depth image, either one at a time through a folder-mode
 * image picker or as a pair from the gallery screen, then name the post and submit it through the
 * presenter. Every image path is shown via Glide, and only a successful load copies it into
 * colorPath or depthPath; refreshSubmitState then derives which input block shows and whether
 * submit is enabled from those two paths and title. Picked paths survive recreation through the
 * saved state and are reloaded in onResume. One dialog field holds whichever confirm, success or
 * failure dialog is up, and each step logs an analytics event tagged with the launch source.
 */
package com.selbelor.lucidpix.ui.share2gallery;

import timber.log.Timber;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.jakewharton.rxbinding3.view.RxView;
import com.jakewharton.rxbinding3.widget.RxTextView;
import com.bumptech.glide.load.Transformation;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.inappmessaging.FirebaseInAppMessaging;
import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.data.repository.PostRepository;
import com.selbelor.lucidpix.model.photo.IPhoto;
import com.selbelor.lucidpix.ui.base.BaseActivity;
import com.selbelor.lucidpix.ui.base.widget.CustomEditText;
import com.selbelor.lucidpix.ui.dialog.LPDialog;
import com.selbelor.lucidpix.ui.dialog.LPDialogBuilder;
import com.selbelor.lucidpix.ui.gallery.GalleryActivity;
import com.selbelor.lucidpix.utils.ActivityLauncher;
import com.selbelor.lucidpix.utils.ViewUtils;
import com.selbelor.lucidpix.utils.analytics.AnalyticsHub;
import com.selbelor.lucidpix.utils.rx.SchedulerProvider;
import com.nguyenhoanglam.imagepicker.model.Image;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

public class Share2GalleryActivity extends BaseActivity implements Share2GalleryContract.View {

    /**
     * Request code that onActivityResult matches to treat a result as coming from the image
     * picker.
     */
    private static final int PICKER_REQUEST_CODE = 100;
    /**
     * Request code passed to GalleryActivity.startForResult and matched when a photo comes back
     * from the gallery screen.
     */
    private static int galleryRequestCode = 10001;

    @BindView(R.id.activity_container)
    ConstraintLayout mRootLayout;
    @BindView(R.id.toolbar)
    Toolbar mToolBar;

    @BindView(R.id.block_alternative)
    Group             mAlternativeGroup;
    @BindView(R.id.block_input)
    Group             mInputGroup;
    @BindView(R.id.fetch_3d_photo)
    AppCompatButton   mFetchPhoto;
    @BindView(R.id.submit)
    AppCompatButton   mSubmit;
    @BindView(R.id.post_name_root)
    TextInputLayout   mTextInputLayout;

    @BindView(R.id.title_h1)
    TextView mTitleH1;
    @BindView(R.id.title_h2)
    TextView mTitleH2;
    @BindView(R.id.or_divider_text)
    TextView mOrText;


    @SuppressWarnings("WeakerAccess")
    @BindView(R.id.post_name)
    CustomEditText mTitleInput;

    @SuppressWarnings("WeakerAccess")
    @BindView(R.id.post_color_image)
    ConstraintLayout  mColorLayout;
    @SuppressWarnings("WeakerAccess")
    @BindView(R.id.post_depth_image)
    ConstraintLayout  mDepthLayout;
    /**
     * Holders for the two included image cells, created in onCreate after ButterKnife.bind because
     * they read mColorLayout and mDepthLayout.
     */
    private IncludedLayoutHolder colorHolder;
    private IncludedLayoutHolder depthHolder;

    /**
     * Paths of images that actually loaded. They start from the intent extras (null when absent,
     * which TextUtils.isEmpty treats like "") and afterwards change only in the Glide listener of
     * loadImage.
     */
    private String       colorPath = "";
    private String       depthPath = "";
    /**
     * Title as last committed by onTitleEditorDone; typing alone does not update it.
     */
    private String       title     = "";
    private RequestOptions glideOptions;
    /**
     * Lets the first refresh with both images and no title pass without showing the missing-title
     * error.
     */
    private boolean      titleWarningShown;
    /**
     * Which slot the next picker result fills; saved in state so it is still known if the activity
     * is recreated while the picker is open.
     */
    private boolean      depthSelected;
    private LPDialog     dialog;
    /**
     * Launch source from the intent, 0 when absent, attached to every analytics event.
     */
    private int          source;
    /**
     * Paths most recently chosen, kept apart from colorPath and depthPath so they can be saved and
     * reloaded on resume even before a load has finished.
     */
    private String       selectedRgbPath;
    private String       selectedDepthPath;
    private Share2GalleryContract.Presenter presenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share2gallery);

        Intent intent = getIntent();
        if (intent != null) {
            colorPath = intent.getStringExtra("key_image_color_path");
            depthPath = intent.getStringExtra("key_image_depth_path");
            source = intent.getIntExtra("extra_source", 0);
        }

        // The presenter gets the activity's compositeDisposable, the scheduler provider and a post
        // repository; it is attached below, once the views are bound.
        presenter = new Share2GalleryPresenter<>(compositeDisposable, SchedulerProvider.getInstance(),
                new PostRepository());

        // Binding must follow setContentView, and the holders need mColorLayout and mDepthLayout
        // bound first.
        unbinder = ButterKnife.bind(this);
        colorHolder = new IncludedLayoutHolder(mColorLayout);
        depthHolder = new IncludedLayoutHolder(mDepthLayout);

        presenter.onAttach(this);

        setSupportActionBar(mToolBar);
        // no title inside the app bar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mToolBar.setNavigationIcon(AppCompatResources.getDrawable(this, R.drawable
                .ic_icon_back));

        // Each click stream keeps only the first event in any one-second window, so a double tap
        // opens one picker or one confirm dialog. The text stream only turns the counter on.
        compositeDisposable.addAll(
                RxView.clicks(mFetchPhoto).throttleFirst(1, TimeUnit.SECONDS).subscribe(this::onGalleryClicked),
                RxView.clicks(mSubmit).throttleFirst(1, TimeUnit.SECONDS).subscribe(this::onSubmitClicked),
                RxView.clicks(mColorLayout).throttleFirst(1, TimeUnit.SECONDS).subscribe(this::onColorClicked),
                RxView.clicks(mDepthLayout).throttleFirst(1, TimeUnit.SECONDS).subscribe(this::onDepthClicked),
                RxTextView.textChanges(mTitleInput).throttleFirst(1, TimeUnit.SECONDS)
                        .subscribe(sequence -> onTitleChanged((CharSequence) sequence))
        );

        // Only Done, Send and Go commit the title; returning false for other actions leaves them
        // to the default handling.
        mTitleInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_DONE
                    && actionId != EditorInfo.IME_ACTION_SEND
                    && actionId != EditorInfo.IME_ACTION_GO
            ) {
                return false;
            }

            onTitleEditorDone();
            return true;
        });

        // The custom edit text's key-changed callback commits the title the same way.
        mTitleInput.setKeyChangedListener(this::onTitleEditorDone);

        // Glide options must exist before setupImageHolder runs, since loadImage applies them:
        // prefer RGB_565 decoding (2 bytes per pixel instead of 4), then center-crop and round the
        // corners by the item radius in pixels.
        int itemRadius = (int) getResources().getDimension(R.dimen.item_border_radius);
        glideOptions = ((RequestOptions) new RequestOptions()
                .format(com.bumptech.glide.load.DecodeFormat.PREFER_RGB_565))
                .transform(new Transformation[]{new CenterCrop(), new RoundedCorners(itemRadius)});

        // On devices flagged for compact text the button text autosizes uniformly between 5sp and
        // 11sp in 1sp steps.
        if (ViewUtils.needsCompactText()) {
            mFetchPhoto.setAutoSizeTextTypeUniformWithConfiguration(5, 11, 1, TypedValue
                    .COMPLEX_UNIT_SP);
        }

        // Both cells are set up and any intent paths start loading; the refresh right after sees
        // only the intent values, and each load result refreshes again later.
        setupImageHolder(true);
        setupImageHolder(false);

        refreshSubmitState();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-reads the title so the submit state matches the field after returning from another
        // screen.
        onTitleEditorDone();

        // onRestoreInstanceState runs before onResume, so selections saved across recreation are
        // reloaded here. A result that has just been picked is loaded both in onActivityResult and
        // here, since results arrive before onResume.
        if (!TextUtils.isEmpty(selectedRgbPath)) {
            loadImage(selectedRgbPath, false);
        }
        if (!TextUtils.isEmpty(selectedDepthPath)) {
            loadImage(selectedDepthPath, true);
        }

        // Fires the in-app messaging trigger each time the screen resumes.
        FirebaseInAppMessaging.getInstance().triggerEvent("inAppMsg_postGallery");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the picked paths and target slot are saved; colorPath and depthPath come back
        // through the reload, and title through onTitleEditorDone reading the field.
        outState.putBoolean("key_is_depth_selected", depthSelected);
        outState.putString("key_selected_rgb_path", selectedRgbPath);
        outState.putString("key_selected_depth_path", selectedDepthPath);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
        if (inState != null) {
            // Missing keys fall back to false and null, which onResume treats as nothing to
            // reload.
            depthSelected = inState.getBoolean("key_is_depth_selected", false);
            selectedRgbPath = inState.getString("key_selected_rgb_path", null);
            selectedDepthPath = inState.getString("key_selected_depth_path", null);
        }
    }

    @Override
    public void onDestroy() {
        // Closes any open dialog so it is not left attached to a window that is going away.
        dismissDialog();

        glideOptions = null;

        // The null check guards against the view field no longer being bound.
        if (mTitleInput != null) {
            mTitleInput.setKeyChangedListener(null);
            mTitleInput.setOnEditorActionListener(null);
        }
        presenter.onDetach();
        super.onDestroy();
    }

    /**
     * Confirmation is asked only when both loaded paths and the committed title are non-empty.
     * Otherwise the current field text is committed, which refreshes the state and may show the
     * missing-title error.
     */
    private void onSubmitClicked(Unit unit) throws Exception {
        boolean startSubmit = !TextUtils.isEmpty(colorPath)
                && !TextUtils.isEmpty(depthPath)
                && !TextUtils.isEmpty(title);

        if (!startSubmit) {
            onTitleEditorDone();
            return;
        }

        // The single dialog field is about to be replaced, so any earlier dialog is closed first.
        dismissDialog();

        LPDialog confirmDialog = new LPDialogBuilder(this);
        confirmDialog.cancelable = true;
        dialog = confirmDialog
                .withTitle(R.string.sumbit_3d_photo_confirm_dl_title)
                .withMessage(R.string.sumbit_3d_photo_confirm_dl_msg)
                .withPositiveButton(R.string.confirm, this::onSubmitConfirmed)
                .withNegativeButton(R.string.dialog_negative, this::onSubmitCancelled);

        if (dialog != null) {
            dialog.show();
            trackEvent("submit_3d_photo_confirm_dl_show");
        }
    }

    private void onColorClicked(Unit unit) throws Exception {
        pickImage(false);
    }

    private void onDepthClicked(Unit unit) throws Exception {
        pickImage(true);
    }

    /**
     * Only enables the character counter; refreshSubmitState may turn it off again while the
     * missing-title error is shown.
     */
    private void onTitleChanged(CharSequence ignore) throws Exception {
        if (!mTextInputLayout.isCounterEnabled()) {
            mTextInputLayout.setCounterEnabled(true);
        }
    }

    /**
     * Prepares one cell: sets the hint text, widens the hint to the full cell (percent 1) on
     * compact-text devices or to half otherwise, shows both the empty group and the image view,
     * and starts a load if the intent gave a path for that slot. The load result later decides
     * which of the two stays visible.
     */
    private void setupImageHolder(boolean isDepth) {
        IncludedLayoutHolder holder = isDepth ? depthHolder : colorHolder;
        holder.xEmptyNote.setText(getString(isDepth ?
                R.string.tap_to_choose_depth_image :
                R.string.tap_to_choose_color_image));

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)
                holder.xEmptyNote.getLayoutParams();
        params.matchConstraintPercentWidth = ViewUtils.needsCompactText() ? 1 : 0.5f;

        holder.xEmptyGroup.setVisibility(View.VISIBLE);
        holder.xPostImage.setVisibility(View.VISIBLE);
        String path = isDepth ? this.depthPath : this.colorPath;
        if (!TextUtils.isEmpty(path)) {
            loadImage(isDepth ? this.depthPath : this.colorPath, isDepth);
        }
    }

    @Override
    public final void showLoading() {
        super.hideProgress();
        progressDialog = ActivityLauncher.showProgressDialog(this,
                getString(R.string.submit_loading_message));
    }

    @Override
    public final void hideLoading()
    {
        super.hideProgress();
    }

    /**
     * Closes the shared dialog if it is showing and always drops the reference, so a second call
     * does nothing.
     */
    private void dismissDialog() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
    }

    private void onSubmitConfirmed(LPDialog ignore) {
        trackEvent("submit_3d_photo_confirm_dl_click_posi");
        submitPost();
    }

    private void onSubmitCancelled(LPDialog ignore) {
        trackEvent("submit_3d_photo_confirm_dl_click_nega");
    }

    /**
     * Hands the current loaded paths and title to the presenter and logs the title with the submit
     * event. Confirm and retry both come here, so a retry resends whatever values are current.
     */
    private void submitPost() {
        presenter.submit(colorPath, depthPath, title);
        Bundle bundle = new Bundle();
        bundle.putString("extra", title);
        trackEventWithBundle("s2g_3d_photo_submit", bundle);
    }

    private void onSuccessConfirmed(LPDialog ignore) {
        trackEvent("submit_3d_photo_su_dl_posi");
        // A successful post closes this screen once the user acknowledges it.
        finish();
    }

    private void onRetryClicked(LPDialog ignore) {
        trackEvent("submit_3d_photo_fa_dl_posi");
        submitPost();
    }

    private void onFailureCancelled(LPDialog ignore) {
        trackEvent("submit_3d_photo_fa_dl_nega");
    }

    /**
     * Exactly one group is visible: the alternative block while no image has loaded, the input
     * block once either has.
     */
    private void toggleInputGroup(boolean withAnyImage) {
        mAlternativeGroup.setVisibility(withAnyImage ? View.GONE : View.VISIBLE);
        mInputGroup.setVisibility(withAnyImage ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * The target slot is recorded before the picker starts, since onActivityResult routes the
     * returned image by depthSelected. Folder mode with single selection is requested.
     */
    private void pickImage(boolean isDepth) {
        trackEvent("s2g_photo_picker");

        depthSelected = isDepth;
        com.nguyenhoanglam.imagepicker.ui.imagepicker.ImagePicker.with(this)
                .setFolderMode(true)
                .setMultipleMode(false)
                .start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The first returned image fills the slot chosen in pickImage. The result event is logged
        // even on cancel or an empty list, then with an empty item name.
        if (requestCode == PICKER_REQUEST_CODE) {
            Image image = null;
            if ((resultCode == RESULT_OK) && (data != null)) {
                ArrayList<Image> images = data.getParcelableArrayListExtra("ImagePickerImages");

                if ((images != null)) {
                    if (!images.isEmpty()) {
                        image = images.get(0);
                        if (depthSelected) {
                            selectedDepthPath = image.getPath();
                        } else {
                            selectedRgbPath = image.getPath();
                        }
                        loadImage(image.getPath(), depthSelected);
                    }
                }
            }
            Bundle bundle = new Bundle();
            bundle.putString("extra", depthSelected ? "depth" : "rgb");
            bundle.putString("item_name", image != null ? image.getName() : "");
            trackEventWithBundle("s2g_photo_picker_res", bundle);

        } else if (requestCode == galleryRequestCode && resultCode == RESULT_OK && data != null) {
            // One gallery photo supplies both slots at once, depth from getDepthPath and color
            // from getRgbPath; each load then updates its own cell.
            IPhoto photo = (IPhoto) data.getParcelableExtra("photo");
            if (photo != null) {
                String[] paths = new String[]{photo.getDepthPath(), photo.getRgbPath()};
                selectedDepthPath = paths[0];
                selectedRgbPath = paths[1];
                loadImage(paths[0], true);
                loadImage(paths[1], false);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Loads a path into the color or depth cell with the shared options and reports the outcome
     * through updateHolder. Both callbacks return false so Glide still handles the target as
     * usual. Loading is asynchronous, so the submit state changes only when a callback fires: a
     * failed depth load, for instance, leaves depthPath as "" and keeps submit disabled.
     */
    private void loadImage(final String imagePath, final boolean isDepth) {
        Timber.d("s2g:asyncLoadImage:imagePath[%s]", imagePath);
        Glide.with(this)
                .load(imagePath)
                .apply(glideOptions)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public final boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        Timber.d("s2g:asyncLoadImage.onResourceReady:imagePath[%s]", imagePath);

                        updateHolder(true);
                        return false;
                    }

                    @Override
                    public final boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        Timber.d("s2g:asyncLoadImage.onLoadFailed:imagePath[%s]", imagePath);
                        updateHolder(false);
                        return false;
                    }

                    // On success the empty hint hides and the image shows; on failure the reverse,
                    // and the slot's path is cleared so refreshSubmitState sees no image there.
                    private void updateHolder(boolean loadSuccess) {
                        IncludedLayoutHolder holder = isDepth ? depthHolder : colorHolder;
                        holder.xEmptyGroup.setVisibility(loadSuccess ? View.GONE : View.VISIBLE);
                        holder.xPostImage.setVisibility(loadSuccess ? View.VISIBLE : View.GONE);
                        if (isDepth) {
                            depthPath = loadSuccess ? imagePath : "";
                        } else {
                            colorPath = loadSuccess ? imagePath : "";
                        }

                        refreshSubmitState();
                    }
                })
                .into(isDepth ? depthHolder.xPostImage : colorHolder.xPostImage);
    }

    private void refreshSubmitState() {

        Timber.d("s2g:updateSubmission mColorImagePath[%s], mDepthImagePath[%s]", colorPath, depthPath);

        boolean hasColor = !TextUtils.isEmpty(colorPath);
        boolean hasDepth = !TextUtils.isEmpty(depthPath);

        // A single loaded image already switches to the input block, although submit needs both.
        toggleInputGroup(hasColor || hasDepth);

        // With both images, an empty title disables submit and, except the first time, shows the
        // missing-title error with the counter hidden. A non-empty title shows the counter and
        // enables submit only within the counter's maximum: with a maximum of 30, a 31-character
        // title shows the length error and keeps submit disabled.
        boolean hasImages = (hasColor && hasDepth);
        if (hasImages) {
            if (TextUtils.isEmpty(title)) {
                mSubmit.setEnabled(false);

                if (!titleWarningShown) {
                    // do not show input status the first time the input box is seen
                    titleWarningShown = true;
                    // Returning here skips the error text, but submit has already been disabled.
                    return;
                }

                mTextInputLayout.setCounterEnabled(false);
                mTextInputLayout.setError(getString(R.string.share2gallery_lost_title));
            }
            else {
                mTextInputLayout.setCounterEnabled(true);
                if (title.length() > mTextInputLayout.getCounterMaxLength()) {
                    mTextInputLayout.setError(getString(R.string.input_maximum_texts));
                    mSubmit.setEnabled(false);
                }
                else{

                    // Clearing the error and turning error mode off removes the error line below
                    // the field.
                    mTextInputLayout.setError(null);
                    mTextInputLayout.setErrorEnabled(false);

                    mSubmit.setEnabled(true);
                }
            }
        }
        else {
            // Missing either image always keeps submit disabled, whatever the title.
            mSubmit.setEnabled(false);
        }
    }

    /**
     * Commits the field text into title (null or empty text becomes ""), hides the soft keyboard
     * if the root layout reports it shown, and recomputes the submit state. It runs on editor
     * actions, the key-changed callback, onResume and a submit tap with incomplete input.
     */
    @SuppressWarnings("WeakerAccess")
    final void onTitleEditorDone() {
        Editable editable = mTitleInput.getText();
        Timber.d("s2g:onEditorResult [%s]", editable);
        title = TextUtils.isEmpty(editable) ? "" : editable.toString();

        if (ViewUtils.isKeyboardShown(mRootLayout)) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mTitleInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        refreshSubmitState();
    }

    /**
     * Views of one included image cell, bound inside the given container so the same ids resolve
     * separately for the color cell and the depth cell.
     */
    static class IncludedLayoutHolder {
        @BindView(R.id.group_empty_image)
        Group     xEmptyGroup;
        @BindView(R.id.item_add_note)
        TextView  xEmptyNote;
        @BindView(R.id.item_local_photo)
        ImageView xPostImage;

        IncludedLayoutHolder(View containerView) {
            ButterKnife.bind(this, containerView);
        }
    }

    private void trackEvent(String eventName) {
        trackEventWithBundle(eventName, new Bundle());
    }

    /**
     * Every event carries the launch source; the bundle passed in gets the extra key itself.
     */
    private void trackEventWithBundle(String eventName, Bundle bundle) {
        bundle.putInt("source", source);
        AnalyticsHub.logEventWithParams(eventName, bundle);
    }

    @Override
    public final void showResult(boolean succeed) {

        if (succeed) {
            dismissDialog();
            LPDialog successDialog = new LPDialogBuilder(getContext());
            successDialog.iconRes = R.drawable.ic_check_success;
            successDialog.titleText = getString(R.string.submit_succeed_title);
            successDialog.messageText = getString(R.string.submit_succeed_message);
            dialog = successDialog
                    .withPositiveButton(R.string.retry_permission_ok, this::onSuccessConfirmed);
            if (dialog != null) {
                trackEvent("submit_3d_photo_su_dl_show");
                dialog.show();
            }
        } else {
            dismissDialog();
            LPDialog failureDialog = new LPDialogBuilder(getContext());
            failureDialog.iconRes = R.drawable.ic_screw_cross;
            failureDialog.titleText = getString(R.string.submit_failed_title);
            failureDialog.messageText = getString(R.string.submit_failed_message);
            dialog = failureDialog
                    .withPositiveButton(R.string.share_retry, this::onRetryClicked)
                    .withNegativeButton(R.string.fui_cancel, this::onFailureCancelled);
            if (dialog != null) {
                trackEvent("submit_3d_photo_fa_dl_show");
                dialog.show();
            }
        }
    }

    /**
     * Opens the gallery screen to fetch a full pair; its result is handled in onActivityResult
     * under galleryRequestCode.
     */
    private void onGalleryClicked(Unit ignore) throws Exception {
        trackEvent("s2g_3d_photo_picker");
        GalleryActivity.startForResult(this, galleryRequestCode);
    }
}
