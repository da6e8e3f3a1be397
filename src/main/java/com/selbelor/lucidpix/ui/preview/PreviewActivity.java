/*
 * Shows a 3D photo and runs the user's actions on it. onCreate reads the photo and options from
 * the intent, builds a PreviewPresenter from preference, reward, repository, invite and web-link
 * sources, adds the scene fragment into the content layout, and waits for the first layout to size
 * the viewer. Choices from the simple-flow picker, the share row and sheet, the face adjust panel
 * and the premium panel arrive as calls on this activity. It passes the work to SceneImplFragment
 * or to the presenter, and the presenter answers through the PreviewView callbacks. The static
 * nested listeners keep a reference back to the activity and read its package-private fields
 * directly, so those fields are the shared state: the current photo and filter, the save results,
 * the face strength, the open sheet and the pending ad action. Premium state is the presenter's
 * flag or the billing view model's status, and it is checked again when subscriptions change or a
 * rewarded video completes.
 */
package com.selbelor.lucidpix.ui.preview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.renderscript.Float2;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.google.android.material.button.MaterialButton;
import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideos;

import logging.core.Logger;

import com.selbelor.lucidpix.LucidPixApplication;
import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.ads.AdConfig;
import com.selbelor.lucidpix.billingmodule.viewmodels.PremiumViewModel;
import com.selbelor.lucidpix.data.preferences.SharedPrefsAppPreferences;
import com.selbelor.lucidpix.data.repository.RepositoryFactory;
import com.selbelor.lucidpix.data.repository.referral.FirebaseInviteRepository;
import com.selbelor.lucidpix.data.repository.referral.FirebaseRewardRepository;
import com.selbelor.lucidpix.data.repository.weblink.WebLinkRepositoryImpl;
import com.selbelor.lucidpix.model.gallery.IGalleryItem;
import com.selbelor.lucidpix.model.photo.BasicPhoto;
import com.selbelor.lucidpix.model.photo.IPhoto;
import com.selbelor.lucidpix.ui.base.BaseActivity;
import com.selbelor.lucidpix.ui.edit.texteditor.TextEditorActivity;
import com.selbelor.lucidpix.ui.main.MainActivity;
import com.selbelor.lucidpix.ui.premium.PremiumActivity;
import com.selbelor.lucidpix.ui.preview.display.SceneImplFragment;
import com.selbelor.lucidpix.ui.preview.view.ConstraintMarkLayout;
import com.selbelor.lucidpix.ui.preview.view.FaceAdjustView;
import com.selbelor.lucidpix.ui.preview.view.GalleryItemDetailView;
import com.selbelor.lucidpix.ui.preview.view.PremiumSubscribeView;
import com.selbelor.lucidpix.ui.preview.view.ShareVideoView;
import com.selbelor.lucidpix.ui.preview.view.option.premium.ShareOptionPremium;
import com.selbelor.lucidpix.ui.preview.view.simpleflow.SimpleFlowPickerAdapter;
import com.selbelor.lucidpix.ui.preview.view.simpleflow.SimpleFlowPremium;
import com.selbelor.lucidpix.ui.share2gallery.Share2GalleryActivity;
import com.selbelor.lucidpix.ui.share2gallery.nextsheet.ANextAdapter;
import com.selbelor.lucidpix.ui.share2gallery.nextsheet.GridOptionAdapter;
import com.selbelor.lucidpix.ui.share2gallery.nextsheet.NextSheet;
import com.selbelor.lucidpix.ui.share2gallery.nextsheet.NextSheetContract;
import com.selbelor.lucidpix.ui.share2gallery.nextsheet.OptionListAdapter;
import com.selbelor.lucidpix.ui.preview.view.option.item.OptionItem;
import com.selbelor.lucidpix.ui.preview.view.option.shortcut.AppOption;
import android.content.pm.ApplicationInfo;
import com.selbelor.lucidpix.utils.ActivityLauncher;
import com.selbelor.lucidpix.utils.ActivityUtils;
import com.selbelor.lucidpix.utils.BitmapUtils;
import com.selbelor.lucidpix.utils.ShareUtils;
import com.selbelor.lucidpix.utils.analytics.AnalyticsHub;
import com.selbelor.lucidpix.utils.analytics.AnalyticsLabels;
import com.selbelor.lucidpix.utils.rx.SchedulerProvider;
import com.selbelor.render.filter.BokehFilter;
import com.selbelor.render.filter.Filter;
import com.selbelor.render.filter.KuwaharaFilter;
import com.selbelor.render.filter.LookupFilter;
import com.selbelor.render.filter.LuminanceThresholdFilter;
import com.selbelor.render.filter.MonochromeFilter;
import com.selbelor.render.filter.PixelationFilter;
import com.selbelor.render.filter.PosterizeFilter;
import com.selbelor.render.filter.SaturationFilter;
import com.selbelor.render.filter.SolarizeFilter;
import com.selbelor.render.filter.SwirlFilter;
import com.selbelor.render.filter.VibranceFilter;
import com.selbelor.render.filter.VignetteFilter;
import com.selbelor.render.filter.WhiteBalanceFilter;
import com.selbelor.render.filter.ZoomBlurFilter;
import com.selbelor.uniform.Uniform;
import com.selbelor.util.DensityUtils;
import com.selbelor.util.ScreenUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The preview screen: shows a 3D photo in SceneImplFragment and runs the actions on it (filters from
 * the simple-flow picker, save as glTF, depth map, video, bokeh, face adjust, shares, links, watermark
 * removal, rate dialog). The actions themselves go through PreviewPresenter.
 */
public class PreviewActivity extends BaseActivity implements PreviewContract.PreviewView,
        SceneImplFragment.ChildListener, SimpleFlowPickerAdapter.ActionListener {

    /**
     * Intent extra keys. onCreate reads EXTRA_SOURCE and EXTRA_GALLERY_ITEM, but neither launch
     * helper below puts them, so when only those helpers are used the source is 0 and the gallery
     * item is null.
     */
    static final String EXTRA_PHOTO = "extra_photo";
    static final String EXTRA_SOURCE = "extra_source";
    static final String EXTRA_GALLERY_ITEM = "extra_gallery_item";
    static final String EXTRA_UNLOCKED = "extra_unlocked";
    static final String EXTRA_GROUP_KEY = "extra_group_key";
    static final String EXTRA_EDIT_MODE = "extra_edit_mode";
    static final String EXTRA_INIT_PROGRESS = "extra_init_progress";
    static final String EXTRA_FROM = "extra_from";
    /**
     * The text editor answers on this request code with the edited photo under "photo".
     */
    static final int REQUEST_TEXT_EDITOR = 1450;
    /**
     * The SKU that the unlock-premium button passes to presenter.openShareTarget.
     */
    static final String SKU_REMOVE_WATERMARK = "remove_watermark";
    /** PremiumActivity opens on this request code, as from the text editor's subscribe offer. */
    static final int REQUEST_PREMIUM = 107;

    /**
     * Views of activity_preview. onCreate uses them only after setContentView and
     * ButterKnife.bind, and every listener set in onCreate needs them bound.
     */
    ConstraintLayout mPreviewRoot;
    Toolbar mToolbar;
    ConstraintMarkLayout mContentLayout;
    View mPreviewBottomLayout;
    ViewGroup mPreviewBottomInnerImFlow;
    RecyclerView mShareIMPicker;
    View mTitleLine;
    View mTitleText;
    Group mTooMuchGroup;
    View mMoreBg;
    RecyclerView mShareIMPickerMore;
    View mCloseTooMuch;
    ViewGroup mPreviewBottomInnerSimpleFlow;
    RecyclerView mSimpleFlowPicker;
    ShareVideoView mSaveVideoLayout;
    PremiumSubscribeView mPremiumSubscribeView;
    ConstraintLayout mPremiumBottomView;
    Button mUnlockPremiumBtn;
    GalleryItemDetailView mGalleryPostDetailView;
    FaceAdjustView mFaceAdjustView;
    ImageView mNarrow;
    MaterialButton mFollowBtn;

    /** False once the image is too tall for the XML layout and the bottom panels were collapsed. */
    boolean isLayoutByXmlOnly = true;
    /**
     * Read from EXTRA_SOURCE with default 0. It goes to presenter.selectPosition, to the analytics
     * source label, to the text editor, and to handleSourceType.
     */
    int sourceType;
    /** Face adjust strength 0..100, as last confirmed by the face adjust view; 40 until then. */
    int viewerPadding = 40;
    /** The share sheet while it is shown. */
    NextSheet sceneView;
    /** The action waiting for a rewarded video; 5 is the watermark removal. */
    int pendingAdAction;

    /**
     * The photo on screen. onPhotoUpdated replaces it, while saveDepthMap and shareTo read the
     * intent's EXTRA_PHOTO again when they need the photo the screen was opened with.
     */
    IPhoto photo;
    IGalleryItem<Object> galleryItem;
    /**
     * Together with isPremiumUser, decides whether the scene fragment starts unlocked.
     */
    boolean unlocked;
    /**
     * Float.MIN_VALUE when the extra is absent; it is passed to SceneImplFragment.newInstance
     * unchanged.
     */
    float initProgress = Float.MIN_VALUE;
    /**
     * Passed through Boolean.parseBoolean, so only the text "true" in any letter case gives true,
     * and null gives false.
     */
    String from;

    /**
     * Created and attached in onCreate, then released and detached in onDestroy. Every PreviewView
     * callback below is its answer.
     */
    PreviewPresenter<PreviewContract.PreviewView, Object> presenter;
    RateDialogController rateDialogController;
    SceneImplFragment sceneFragment;
    /**
     * Stays null until onCreate creates it, which is why isPremiumUser checks it for null.
     */
    PremiumViewModel premiumViewModel;
    SimpleFlowPickerAdapter simpleFlowAdapter;
    /**
     * Filled once in onCreate; it lists the panels that collapseSiblingPanels may hide.
     */
    List<Integer> bottomPanelIds;
    /**
     * Made when the activity is built. MoPub gets it in onCreate and loses it in onDestroy, where
     * the listener is set back to null.
     */
    final MoPubRewardedVideoListener rewardedVideoListener = new RewardedVideoListener(this);

    /**
     * Null means no filter. showFilterPanel steps from this filter's name to the next one.
     */
    Filter currentFilter;
    /** Results of the last actions: the saved glTF photo, rendered video and invite link. */
    IPhoto savedPhoto;
    /**
     * When this is set, shareTo sends this video instead of the photo.
     */
    File renderedVideo;
    String inviteLink;
    /**
     * getDepthSaveState turns true into state 2 and false into 0.
     */
    boolean depthSaved;
    /**
     * Non-null only while the progress dialog from showSaveDialog is open.
     */
    private android.app.ProgressDialog saveDialog;

    /**
     * Starts with only the photo, so the other options take their defaults in onCreate: unlocked
     * false, initProgress Float.MIN_VALUE, from null.
     */
    public static void launch(Activity activity, IPhoto iPhoto, int requestCode) {
        activity.startActivityForResult(new Intent(activity, PreviewActivity.class).putExtra(EXTRA_PHOTO, iPhoto),
                requestCode);
    }

    /**
     * Starts without waiting for a result. EXTRA_GROUP_KEY and EXTRA_EDIT_MODE are put on the
     * intent, and so are the options that onCreate reads.
     */
    public static void launchWithOptions(Context context, IPhoto iPhoto, boolean unlocked, String groupKey,
                                         int editMode, float initProgress, String from) {
        Intent intent = new Intent(context, PreviewActivity.class)
                .putExtra(EXTRA_PHOTO, iPhoto)
                .putExtra(EXTRA_UNLOCKED, unlocked)
                .putExtra(EXTRA_GROUP_KEY, groupKey)
                .putExtra(EXTRA_EDIT_MODE, editMode)
                .putExtra(EXTRA_INIT_PROGRESS, initProgress)
                .putExtra(EXTRA_FROM, from);
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
        // is not an activity, such as an application or service context.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before ButterKnife.bind, and bind must come before any use of a
        // view field.
        setContentView(R.layout.activity_preview);
        Intent intent = getIntent();
        photo = intent.getParcelableExtra(EXTRA_PHOTO);
        sourceType = intent.getIntExtra(EXTRA_SOURCE, 0);
        galleryItem = intent.getParcelableExtra(EXTRA_GALLERY_ITEM);
        unlocked = intent.getBooleanExtra(EXTRA_UNLOCKED, false);
        initProgress = intent.getFloatExtra(EXTRA_INIT_PROGRESS, Float.MIN_VALUE);
        from = intent.getStringExtra(EXTRA_FROM);

        // BottomPanelIds reads mSimpleFlowPicker and the toolbar is set from mToolbar, so both
        // must come after this bind.
        unbinder = ButterKnife.bind(this);
        setSupportActionBar(mToolbar);
        mToolbar.setNavigationOnClickListener(v -> onBackPressed());
        bottomPanelIds = new BottomPanelIds(this);

        // The presenter shares the base activity's compositeDisposable, so its subscriptions end
        // with the activity's.
        presenter = new PreviewPresenter<>(compositeDisposable, SchedulerProvider.getInstance(),
                new SharedPrefsAppPreferences(this), new FirebaseRewardRepository(),
                RepositoryFactory.getInstance(this).getRepository(), new FirebaseInviteRepository(),
                new WebLinkRepositoryImpl());
        // The view is attached before selectPosition, applyAdjustment and onActivate, because any
        // of those may call back into the view.
        presenter.attachView(this);
        presenter.selectPosition(sourceType);
        rateDialogController = new RateDialogController("preview");
        presenter.applyAdjustment(rateDialogController);
        presenter.onActivate();

        // The view model is created before the observer is added and before the first
        // isPremiumUser call below, so premium checks can already read its status.
        premiumViewModel = new ViewModelProvider(this,
                ViewModelProvider.AndroidViewModelFactory.getInstance(getApplication())).get(PremiumViewModel.class);
        premiumViewModel.subscriptions.observe(this, new PremiumStatusObserver(this));
        // The rewarded video listener is set on the MoPub static API, and onDestroy clears it.
        MoPubRewardedVideos.setRewardedVideoListener(rewardedVideoListener);

        simpleFlowAdapter = new SimpleFlowPickerAdapter(compositeDisposable, this);
        mSimpleFlowPicker.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        // PickerItemDecoration spaces the picker's first, middle and last items differently.
        mSimpleFlowPicker.addItemDecoration(new PickerItemDecoration(this));
        mSimpleFlowPicker.setAdapter(simpleFlowAdapter);
        mShareIMPicker.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        // Fills the horizontal share row with the apps that take an image.
        setupShareAdapters();

        mGalleryPostDetailView.setListener(new GalleryDetailListener(this));
        mFaceAdjustView.setListener(new FaceAdjustListener(this));
        mUnlockPremiumBtn.setOnClickListener(v -> presenter.openShareTarget(this, SKU_REMOVE_WATERMARK));
        // The three buttons of the premium panel call removeWatermark, watchRewardedVideo and
        // requestInviteLink below.
        mPremiumBottomView.findViewById(R.id.rm_watermark).setOnClickListener(v -> removeWatermark());
        mPremiumBottomView.findViewById(R.id.watch_video_btn).setOnClickListener(v -> watchRewardedVideo());
        mPremiumBottomView.findViewById(R.id.invite_friends_btn).setOnClickListener(v -> requestInviteLink());
        mPremiumSubscribeView.setOnClickListener(new PremiumSubscribeView.SubscribeListener() {
            @Override
            public void onSubscribeClick() {
                Bundle bundle = new Bundle();
                bundle.putString("source", AnalyticsLabels.getSourceName(sourceType));
                AnalyticsHub.logEventWithParams("premium_bottom_subs_btn_click", bundle);
                // onActivityResult ignores REQUEST_PREMIUM. A purchase made there reaches this
                // screen through PremiumStatusObserver when the subscriptions LiveData changes.
                PremiumActivity.start(PreviewActivity.this, REQUEST_PREMIUM);
            }

            @Override
            public void onClose() {
            }
        });
        // The watermark options stay at hand while the watermark is on.
        mPremiumBottomView.setVisibility(isPremiumUser() ? View.GONE : View.VISIBLE);
        // The presenter reports the resulting state through showMessage, which sets this button's
        // text.
        mFollowBtn.setOnClickListener(v -> presenter.removeGalleryItem(galleryItem));
        // The same toggle as showAdLoading: the bottom layout's visibility is flipped.
        mNarrow.setOnClickListener(v -> setBottomPanelsVisible(mPreviewBottomLayout.getVisibility() != View.VISIBLE));
        mCloseTooMuch.setOnClickListener(v -> mTooMuchGroup.setVisibility(View.GONE));
        // Runs after attachView, because a community item asks the presenter through
        // showGalleryItem.
        handleSourceType(sourceType);

        // When the activity is recreated, the fragment manager restores the fragment under its
        // tag, so it is looked up first to avoid adding a second one.
        sceneFragment = (SceneImplFragment) getSupportFragmentManager().findFragmentByTag("SceneImplFragment");
        // With no photo, no fragment is made; sceneFragment stays null and every use below checks
        // for that.
        if (sceneFragment == null && photo != null) {
            sceneFragment = SceneImplFragment.newInstance(photo, unlocked || isPremiumUser(), initProgress,
                    Boolean.parseBoolean(from));
            ActivityUtils.addFragment(getSupportFragmentManager(), (Fragment) sceneFragment, mContentLayout.getId(),
                    "SceneImplFragment");
        }
        // Root and toolbar heights are only known after layout, so the viewer is sized by a
        // one-time global layout listener.
        mPreviewRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewerLayoutListener(this));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only after an ad was shown does it reload the share list and apply any premium state the
        // ad gave.
        if (presenter.isAdShown()) {
            presenter.refreshShareList();
            showRewardBadge();
        }
    }

    @Override
    public void onDestroy() {
        // MoPub's listener is static, so it is cleared first to keep callbacks from reaching a
        // destroyed activity.
        MoPubRewardedVideos.setRewardedVideoListener(null);
        presenter.releaseResources();
        presenter.detachView();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the text editor with data is used. Its photo arrives under
        // "photo".
        if (requestCode == REQUEST_TEXT_EDITOR && resultCode == RESULT_OK && data != null) {
            IPhoto edited = data.getParcelableExtra("photo");
            if (edited != null && sceneFragment != null) {
                // A new image makes the last glTF save stale, so savedPhoto is cleared before the
                // scene shows the edit.
                resetPhotoSaveStatus();
                sceneFragment.onImageEdited(edited);
            }
        }
    }

    /** The photo on screen: the edited one once the scene reports an edit. */
    IPhoto getCurrentPhoto() {
        return photo;
    }

    // ---- actions ----

    /** Applies a filter chosen in the filter panel to the viewer; null goes back to no filter. */
    public void onFilterSelected(Filter filter) {
        // Removes the bokeh tap listener; startBokeh sets it again after calling this method.
        mContentLayout.setOnMarkListener(null);
        currentFilter = filter;
        // The viewer has changed, so the glTF save state is reset.
        resetPhotoSaveStatus();
        if (sceneFragment != null) {
            // The scene always gets a render model: DefaultFilter stands in for null.
            sceneFragment.setRenderModel(filter != null ? filter : new com.selbelor.render.filter.DefaultFilter());
        }
    }

    /** Saves the viewer's asset as glTF, with the watermark unless it was removed. */
    public void saveAsGltf() {
        // The asset is null when there is no scene fragment. The watermark drawable is null for
        // premium users, so the save has no watermark.
        presenter.save3DAsset(sceneFragment == null ? null : sceneFragment.getGltfAsset(), currentFilter,
                isPremiumUser() ? null : R.drawable.preview_watermark);
    }

    /** Saves the shown depth map beside the photo the screen was opened with. */
    public void saveDepthMap() {
        // For an opened photo of type 1, the depth map is saved with the opened colour path and
        // timestamp but the current depth path. For any other type, the current photo is used as
        // it is.
        IPhoto opened = getIntent().getParcelableExtra(EXTRA_PHOTO);
        presenter.loadPhoto(opened.getType() != 1 ? getCurrentPhoto() : new BasicPhoto(
                opened.getRgbPath(), getCurrentPhoto().getDepthPath(), opened.getTimestamp()));
    }

    /** Renders the viewer into a video file; onRenderFinished gets the file. */
    public void renderVideo() {
        if (sceneFragment != null) {
            // The scene renders in the background; onRenderFinished receives the file, or null on
            // failure.
            sceneFragment.saveImage();
        }
    }

    /** Bokeh from a tap on the viewer, in the viewer's unit coordinates. */
    public void applyBokeh(float x, float y) {
        // The focus point goes to the presenter, which answers through showPremiumItems with new
        // uniforms.
        presenter.applyFocusPoint(new Float2(x, y));
    }

    /**
     * Turns the viewer's filter to bokeh and loads its parameters (depth map and its size) for the
     * current photo; each tap on the content then sets the focus point.
     */
    public void startBokeh() {
        // onFilterSelected clears the mark listener, so the bokeh listener has to be set after
        // this call.
        onFilterSelected(new BokehFilter());
        mContentLayout.setOnMarkListener(this::applyBokeh);
        // The presenter's answer comes back through showPremiumItems as uniforms for the viewer.
        presenter.savePhoto(getCurrentPhoto());
    }

    /** Face adjust: the scene makes new colour and depth files at this level. */
    public void adjustFace(int level) {
        if (sceneFragment != null) {
            // Each level change asks the scene to rebuild the face images. onFaceStrengthPreview
            // sends every step of the slider here.
            sceneFragment.onFaceDistortLevelChanged(level);
        }
    }

    /** Web link of the photo; shown in the share sheet when animate, copied otherwise. */
    public void requestWebLink(boolean animate) {
        // The presenter answers through showShareTitle when animate is true and through
        // showErrorMessage when it is false.
        presenter.loadPhotoWithAnimation(getCurrentPhoto(), animate);
    }

    public void requestInviteLink() {
        // The invite-friends button leads here. showInviteLink receives a link and opens the
        // chooser with it.
        presenter.toggleBottomPanel();
    }

    /**
     * Shares the rendered video (or the photo when no video is made yet) to one app or the chooser,
     * named as the upload of the photo the screen was opened with.
     */
    public void shareTo(String packageName) {
        // Uses the rendered video when there is one; otherwise it uses the revised colour file of
        // the current photo.
        File file = renderedVideo != null ? renderedVideo : new File(getCurrentPhoto().getRevisedRgbPath());
        // The MIME type follows the chosen file, and a null packageName gives the chooser. The
        // shared name is the base name of the opened photo's colour path.
        ShareUtils.shareFileWithOptions(this, file, renderedVideo != null ? "video/*" : "image/*",
                getString(R.string.app_name), ShareUtils.getShareText(), packageName,
                com.selbelor.util.FileUtils.getBaseName(((IPhoto) getIntent().getParcelableExtra(EXTRA_PHOTO)).getRgbPath()));
    }

    /** Watermark removal: a referral reward is used when there is one; otherwise the unlock options show. */
    public void removeWatermark() {
        // The presenter answers through setToolbarVisible.
        presenter.enterFaceAdjust();
    }

    public void watchRewardedVideo() {
        // Marks the load as a watermark-removal ad; showPremiumAfterAd reads this value.
        pendingAdAction = 5;
        // The progress stays up until hideAdLoading is called on load failure, playback error or
        // completion.
        showProgress();
        // Ad unit 2 is the same unit that onRewardedVideoCompleted matches before it grants the
        // reward.
        MoPubRewardedVideos.loadRewardedVideo(AdConfig.getAdUnitId(2));
    }

    // ---- SimpleFlowPickerAdapter.ActionListener ----

    @Override
    public boolean canHandle() {
        // The picker asks this before acting, so nothing runs when the activity is not active or
        // no scene exists.
        return isActive() && sceneFragment != null;
    }

    @Override
    public boolean isPremium() {
        return isPremiumUser();
    }

    @Override
    public void onAction(int actionType) {
        // A premium action chosen by a user who has not unlocked it shows the subscribe offer instead.
        if (SimpleFlowPremium.isPremiumFeature(actionType) && !isPremiumUser()) {
            mPremiumSubscribeView.show();
            return;
        }
        // Only these action types are handled here. Any other type is logged and dropped.
        switch (actionType) {
            case 1:
                showFilterPanel();
                break;
            case 2:
                // The editor gets the revised colour path and the depth path of the current photo.
                TextEditorActivity.start(this, sourceType, getCurrentPhoto().getRevisedRgbPath(),
                        getCurrentPhoto().getDepthPath());
                break;
            case 5:
                showNextSheet();
                break;
            case 6:
                startBokeh();
                break;
            default:
                Logger.debug("onAction: %d not handled here", new Object[] { actionType });
        }
    }

    // ---- SceneImplFragment.ChildListener ----

    @Override
    public void setLoading(boolean loading) {
        if (loading) {
            showProgress();
        } else {
            hideProgress();
        }
    }

    @Override
    public void onRenderFinished(File file, int result) {
        // The result code is only logged. Success is judged only by whether the file exists.
        Logger.debug("onRenderFinished %s %d", new Object[] { file, result });
        if (file != null && file.exists()) {
            // Kept so that later shares send the video.
            renderedVideo = file;
            showToast(R.string.preview_video_saved);
        } else {
            showToast(R.string.error_try_again);
        }
    }

    @Override
    public void onPhotoUpdated(IPhoto updated) {
        // The save state is reset because the scene changed the photo after any save.
        photo = updated;
        resetPhotoSaveStatus();
    }

    @Override
    public boolean resolveWatermarkState(boolean play) {
        // The scene's value is returned unchanged.
        return play;
    }

    @Override
    public int getFaceDistortLevel() {
        // The scene reads the strength from the face panel's last confirmed value.
        return viewerPadding;
    }

    @Override
    public boolean isFaceProcessingActive() {
        // Face processing counts as active while the face adjust panel is visible.
        return mFaceAdjustView != null && mFaceAdjustView.getVisibility() == View.VISIBLE;
    }

    // ---- PreviewContract.PreviewView ----

    @Override
    public void showProgress2() {
        showProgress();
    }

    @Override
    public void hideProgress2() {
        hideProgress();
    }

    /** The result of a glTF save: the saved photo, or null when it failed. */
    @Override
    public void showPhoto(IPhoto saved) {
        // A null result leaves savedPhoto and the activity result as they were.
        if (saved == null) {
            return;
        }
        savedPhoto = saved;
        // Whoever started this screen with launch receives the saved photo under "photo".
        setResult(RESULT_OK, new Intent().putExtra("photo", saved));
        showToast(R.string.preview_saved);
        // Resources are released before the rate dialog check, so the dialog follows a finished
        // save.
        presenter.releaseResources();
        presenter.maybeShowRateDialog();
    }

    /** Bokeh parameters for the viewer. */
    @Override
    public void showPremiumItems(List<? extends Uniform<?>> uniforms) {
        if (sceneFragment != null) {
            // Nothing happens without a scene; the uniforms are dropped.
            sceneFragment.setRenderEffects(uniforms);
        }
    }

    /** Follow state of the gallery item's author. */
    @Override
    public void showMessage(String message) {
        mFollowBtn.setText(message);
    }

    /** Whether a referral reward is there to remove the watermark: used at once, or the subscribe offer shows. */
    @Override
    public void setToolbarVisible(boolean hasReward) {
        // With a reward the presenter continues through exitFaceAdjust; without one the subscribe
        // offer opens.
        if (hasReward) {
            presenter.exitFaceAdjust();
        } else {
            mPremiumSubscribeView.show();
        }
    }

    /** Result of saving the depth map beside the original. */
    @Override
    public void setBottomVisible(boolean saved) {
        // Stored for getDepthSaveState, which reports 2 once a save worked.
        depthSaved = saved;
        showToast(saved ? R.string.preview_depth_saved : R.string.error_try_again);
    }

    /** The web link for the share sheet. */
    @Override
    public void showShareTitle(String link) {
        // A null link only shows the retry toast.
        if (link == null) {
            showToast(R.string.error_try_again);
            return;
        }
        // The link goes out as text through the system chooser.
        ShareUtils.shareWithChooser(this, ShareUtils.createShareIntent(link), R.string.app_name, "web_link");
    }

    /** The web link copied to the clipboard. */
    @Override
    public void showErrorMessage(String link) {
        if (link == null) {
            showToast(R.string.error_try_again);
            return;
        }
        // The clip is labelled "web_link" and holds the link as plain text.
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("web_link", link));
        showToast(R.string.preview_link_copied);
    }

    @Override
    public void showToast2(String message) {
        showToast(message);
    }

    @Override
    public void showSaveDialog() {
        // The presenter opens this dialog while saving; hideSaveDialog and dismissDialog close it.
        saveDialog = ActivityLauncher.showProgressDialog(this);
    }

    @Override
    public void hideSaveDialog() {
        // The null check and reset let the dialog be hidden twice without harm.
        if (saveDialog != null) {
            saveDialog.dismiss();
            saveDialog = null;
        }
    }

    /** The scene's text icon: the text editor opens on the photo. */
    @Override
    public void showFaceAdjust() {
        // Going through onAction keeps its premium check, so a user who has not unlocked it gets
        // the subscribe offer.
        onAction(2);
    }

    @Override
    public void hidePremium() {
        mPremiumBottomView.setVisibility(View.GONE);
    }

    /** The scene's face editor opens (its icon, or a 3D face once loaded): the strength panel shows. */
    @Override
    public void showUnlockPrompt() {
        // The panel opens at the last confirmed strength, 40 the first time.
        mFaceAdjustView.setStrength(viewerPadding);
        mFaceAdjustView.setVisibility(View.VISIBLE);
    }

    /** The face editor closes (bokeh took the viewer, or the rewarded video ended). */
    @Override
    public void hideUnlockPrompt() {
        hideFaceAdjust();
    }

    /** The scene's enlarge icon, or a tap on a still viewer: the bottom panels fold away or come back. */
    @Override
    public void showAdLoading() {
        // Flips the bottom layout between visible and gone, as the narrow button does.
        setBottomPanelsVisible(mPreviewBottomLayout.getVisibility() != View.VISIBLE);
    }

    @Override
    public void hideAdLoading() {
        hideProgress();
    }

    /** A purchase or reward finished: the viewer drops the watermark when it is now removed. */
    @Override
    public void showRewardBadge() {
        // Does nothing unless the user is premium by now. Then the viewer drops the watermark and
        // the premium panel hides.
        if (isPremiumUser()) {
            applyPremiumToViewer();
            hidePremium();
        }
    }

    @Override
    public void dismissDialog() {
        // Closes both the save dialog and the share sheet.
        hideSaveDialog();
        dismissNextSheet();
    }

    @Override
    public NextSheet getNextSheet() {
        // Null when no sheet is shown.
        return sceneView;
    }

    @Override
    public void showInviteLink(String link) {
        // Kept in a field and handed to the system chooser.
        inviteLink = link;
        ShareUtils.shareWithChooser(this, ShareUtils.createShareIntent(link), R.string.app_name, "invite");
    }

    // ---- members the listeners reach ----

    boolean isPremiumUser() {
        // True when either source says premium. A null view model or a status not yet set counts
        // as not premium, because of Boolean.TRUE.equals.
        return presenter.isPremiumUser() || Boolean.TRUE.equals(premiumViewModel == null ? null
                : premiumViewModel.premiumStatus.getValue());
    }

    /** The "Share to" row: the apps that take an image; a tap shares the shown picture to the app. */
    void setupShareAdapters() {
        // The option list loads from the image share API; the grid adapter shows it and sends taps
        // to a SheetHost.
        OptionListAdapter<NextSheetContract.SheetListener> options = new OptionListAdapter<>(compositeDisposable,
                SchedulerProvider.getInstance(), RepositoryFactory.getInstance(this).getImageShareApi());
        GridOptionAdapter adapter = new GridOptionAdapter(compositeDisposable, new SheetHost(this), options);
        // Both callbacks redraw the grid, so the row follows any change the option list makes.
        options.setListener(new NextSheetContract.SheetListener() {
            @Override
            public void onSheetChanged() {
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onItemsLoaded() {
                adapter.notifyDataSetChanged();
            }
        });
        options.replaceItems(appOptions());
        mShareIMPicker.setAdapter(adapter);
    }

    void clearShareAdapters() {
        // Detaching both rows lets setupShareAdapters attach fresh adapters built with the new
        // premium state.
        mShareIMPicker.setAdapter(null);
        mShareIMPickerMore.setAdapter(null);
    }

    void dismissNextSheet() {
        // dismissNextSheet dismisses the sheet and clears the field, so showNextSheet never leaves
        // two sheets open.
        if (sceneView != null) {
            sceneView.dismiss();
            sceneView = null;
        }
    }

    void resetPremiumBottomState() {
        // Hides both the subscribe offer and the premium panel.
        mPremiumSubscribeView.hide();
        mPremiumBottomView.setVisibility(View.GONE);
    }

    /** Shows the community detail panel only for a photo opened from the community feed (source 9). */
    void handleSourceType(int source) {
        // Both conditions are needed: source 9 alone without an item keeps the panel hidden.
        boolean fromCommunity = source == 9 && galleryItem != null;
        mGalleryPostDetailView.setVisibility(fromCommunity ? View.VISIBLE : View.GONE);
        mFollowBtn.setVisibility(fromCommunity ? View.VISIBLE : View.GONE);
        if (fromCommunity) {
            mGalleryPostDetailView.bind(galleryItem);
            presenter.showGalleryItem(galleryItem);
        }
    }

    void resetPhotoSaveStatus() {
        // Clearing savedPhoto turns getVideoSaveState back to 0 until the next glTF save.
        savedPhoto = null;
    }

    /** Keeps the content where the XML put it: nothing collapsed, the bottom panels at full height. */
    void keepDonutAxisY() {
        // The content fits the XML layout, so the bottom panels are simply shown.
        setBottomPanelsVisible(true);
    }

    /** The rewarded video unlocked the item: the face editor closes before the save. */
    void clearUnlockItem() {
        hideUnlockPrompt();
    }

    private void setBottomPanelsVisible(boolean visible) {
        // Only the bottom layout's visibility changes; its height stays as it is.
        mPreviewBottomLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void resetViewerConstraint() {
        // WRAP_CONTENT undoes a fixed height from an earlier collapse before the new one is
        // measured.
        ViewGroup.LayoutParams params = mPreviewBottomLayout.getLayoutParams();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        mPreviewBottomLayout.setLayoutParams(params);
    }

    /** True when the window lays out under the status bar, so its height is lost to the content. */
    private boolean isStatusBarOverlapping() {
        // Either window flag lets content draw under the status bar, so the layout listener
        // subtracts its height.
        int flags = getWindow().getAttributes().flags;
        return (flags & (WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)) != 0;
    }

    /** The colour image's size, read from its file's header. */
    private Size getImageSize() {
        // Reads the size from the file's header instead of decoding the whole bitmap.
        Size size = getCurrentPhoto() == null ? null : BitmapUtils.getFileImageSize(getCurrentPhoto().getRevisedRgbPath());
        // A missing or zero size falls back to 1x1, which keeps the aspect division in the layout
        // listener from dividing by zero and makes the content square.
        if (size == null || size.getWidth() <= 0 || size.getHeight() <= 0) {
            return new Size(1, 1);
        }
        return size;
    }

    /** Collapses the panels listed in bottomPanelIds to the bottom editor's minimum height. */
    private void collapseSiblingPanels(int minBottomHeight) {
        // The picker stays visible and every other listed panel is hidden. An id without a view in
        // this layout is skipped.
        for (int id : bottomPanelIds) {
            View panel = findViewById(id);
            if (panel != null && panel != mSimpleFlowPicker) {
                panel.setVisibility(View.GONE);
            }
        }
        ViewGroup.LayoutParams params = mPreviewBottomLayout.getLayoutParams();
        // The bottom layout is pinned to the minimum editor height that the layout listener
        // subtracted from maxHeight.
        params.height = minBottomHeight;
        mPreviewBottomLayout.setLayoutParams(params);
    }

    /** Shrinks the content to the height left, keeping its aspect ratio. */
    private void fitContentHeight(int contentHeight, int maxHeight, int toolbarHeight) {
        ViewGroup.LayoutParams params = mContentLayout.getLayoutParams();
        // Width is scaled by the same ratio as height. For example, width 1080, content 1440 and
        // max 1200 give width round(1080 × 1200 / 1440) = 900 and height 1200.
        params.width = Math.round(params.width * (maxHeight / (float) contentHeight));
        params.height = maxHeight;
        mContentLayout.setLayoutParams(params);
        Logger.debug("fitContentHeight %d -> %d under toolbar %d", new Object[] { contentHeight, maxHeight, toolbarHeight });
    }

    private void applyPremiumToViewer() {
        if (sceneFragment != null) {
            // The scene is told about the purchase first and then hides the watermark. Without a
            // scene, nothing happens.
            sceneFragment.onWatermarkPurchased();
            sceneFragment.hideWatermark();
        }
    }

    private void hideFaceAdjust() {
        mFaceAdjustView.setVisibility(View.GONE);
    }

    /** The rewarded video removed the watermark for the next save. */
    private void removeWatermarkAfterReward() {
        // The presenter's flag is set before the viewer drops the watermark. The save that follows
        // in showPremiumAfterAd then runs with the flag set.
        presenter.watermarkRemoved = true;
        applyPremiumToViewer();
    }

    private void resumeViewer() {
        if (sceneFragment != null) {
            // Restarts the scene's animation after the ad.
            sceneFragment.setAnimationPlaying(true);
        }
    }

    private static void logAdEvent(String event) {
        // Every ad event is logged with the watermark removal as its placement.
        AnalyticsHub.logEventWithStringParam(event, "placement", "remove_watermark");
    }

    private static void logAdError(String event, String error) {
        AnalyticsHub.logEventWithStringParam(event, "error", error);
    }

    /** The filter action of the picker: each filter a save maps comes in turn (the lookups last), then none. */
    private void showFilterPanel() {
        // The order of these arrays sets the order of the cycle: 12 filters, then 7 lookup tables,
        // then no filter.
        Filter[] filters = { new MonochromeFilter(), new LuminanceThresholdFilter(), new PosterizeFilter(),
                new KuwaharaFilter(), new SaturationFilter(), new PixelationFilter(), new VibranceFilter(),
                new WhiteBalanceFilter(), new SwirlFilter(), new SolarizeFilter(), new VignetteFilter(), new ZoomBlurFilter() };
        int[] lookups = { R.drawable.lookup_0, R.drawable.lookup_1, R.drawable.lookup_2, R.drawable.lookup_3,
                R.drawable.lookup_4, R.drawable.lookup_5, R.drawable.lookup_6 };
        int next = 0;
        // With no current filter the loop is skipped and the cycle starts at index 0. A lookup
        // counts as matched only when its name equals "LOOKUP_MAT-" followed by its index. When
        // several names match, the last one wins, and with no match the cycle starts again at 0.
        for (int i = 0; currentFilter != null && i < filters.length + lookups.length; i++) {
            String name = i < filters.length ? filters[i].getName() : "LOOKUP_MAT-" + (i - filters.length);
            next = name.equals(currentFilter.getName()) ? i + 1 : next;
        }
        // Worked cases: the current filter is Swirl at index 8, so next is 9, Solarize. It is
        // lookup 6 at index 18, so next is 19, not below 19, so null. It is Vignette at index 10,
        // so next is 11, ZoomBlur. A lookup's bitmap is decoded only when it is chosen.
        onFilterSelected(next < filters.length ? filters[next] : next >= filters.length + lookups.length ? null
                : new LookupFilter(next - filters.length, BitmapFactory.decodeResource(getResources(), lookups[next - filters.length])));
    }

    /** The share sheet: an app chosen in it gets the photo, the wallpaper action is the sheet's own. */
    private void showNextSheet() {
        // Any open sheet is closed first, so only one sheet is open at a time.
        dismissNextSheet();
        // The sheet gets the current photo and a new SheetHost, which sends its choices back to
        // this activity.
        sceneView = new NextSheet(getCurrentPhoto(), new SheetHost(this));
        sceneView.setOptions(shareOptions());
        sceneView.show(getSupportFragmentManager(), "NextSheet");
    }

    /**
     * The sheet's options as ShareOptionsStore lays them out: the apps that take an image and the
     * more-options entry in the share-to row, the actions SheetHost and the sheet carry out inside it.
     */
    private List<OptionItem> shareOptions() {
        // The app options come first; the group item that holds every other action is added last.
        List<OptionItem> options = appOptions();
        List<OptionItem> actions = new ArrayList<>();
        // Types and names are paired by index, so both arrays must keep the same length and order,
        // because the loop runs over types.length.
        int[] types = { 5, 6, 3, 4, 7, NextSheet.TYPE_SET_WALLPAPER, 1 };
        String[] names = { "TYPE_SAVE_AS_FILE", "TYPE_SAVE_AS_DEPTH", "TYPE_SHARE_AS_VIDEO", "TYPE_SHARE_AS_GIF",
                "TYPE_SHARE_AS_3D_PHOTO_LINK", "TYPE_SET_WALLPAPER", "TYPE_SHARE_GALLERY" };
        for (int i = 0; i < types.length; i++) {
            // Each action is a single option item with empty text fields, named by its constant
            // and carrying its type.
            actions.add(new com.selbelor.lucidpix.ui.preview.view.option.item.SingleOptionItem(true, names[i], "", "", types[i]));
        }
        options.add(new com.selbelor.lucidpix.ui.preview.view.option.item.OptionGroupItem(true, "TYPE_MORE_OPTIONS", "", "", actions));
        return options;
    }

    /** The apps that take an image. */
    private List<OptionItem> appOptions() {
        List<OptionItem> options = new ArrayList<>();
        // Only apps that accept an ACTION_SEND with an image MIME type are listed.
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/*");
        for (ApplicationInfo info : com.selbelor.util.AppInfo.queryApplications(this, send)) {
            // Each app's position is the list size at the moment it is added, so positions count
            // up from 0.
            options.add(new com.selbelor.lucidpix.ui.preview.view.option.shortcut.AppShortcutOption(info, options.size()));
        }
        return options;
    }

    /** The host of the sheet's grids (ShareGridAdapter) and of the "Share to" row's (GridOptionAdapter). */
    static final class SheetHost implements ANextAdapter.AdapterListener, ANextAdapter.Listener {
        /**
         * Each grid or row callback reaches the activity's fields through this reference.
         */
        final PreviewActivity previewActivity;

        SheetHost(final PreviewActivity previewActivity) {
            this.previewActivity = previewActivity;
        }

        @Override
        public void onOptionSelected(int type) {
            // Every choice is logged before the premium check.
            Logger.debug("sheet option %d", new Object[] { type });
            // A premium option chosen by a user who has not unlocked it shows the subscribe offer instead.
            if (ShareOptionPremium.isPremiumFeature(type) && !isSubscribed()) {
                this.previewActivity.dismissNextSheet();
                this.previewActivity.mPremiumSubscribeView.show();
                return;
            }
            // Types as ShareOptionPremium names them: 1 share to gallery, 3 video, 4 GIF, 5 save as
            // file, 6 depth, 7 3D photo link, 10 its more-options form (copied); 9 (wallpaper) is the
            // sheet's own.
            switch (type) {
                case 1:
                    // The share-to-gallery screen gets the current photo's revised colour path and
                    // depth path as extras.
                    this.previewActivity.startActivity(new Intent(this.previewActivity, Share2GalleryActivity.class)
                            .putExtra("key_image_color_path", this.previewActivity.getCurrentPhoto().getRevisedRgbPath())
                            .putExtra("key_image_depth_path", this.previewActivity.getCurrentPhoto().getDepthPath()));
                    break;
                case 3:
                // Video and GIF both start the same scene render; onRenderFinished receives its
                // result.
                case 4:
                    this.previewActivity.renderVideo();
                    break;
                case 5:
                    this.previewActivity.saveAsGltf();
                    break;
                case 6:
                    this.previewActivity.saveDepthMap();
                    break;
                case 7:
                    this.previewActivity.requestWebLink(true);
                    break;
                case 10:
                    this.previewActivity.requestWebLink(false);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onMoreOptionsSelected(List<OptionItem> options) {
            // Replaces the shown sheet's options with the group's items.
            this.previewActivity.sceneView.setOptions(options);
        }

        @Override
        public void onAppSelected(AppOption app) {
            this.previewActivity.shareTo(((ApplicationInfo) app.getData()).packageName);
        }

        @Override
        public boolean isSubscribed() {
            return this.previewActivity.isPremiumUser();
        }

        @Override
        public boolean isVideoSaveUnlocked() {
            return this.previewActivity.isPremiumUser();
        }

        @Override
        public boolean isVideoSavePremium() {
            // Asks about type 5, which this host's switch sends to the glTF save.
            return ShareOptionPremium.isPremiumFeature(5);
        }

        @Override
        public int getVideoSaveState() {
            // 2 once a glTF save gave a photo; 0 again after anything resets the save state.
            return this.previewActivity.savedPhoto != null ? 2 : 0;
        }

        @Override
        public boolean isDepthSaveUnlocked() {
            return this.previewActivity.isPremiumUser();
        }

        @Override
        public int getDepthSaveState() {
            // 2 after a depth save that worked, otherwise 0.
            return this.previewActivity.depthSaved ? 2 : 0;
        }

        // The row's grid asks the same under its own names.
        @Override
        public void onShareOption(int actionId) {
            onOptionSelected(actionId);
        }

        @Override
        public void onMoreOptions(List<OptionItem> options) {
            onMoreOptionsSelected(options);
        }

        @Override
        public boolean isPremiumLocked() {
            return isSubscribed();
        }

        @Override
        public boolean isDownloading() {
            return isVideoSaveUnlocked();
        }

        @Override
        public boolean isSaveEnabled() {
            return isVideoSavePremium();
        }

        @Override
        public int getSavingState() {
            return getVideoSaveState();
        }

        @Override
        public boolean isDepthLocked() {
            return isDepthSaveUnlocked();
        }

        @Override
        public int getDepthState() {
            return getDepthSaveState();
        }
    }


    /**
     * Sizes the content to the screen width and the image's aspect ratio, then collapses the
     * bottom panels when that height does not fit.
     */
    static final class ViewerLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        final PreviewActivity previewActivity;

        ViewerLayoutListener(final PreviewActivity previewActivity) {
            this.previewActivity = previewActivity;
        }

        @Override
        public final void onGlobalLayout() {
            // An inactive activity or missing root leaves the listener registered, so it runs
            // again on the next layout.
            if (!this.previewActivity.isActive()) return;
            if (this.previewActivity.mPreviewRoot == null) {
                return;
            }
            // Removed before the params change, because setLayoutParams starts another layout that
            // would call this again.
            this.previewActivity.mPreviewRoot.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            this.previewActivity.resetViewerConstraint();
            final int screenWidth = ScreenUtils.getScreenWidth(this.previewActivity.getContext());
            Logger.debug("changeViewerConstraint screenHeight = %d", new Object[] { this.previewActivity.mPreviewRoot.getHeight() });
            final int dimensionPixelOffset = this.previewActivity.getResources().getDimensionPixelOffset(R.dimen.min_height_of_bottom_editor);
            Logger.debug("changeViewerConstraint minBottomLayoutHeight = %d", new Object[] { dimensionPixelOffset });
            final boolean isStatusOverlap = this.previewActivity.isStatusBarOverlapping();
            Logger.debug("changeViewerConstraint isStatusOverlap = %b", new Object[] { isStatusOverlap });
            // The status bar height is taken as a fixed 25dp, not read from the window.
            final int statusBarHeight = DensityUtils.dpToPx(25.0f, this.previewActivity.getContext());
            // For example, a root of 2000, 75 for the status bar, a toolbar of 168 and a minimum
            // bottom of 400 give a maxHeight of 1357.
            final int maxHeight = this.previewActivity.mPreviewRoot.getHeight() - (isStatusOverlap ? statusBarHeight : 0) - this.previewActivity.mToolbar.getHeight() - dimensionPixelOffset;
            final Size imageSize = this.previewActivity.getImageSize();
            // A 3000 by 4000 image on a 1080-wide screen gives round(1080 × 4000 / 3000) = 1440.
            final int round = Math.round(screenWidth * (imageSize.getHeight() / (float)imageSize.getWidth()));
            final ViewGroup.LayoutParams layoutParams = this.previewActivity.mContentLayout.getLayoutParams();
            layoutParams.width = screenWidth;
            layoutParams.height = round;
            this.previewActivity.mContentLayout.setLayoutParams(layoutParams);
            Logger.debug("(%dx%d) Image: (%dx%d), minBH: %d, rootH: %d, statusH: %d, toolbarH: %d, maxH: %d", new Object[] { screenWidth, round, imageSize.getWidth(), imageSize.getHeight(), dimensionPixelOffset, this.previewActivity.mPreviewRoot.getHeight(), statusBarHeight, this.previewActivity.mToolbar.getHeight(), maxHeight });
            final PreviewActivity previewActivity = this.previewActivity;
            boolean isLayoutByXmlOnly = true;
            // In that example 1440 is more than 1357, so the panels collapse and the content
            // shrinks to 1357 high by round(1080 × 1357 / 1440) = 1018 wide.
            if (round > maxHeight) {
                isLayoutByXmlOnly = false;
            }
            previewActivity.isLayoutByXmlOnly = isLayoutByXmlOnly;
            Logger.debug("changeViewerConstraint ==============", new Object[0]);
            if (this.previewActivity.isLayoutByXmlOnly) {
                Logger.debug("changeViewerConstraint content fit default xml.Height, No sibling collapse;", new Object[0]);
                // The content fits, so the bottom panels stay visible at the height the XML gives
                // them.
                this.previewActivity.keepDonutAxisY();
            }
            else {
                this.previewActivity.collapseSiblingPanels(dimensionPixelOffset);
                this.previewActivity.fitContentHeight(round, maxHeight, this.previewActivity.mToolbar.getHeight());
            }
        }
    }

    static final class PickerItemDecoration extends RecyclerView.ItemDecoration {
        final PreviewActivity previewActivity;

        PickerItemDecoration(final PreviewActivity previewActivity) {
            this.previewActivity = previewActivity;
        }

        @Override
        public final void getItemOffsets(final Rect rect, final View view, final RecyclerView recyclerView, final RecyclerView.State state) {
            // The inner padding comes from the application's resources and the outer margin from
            // the activity's resources.
            final int dimensionPixelSize = LucidPixApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.padding_simple_flow_picker_start_end);
            final int dimensionPixelOffset = this.previewActivity.getResources().getDimensionPixelOffset(R.dimen.margin_simple_flow_picker_start_end);
            final int childAdapterPosition = recyclerView.getChildAdapterPosition(view);
            // The first item gets the outer margin on its left, the last gets padding on its left
            // and the margin on its right, and the rest get only left padding. A single item
            // counts as first, so it has no right margin.
            final boolean isFirst = childAdapterPosition == 0;
            // With no adapter attached, no item counts as the last.
            final boolean isLast = recyclerView.getAdapter() != null && childAdapterPosition == recyclerView.getAdapter().getItemCount() - 1;
            if (isFirst) {
                rect.left = dimensionPixelOffset;
                rect.right = 0;
            }
            else if (isLast) {
                rect.left = dimensionPixelSize;
                rect.right = dimensionPixelOffset;
            }
            else {
                rect.left = dimensionPixelSize;
                rect.right = 0;
            }
        }
    }

    /**
     * Reacts to subscription changes. It does nothing unless the user is now premium. Then it sets
     * the share lists up again and drops the next sheet.
     */
    static final class PremiumStatusObserver implements Observer {
        /**
         * Added for the view model's subscriptions LiveData and tied to the activity's lifecycle.
         */
        final PreviewActivity previewActivity;

        PremiumStatusObserver(final PreviewActivity previewActivity) {
            this.previewActivity = previewActivity;
        }

        @Override
        public final void onChanged(final Object o) {
            Logger.debug("setupBilling subscriptions onChanged", new Object[0]);
            // The subscriptions read here are the new ones; premiumStatus follows them only later.
            if (this.previewActivity.premiumViewModel.handlePurchaseSuccess() || this.previewActivity.isPremiumUser()) {
                // The row is rebuilt and the sheet closed, because both were built with the old
                // premium answers.
                this.previewActivity.clearShareAdapters();
                this.previewActivity.setupShareAdapters();
                this.previewActivity.dismissNextSheet();
                this.previewActivity.applyPremiumToViewer();
                // The premium panels are reset only while the subscribe offer is visible.
                if (this.previewActivity.mPremiumSubscribeView != null && this.previewActivity.mPremiumSubscribeView.getVisibility() == View.VISIBLE) {
                    this.previewActivity.resetPremiumBottomState();
                }
            }
        }
    }

    static final class GalleryDetailListener implements GalleryItemDetailView.Listener {
        final PreviewActivity previewActivity;

        GalleryDetailListener(final PreviewActivity previewActivity) {
            this.previewActivity = previewActivity;
        }

        @Override
        public final void onGalleryItemSelected() {
            // Runs the source check again, which binds the detail view and asks the presenter
            // again.
            this.previewActivity.handleSourceType(this.previewActivity.sourceType);
        }

        @Override
        public final void openInMainActivity(final String s) {
            // Opens the main screen with the given string.
            MainActivity.start(this.previewActivity, s);
        }

        @Override
        public final void shareToFacebook(final String s) {
            // The VIEW intent is limited to the Facebook app's package. When that app is absent,
            // startActivity throws ActivityNotFoundException and the fallback below runs.
            final Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(s));
            intent.setPackage("com.facebook.katana");
            intent.addFlags(268435456);
            try {
                // Started from the application context, not from this activity.
                LucidPixApplication.getInstance().startActivity(intent);
            }
            catch (ActivityNotFoundException ex) {
                // Facebook app missing: open the link with any viewer
                final Intent intent2 = new Intent("android.intent.action.VIEW", Uri.parse(s));
                intent2.addFlags(268435456);
                ActivityLauncher.launch(intent2);
            }
            catch (Exception ex2) {
                // Any other failure is only logged.
                Logger.error(ex2);
            }
        }
    }

    static final class FaceAdjustListener implements FaceAdjustView.Listener {
        final PreviewActivity previewActivity;
        /**
         * Set when the strength really changes; cleared when the change is confirmed.
         */
        private boolean strengthChanged;

        FaceAdjustListener(final PreviewActivity previewActivity) {
            this.previewActivity = previewActivity;
        }

        // Maps the strength (0..100) to a step from 1 to 5.
        private int getFaceStrengthStep() {
            if (this.previewActivity.viewerPadding <= 0) {
                return 1;
            }
            if (this.previewActivity.viewerPadding >= 100) {
                return 5;
            }
            // For example, 40 gives 2, 41 gives 3, 20 gives 1 and 1 gives 1. Any part of a further
            // 20 moves up one step.
            return this.previewActivity.viewerPadding / 20 + ((this.previewActivity.viewerPadding % 20 == 0) ? 0 : 1);
        }

        private void hideBottomSheet() {
            // Dismisses an open sheet without clearing the field, so getNextSheet still returns it
            // afterwards.
            if (this.previewActivity.sceneView == null) {
                return;
            }
            this.previewActivity.sceneView.dismiss();
        }

        @Override
        public final void onFaceAdjustCancelled() {
            this.previewActivity.hideFaceAdjust();
            this.hideBottomSheet();
        }

        @Override
        public final void onFaceAdjustConfirmed() {
            // Only a changed strength drops the glTF save state, because only then did the images
            // change.
            if (this.strengthChanged) {
                this.strengthChanged = false;
                this.previewActivity.resetPhotoSaveStatus();
            }
            this.previewActivity.hideFaceAdjust();
            this.hideBottomSheet();
            // The same step is logged under two event names.
            AnalyticsHub.logEventWithStringParam("threeD_face_edit_done", "extra", String.valueOf(this.getFaceStrengthStep()));
            AnalyticsHub.logEventWithStringParam("threeD_face_strength", "extra", String.valueOf(this.getFaceStrengthStep()));
        }

        @Override
        public final void onFaceStrengthChanged(final int viewerPadding) {
            // Reporting the same value again changes nothing, so the save state is kept.
            if (this.previewActivity.viewerPadding == viewerPadding) {
                return;
            }
            this.strengthChanged = true;
            // The new value reaches getFaceDistortLevel and the next showUnlockPrompt.
            this.previewActivity.viewerPadding = viewerPadding;
        }

        @Override
        public final void onFaceStrengthPreview(final int n) {
            // Previews go straight to the scene without touching viewerPadding or strengthChanged.
            this.previewActivity.adjustFace(n);
        }
    }

    /**
     * The panel ids in order: the picker first, then the watermark and face adjust layouts. The
     * constructor reads mSimpleFlowPicker, so the list must be built after the views are bound.
     */
    static final class BottomPanelIds extends ArrayList<Integer> {
        final PreviewActivity previewActivity;

        BottomPanelIds(final PreviewActivity previewActivity) {
            this.previewActivity = previewActivity;
            this.add(this.previewActivity.mSimpleFlowPicker.getId());
            this.add(R.id.rm_watermark);
            this.add(R.id.face_adjust_bottom_layout);
        }
    }

    /**
     * Handles the callbacks of MoPub rewarded videos for this screen.
     */
    static final class RewardedVideoListener implements MoPubRewardedVideoListener {
        final PreviewActivity previewActivity;

        RewardedVideoListener(final PreviewActivity previewActivity) {
            this.previewActivity = previewActivity;
        }

        private void showPremiumAfterAd() {
            // The reward is applied only while the subscribe offer is visible; otherwise nothing
            // happens.
            if (this.previewActivity.mPremiumSubscribeView == null || this.previewActivity.mPremiumSubscribeView.getVisibility() != View.VISIBLE) {
                return;
            }
            // The loading is hidden here only when the pending action is the watermark ad.
            if (this.previewActivity.pendingAdAction == 5) {
                this.previewActivity.hideAdLoading();
            }
            // The watermark flag is set first, then the panels reset, and then the glTF save runs
            // without the watermark.
            this.previewActivity.removeWatermarkAfterReward();
            this.previewActivity.resetPremiumBottomState();
            this.previewActivity.saveAsGltf();
        }

        @Override
        public void onRewardedVideoClicked(final String s) {
            Logger.debug("onRewardedVideoClicked: %s", s);
            PreviewActivity.logAdEvent("ad_clicked");
        }

        @Override
        public void onRewardedVideoClosed(final String s) {
            Logger.debug("onRewardedVideoClosed: %s", s);
            PreviewActivity.logAdEvent("ad_video_end");
        }

        @Override
        public void onRewardedVideoCompleted(final Set<String> set, final MoPubReward moPubReward) {
            Logger.debug("onRewardedVideoCompleted: %d, %s: %d, %b", new Object[] { set.size(), moPubReward.getLabel(), moPubReward.getAmount(), moPubReward.isSuccessful() });
            // The viewer resumes and the loading hides before the success check, so both happen
            // even when no reward is given.
            this.previewActivity.resumeViewer();
            this.previewActivity.hideAdLoading();
            if (!moPubReward.isSuccessful()) {
                Logger.error(new Exception("onRewardedVideoCompleted not successful"));
                return;
            }
            // Only the watermark ad unit counts. Completions from other units are ignored.
            for (final String s : set) {
                if (s.equals(AdConfig.getAdUnitId(2))) {
                    this.previewActivity.clearUnlockItem();
                    PreviewActivity.logAdEvent("ad_video_complete");
                    // Posted to the UI thread, because it changes views and starts the save.
                    this.previewActivity.runOnUiThread(() -> this.showPremiumAfterAd());
                }
            }
        }

        @Override
        public void onRewardedVideoLoadFailure(final String s, final MoPubErrorCode moPubErrorCode) {
            Logger.debug("onRewardedVideoLoadFailure: %s %s", s, moPubErrorCode.toString());
            // The MoPub error code is logged as the analytics error parameter.
            PreviewActivity.logAdError("ad_failed", moPubErrorCode.toString());
            // Load failure, playback error and completion all end with the same hideAdLoading call.
            this.previewActivity.hideAdLoading();
        }

        @Override
        public void onRewardedVideoLoadSuccess(final String s) {
            Logger.debug("onRewardedVideoLoadSuccess: %s", s);
            PreviewActivity.logAdEvent("ad_loaded");
        }

        @Override
        public void onRewardedVideoPlaybackError(final String s, final MoPubErrorCode moPubErrorCode) {
            Logger.debug("onRewardedVideoPlaybackError: %s %s", s, moPubErrorCode.toString());
            // As with a load failure, the error is logged and the progress is hidden.
            PreviewActivity.logAdError("ad_video_error", moPubErrorCode.toString());
            this.previewActivity.hideAdLoading();
        }

        @Override
        public void onRewardedVideoStarted(final String s) {
            Logger.debug("onRewardedVideoStarted: %s", s);
            PreviewActivity.logAdEvent("ad_video_start");
        }
    }
}
