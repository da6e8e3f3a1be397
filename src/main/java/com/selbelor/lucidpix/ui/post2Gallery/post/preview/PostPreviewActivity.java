/*
 * Previews a 3D photo, built from an RGB image and a depth image, before it is posted to the
 * gallery community with a caption, a public switch and a save-to-local switch. startPreview packs
 * the two image references into intent extras. onCreate reads them back, builds and attaches the
 * presenter, sizes the viewer after the first layout pass, adds the scene fragment and wires the
 * caption field and switches. Typed text only becomes the posted caption through commitCaption,
 * and updateSubmitState then decides whether submit is enabled. A submit checks the network, the
 * images and permissions, then asks the presenter to process the images; the presenter and the
 * scene fragment report back through the view and ChildListener callbacks below.
 */
package com.selbelor.lucidpix.ui.post2Gallery.post.preview;

import timber.log.Timber;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Size;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.jakewharton.rxbinding3.view.RxView;
import com.jakewharton.rxbinding3.widget.RxCompoundButton;
import com.google.android.material.textfield.TextInputLayout;
import com.selbelor.util.DensityUtils;
import com.selbelor.util.ScreenUtils;
import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.common.ValueHolder;
import com.selbelor.lucidpix.data.preferences.MmkvStore;
import com.selbelor.lucidpix.data.repository.DataRepository;
import com.selbelor.lucidpix.model.photo.BasicPhoto;
import com.selbelor.lucidpix.model.photo.IPhoto;
import com.selbelor.lucidpix.ui.base.BaseActivity;
import com.selbelor.lucidpix.ui.base.widget.CustomEditText;
import com.selbelor.lucidpix.ui.dialog.LPDialog;
import com.selbelor.lucidpix.ui.preview.display.PreviewContract;
import com.selbelor.lucidpix.ui.preview.display.SceneImplFragment;
import com.selbelor.lucidpix.utils.ActivityUtils;
import com.selbelor.lucidpix.utils.BitmapUtils;
import com.selbelor.lucidpix.utils.ViewUtils;
import com.selbelor.lucidpix.utils.NetworkUtils;
import com.selbelor.lucidpix.utils.analytics.AnalyticsHub;
import com.selbelor.lucidpix.utils.rx.SchedulerProvider;

import io.reactivex.functions.Consumer;
import io.reactivex.Observable;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

import pub.devrel.easypermissions.EasyPermissions;
import com.selbelor.lucidpix.utils.ActivityLauncher;

/**
 * 分享到gallery社区功能预览界面
 */
public class PostPreviewActivity extends BaseActivity implements PostPreviewContract.PostView, SceneImplFragment.ChildListener {

    @BindView(R.id.bottom_loading_cover)
    View mBottomLoadingCover;
    /**
     * Wraps the caption field; its hint, error text and counter are switched by the focus listener
     * and updateSubmitState, and its counter max length is the caption length limit.
     */
    @BindView(R.id.post_caption_layout)
    TextInputLayout mTextInputLayout;
    // 输入 “post description” 的框
    @BindView(R.id.caption_input)
    CustomEditText mCaptionInput;
    /**
     * Enabled only by updateSubmitState, which requires both image paths and a caption within the
     * counter limit.
     */
    @BindView(R.id.post_btn)
    AppCompatButton mSubmit;
    /**
     * Its checked state reaches the presenter through setSaveToLocal, once at startup and again on
     * every change.
     */
    @BindView(R.id.switch_save)
    Switch mSaveSwitch;
    /**
     * Checked means public: for a user who is not watermark exempt, public hides the scene
     * watermark and lets the images be processed without one; its state is also sent with the
     * post.
     */
    @BindView(R.id.switch_public)
    Switch mPrivacySwitch;
    /**
     * Its minimum height is the space kept free under the viewer; when the image is too tall it is
     * collapsed to exactly that height.
     */
    @BindView(R.id.post_bottom_layout)
    View mPreviewBottomLayout;
    /**
     * Watched for a single global layout pass to size the viewer, and also used to detect whether
     * the keyboard is shown.
     */
    @BindView(R.id.post_preview_root)
    ConstraintLayout mPostPreviewRoot;
    /**
     * Hosts the scene fragment; its width and height are set from the image aspect ratio in the
     * layout pass.
     */
    @BindView(R.id.post_preview_content)
    ConstraintLayout mContentLayout;
    @BindView(R.id.tool_bar)
    Toolbar mToolbar;
    @BindView(R.id.toolbar_title)
    TextView mToolbarTitle;
    /**
     * Null when the RGB image arrived as a drawable resource; the presenter can replace it through
     * setRgbImagePath, and submitting needs it to be non-empty.
     */
    @Nullable
    String rgbImagePath;
    /**
     * Read only when no RGB path was given; Integer.MIN_VALUE means the extra was missing, which
     * the layout pass treats as having no image.
     */
    @DrawableRes
    int rgbImageRes;
    /**
     * Same role as the RGB path, for the depth image; submitting also needs it non-empty.
     */
    private String depthImagePath;
    @DrawableRes
    private int depthImageRes;
    /**
     * The submit failure dialog; at most one is kept, and an earlier one is dismissed before a new
     * one is built.
     */
    @Nullable
    private LPDialog dialog;
    /**
     * The committed caption, never null; it can lag behind the field's live text until
     * commitCaption runs.
     */
    @NonNull
    private String caption = "";
    /**
     * When true, finish plays a slide-out animation; startPreview always puts false here.
     */
    private boolean applyTransition;
    /**
     * The first empty-caption check only sets this flag, so the error appears from the second
     * empty check onward rather than as soon as the screen opens.
     */
    private boolean emptyCaptionWarned;
    /**
     * Either this or noWatermark makes the user watermark exempt, which disables every watermark
     * decision tied to the public switch.
     */
    private boolean premiumUser;
    private boolean noWatermark;
    /**
     * Sent with every analytics event; onCreate overwrites this start value with the extra, which
     * defaults to 0.
     */
    private int source = 2;
    /**
     * True while onEnableViews(false) is in effect; isNavigationLocked reports it together with
     * the progress dialog.
     */
    private boolean navigationLocked;
    private boolean alreadySaved;
    /**
     * Becomes null in onDestroy, so each use checks for null or uses instanceof.
     */
    @Nullable
    private PreviewContract.View sceneFragment;
    @Nullable
    private PostPreviewContract.PostPresenter presenter;
    /**
     * Set by the layout pass: true when the image, scaled to full screen width, fits above the
     * bottom layout.
     */
    boolean contentFitsViewer;
    /**
     * Ids of the four views that onEnableViews toggles; null after onDestroy.
     */
    @Nullable
    private ArrayList<Integer> viewIds;

    public PostPreviewActivity() {
    }

    /**
     * Each image argument must be a String path or an Integer drawable resource id; anything else
     * fails the int cast before the activity is started.
     */
    public static <T> void startPreview(Context context, @NonNull T rgbImage, @NonNull T depthImage,
      boolean isPremiumUser, boolean noWatermark, int source) {
        final String toolbarExclusive = Boolean.TRUE.toString();
        final Intent intent = new Intent(context, PostPreviewActivity.class);
        intent.putExtra("extra_is_premium_user", isPremiumUser);
        intent.putExtra("no_watermark", noWatermark);
        intent.putExtra("source", source);
        intent.putExtra("intent_extra_progress_fraction", Float.MIN_VALUE);
        intent.putExtra("intent_extra_is_toolbar_exclusive", toolbarExclusive);
        intent.putExtra("apply_transition", false);
        if (rgbImage instanceof String) {
            intent.putExtra("rgb_image_path", (String) rgbImage);

        } else {
            intent.putExtra("rgb_image_res", (int) rgbImage);
        }
        if (depthImage instanceof String) {
            intent.putExtra("depth_image_path", (String) depthImage);

        } else {
            intent.putExtra("depth_image_res", (int) depthImage);
        }
        // The context must be an AppCompatActivity; otherwise the cast throws after startActivity
        // has already run, and the exception is only logged.
        try {
            context.startActivity(intent);
            // Specifies an animation to be run when an activity transition occurs.
            // The enter animation specified via the transition APIs will be ignored and overridden by this animation.
            ((AppCompatActivity) context).overridePendingTransition(0, 0);

        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * Plays the slide animation only when the launch asked for apply_transition; otherwise the
     * default exit animation is used.
     */
    @Override
    public void finish() {
        super.finish();
        if (applyTransition) {
            //                Specifies an animation to be run when an activity transition occurs.
            overridePendingTransition(R.anim.act_close_enter_slide_left, R.anim.act_close_exit_slide_left);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The views must be bound by ButterKnife before attachView and before any listener below
        // touches them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview4post);

        Intent intent = getIntent();
        if (intent != null) {
            rgbImagePath = intent.getStringExtra("rgb_image_path");
            depthImagePath = intent.getStringExtra("depth_image_path");
            // A resource id is read only when its path extra is absent, so a given path always
            // wins over a resource.
            if (rgbImagePath == null) {
                rgbImageRes = intent.getIntExtra("rgb_image_res", Integer.MIN_VALUE);
            }
            if (depthImagePath == null) {
                depthImageRes = intent.getIntExtra("depth_image_res", Integer.MIN_VALUE);
            }
            // Pro 会员标识
            premiumUser = intent.getBooleanExtra("extra_is_premium_user", false);
            alreadySaved = intent.getBooleanExtra("already_saved", false);
            noWatermark = intent.getBooleanExtra("no_watermark", false);
            // 3D photo 分享到 gallery 的入口，用于统计
            source = intent.getIntExtra("source", 0);
            applyTransition = intent.getBooleanExtra("apply_transition", false);
        }
        // The presenter shares this activity's compositeDisposable, so its subscriptions end
        // together with the screen's.
        presenter = new PostPreviewPresenter<>(compositeDisposable, SchedulerProvider.getInstance(), new DataRepository());
        unbinder = ButterKnife.bind(this);
        presenter.attachView(this);

        // toolbar
        mToolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }

        // Heights are only known after layout, so the sizing runs in a global layout callback that
        // removes itself on its first pass and runs only once.
        mPostPreviewRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public final void onGlobalLayout() {
                // The callback can arrive after the activity is no longer active, in which case
                // nothing is resized.
                if (!isActive()) {
                    return;
                }
                if (mPostPreviewRoot == null) {
                    return;
                }
                mPostPreviewRoot.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int screenWidth = ScreenUtils.getScreenWidth(getContext());
                Timber.d("changeViewerConstraint screenHeight = %d", mPostPreviewRoot.getHeight());
                // 底部功能区的高度（xml 中定义的最小高度）
                int minBottomLayoutH = mPreviewBottomLayout.getMinimumHeight();
                // 默认的最小高度
                int minBottomLayoutHXml = DensityUtils.dpToPx(300.0F, getContext());
                Timber.d("If U smell: Xml:%d, Specific:%d", minBottomLayoutH, minBottomLayoutHXml);
                // 优先认为 xml-Height ， 它的值是正确的。
                if (minBottomLayoutH == 0) {
                    minBottomLayoutH = minBottomLayoutHXml;
                }
                Timber.d("changeViewerConstraint minBottomLayoutHeight = %d", minBottomLayoutH);
                // 衡量布局是否计算了状态栏的高度
                // 计算viewer大小，通过图片长宽比 和 ImageView宽度，算出ImageView高度，通过欲设定的ImageView高度，来设定bottom布局高度。
                boolean isStatusOverlap;
                // In full screen there is no status bar to subtract; otherwise the visible frame
                // is compared with the content view's top.
                int flags = getWindow().getAttributes().flags;
                boolean isFullScreen = (flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
                Timber.d("collapse555 isStatusOverlapContent isFullScreen => [%b]", isFullScreen);
                if (isFullScreen) {
                    isStatusOverlap = false;
                    // no status bar
                } else {
                    Rect rectangle = new Rect();
                    Window window = getWindow();
                    window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
                    // Activity上的内容区域距离顶部的高度，不一定是真正的StatusBar高度，也有可能是ActionBar高度。
                    int contentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
                    // Equal tops mean the content starts where the visible frame starts, and this
                    // is read as the status bar overlapping the root.
                    isStatusOverlap = rectangle.top - contentViewTop == 0;
                    Timber.d("collapse555 isStatusOverlapContent => [%b]", isStatusOverlap);
                }
                Timber.d("changeViewerConstraint isStatusOverlap = %b", isStatusOverlap);

                // A status bar height of 25dp is assumed rather than measured.
                int statusHeight = DensityUtils.dpToPx(25.0F, getContext());
                // Example: root 2000px, toolbar 150px, bottom minimum 900px and no overlap give a
                // maximum viewer height of 950px.
                int maxVieweH = mPostPreviewRoot.getHeight() -
                  (isStatusOverlap ? statusHeight : 0) -
                  mToolbar.getHeight() -
                  minBottomLayoutH;
                Size imageSize;
                // A file path is measured first, then a resource; with neither, a fixed 1000x1211
                // size is used and an exception is logged.
                if (!TextUtils.isEmpty(rgbImagePath)) {
                    imageSize = BitmapUtils.getFileImageSize(rgbImagePath);

                } else if (rgbImageRes != Integer.MIN_VALUE) {
                    imageSize = BitmapUtils.getResourceImageSize(getResources(), rgbImageRes);

                } else {
                    Timber.e(new Exception("getViewerSizeFromImage without image, use default"));
                    imageSize = new Size(1000, 1211);
                }

                // Example: image 1000x1211 gives a ratio of 1.211, and a 1080px screen width gives
                // viewerH = round(1307.88) = 1308.
                float heightVsWidth = ((float) imageSize.getHeight()) / imageSize.getWidth();
                int viewerH = Math.round(screenWidth * heightVsWidth); // 默认
                ViewGroup.LayoutParams lp = mContentLayout.getLayoutParams();

                Timber.d("(%dx%d) Image: (%dx%d), minBH: %d, rootH: %d, statusH: %d, toolbarH: %d, maxH: %d",
                  screenWidth, viewerH, imageSize.getWidth(), imageSize.getHeight(), minBottomLayoutH, mPostPreviewRoot.getHeight(),
                  statusHeight, mToolbar.getHeight(), maxVieweH);
                // With the numbers above, 1308 > 950, so the content does not fit and takes the
                // else branch.
                contentFitsViewer = viewerH <= maxVieweH;
                Timber.d("changeViewerConstraint ==============");
                if (contentFitsViewer) { // 原边距满足显示，无删除操作。
                    Timber.d("changeViewerConstraint content fit default xml.Height, No sibling collapse;");
                    // The image fits, so the content takes the full screen width and its natural
                    // height, and the XML constraints stay as they are.
                    lp.width = screenWidth;
                    lp.height = viewerH;
                    mContentLayout.setLayoutParams(lp);

                } else {
                    // 按最大高度缩放内容区，保持图片长宽比
                    lp.width = Math.round(maxVieweH / heightVsWidth);
                    lp.height = maxVieweH;
                    mContentLayout.setLayoutParams(lp);
                    // 让内容区底部贴住底部布局的顶部
                    ConstraintSet constraintSet = new ConstraintSet();
                    constraintSet.clone(mPostPreviewRoot);
                    // The bottom layout's top constraint is cleared first so the new link runs one
                    // way only, pinning the content's bottom to the bottom layout's top.
                    constraintSet.clear(mPreviewBottomLayout.getId(), ConstraintSet.TOP);
                    constraintSet.connect(mContentLayout.getId(), ConstraintSet.BOTTOM, mPreviewBottomLayout.getId(), ConstraintSet.TOP);
                    constraintSet.applyTo(mPostPreviewRoot);
                    // collapse
                    lp = mPreviewBottomLayout.getLayoutParams();
                    // The bottom layout is shrunk to the reserved minimum so that the heights used
                    // in the formula above add up.
                    if (lp.height != minBottomLayoutH) {
                        lp.height = minBottomLayoutH;
                        mPreviewBottomLayout.setLayoutParams(lp);
                    }
                    Timber.d("collapse555 changeViewerConstraint2 minBottomLayoutHeight = %d", lp.height);
                }
            }
        });

        // 添加渲染3D photo 的fragment
        sceneFragment = (SceneImplFragment) getSupportFragmentManager().findFragmentByTag("SceneImplFragment");
        if (sceneFragment == null) {
            // Whichever reference is present, path or resource id, is passed on; newScene turns a
            // resource id into a null path.
            sceneFragment = newScene(rgbImagePath == null ? rgbImageRes : rgbImagePath,
              depthImagePath == null ? depthImageRes : depthImagePath, alreadySaved, noWatermark, 0, Float.MIN_VALUE, false);
            ActivityUtils.addFragment(getSupportFragmentManager(), (Fragment) sceneFragment, mContentLayout.getId(), "SceneImplFragment");
        }

        // 点击整个安全区域进入 输入状态
        mTextInputLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCaptionInput.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(mCaptionInput, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        // The hint is cleared while the field has focus and restored when focus leaves.
        mCaptionInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mTextInputLayout.setHint("");

                } else {
                    mTextInputLayout.setHint(getString(R.string.share_post_desc));
                }
            }
        });
        mCaptionInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done, send and go all commit the caption; returning true marks the action as
                // handled.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_GO) {
                    commitCaption();
                    return true;
                }
                return false;
            }
        });
        // Commits whenever CustomEditText reports a key change, so the caption and submit state
        // follow the typing.
        mCaptionInput.setKeyChangedListener(new CustomEditText.KeyChangedListener() {
            @Override
            public void onKeyChanged() {
                commitCaption();
            }
        });
        // At startup with both paths present and no caption, this only sets emptyCaptionWarned, so
        // no error shows yet.
        updateSubmitState();
        // submit
        mSubmit.setEnabled(false);// 需要自己控制enabled状态
        PostPreviewActivity activity = this;
        // throttleFirst drops every tap within one second of an accepted one, so a double tap
        // submits once.
        compositeDisposable.add(RxView.clicks(mSubmit)
          .throttleFirst(1L, TimeUnit.SECONDS)
          .subscribe(new Consumer<Unit>() {
              @Override
              public void accept(Unit aVoid) throws Exception {
                  activity.submitPost(aVoid);
              }
          })
        );
        // switch
        compositeDisposable.add(RxCompoundButton.checkedChanges(mPrivacySwitch)
          .subscribe((Boolean isPublic) -> activity.onPrivacyToggled(isPublic),
            (Throwable error) -> activity.onPrivacyToggleFailed(error)));

        compositeDisposable.add(RxCompoundButton.checkedChanges(mSaveSwitch)
          .subscribe((Boolean isSave) -> activity.onSaveToggled(isSave),
            PostPreviewActivity::onSaveToggleFailed));
        // Sets the save flag directly from the switch as it is now.
        presenter.setSaveToLocal(mSaveSwitch.isChecked());
        // initialize
        viewIds = new ArrayList<Integer>() {
            {
                add(mPreviewBottomLayout.getId());
                add(mCaptionInput.getId());
                add(mPrivacySwitch.getId());
                add(mSaveSwitch.getId());
            }
        };
    }

    /**
     * The close icon in the toolbar behaves like the back button.
     */
    @Override
    public boolean onSupportNavigateUp() {
        super.onBackPressed();
        return true;
    }

    private void submitPost(Unit aVoid) throws Exception {
        // Without a connection only an error dialog is shown and nothing is sent.
        if (!NetworkUtils.isConnected(getContext())) {
            new LPDialog(getContext())
              .withTitle(R.string.share_network_error_title)
              .withMessage(R.string.share_network_error_description)
              .show();
            return;
        }
        // The committed caption can be stale or empty; in that case the field is committed now
        // instead, and the user taps submit again.
        final boolean isAvailable = !TextUtils.isEmpty(rgbImagePath) && !TextUtils.isEmpty(depthImagePath) &&
          !TextUtils.isEmpty(caption);
        if (isAvailable) {
            final String content = caption;
            Bundle arg = new Bundle();
            if (!TextUtils.isEmpty(content)) {
                arg.putString("extra", content);
            }
            // The same event name is also logged in submitPostWithCaption.
            trackEventWithBundle("s2g_3d_photo_submit", arg);
            submitToGallery();

        } else {
            commitCaption();
        }
    }

    private void onPrivacyToggled(Boolean isPublic) throws Exception {
        updateSceneFromToggle(isPublic);
    }

    /**
     * On a stream error the watermark is set again from the switch's current state.
     */
    private void onPrivacyToggleFailed(Throwable error) throws Exception {
        Timber.e(error, "switch-isPublic");
        updateSceneFromToggle(mPrivacySwitch.isChecked());
    }

    private void onSaveToggled(Boolean isSave) throws Exception {
        presenter.setSaveToLocal(isSave);
    }

    private static void onSaveToggleFailed(Throwable error) throws Exception {
        Timber.e(error, "switch-isSave");
    }

    /**
     * Exempt users never get a watermark, whatever the public switch says.
     */
    private boolean isWatermarkExempt() {
        return noWatermark || premiumUser;
    }

    /**
     * Returns early when the screen is inactive, the user is exempt, the value is null or there is
     * no scene.
     */
    private void updateSceneFromToggle(Boolean isPublic) {
        if (!isActive()) {
            return;
        }
        if (isWatermarkExempt()) {
            return;
        }
        if (isPublic == null) {
            return;
        }
        if (sceneFragment == null) {
            return;
        }
        Timber.d("post photo toggle logic");
        // Public hides the watermark and private shows it; the visibility checks avoid repeating a
        // call that would change nothing.
        if (isPublic) {
            if (sceneFragment.isWatermarkVisible()) {
                sceneFragment.hideWatermark();
            }
        } else {
            if (!sceneFragment.isWatermarkVisible()) {
                sceneFragment.showWatermark();
            }
        }
    }

    /**
     * Copies the field's text into caption, using an empty string for null or empty text, hides
     * the keyboard if it is up, then re-checks submit.
     */
    final void commitCaption() {
        final Editable content = mCaptionInput.getText();
        Timber.d("postPreview:onEditorResult [%s]", content);
        if (TextUtils.isEmpty(content)) {
            caption = "";
        } else {
            caption = content.toString();
        }
        if (ViewUtils.isKeyboardShown(mPostPreviewRoot)) {
            ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
              .hideSoftInputFromWindow(mCaptionInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        updateSubmitState();
    }

    /**
     * Enables submit only with both paths, a non-empty caption and a length within the counter
     * max; for example, with a max of 100, a 120-character caption shows the maximum-text error
     * and stays disabled.
     */
    private void updateSubmitState() {
        Timber.d("postPrerivew:updateSubmission mRgbImagePath[%s], mDepthImagePath[%s]", rgbImagePath, depthImagePath);
        final boolean isImagesAvailable = !TextUtils.isEmpty(rgbImagePath) &&
          !TextUtils.isEmpty(depthImagePath);
        if (!isImagesAvailable) {
            // 必须要等rgbImage 和 depthImage生成
            mSubmit.setEnabled(false);
            return;
        }
        if (TextUtils.isEmpty(caption)) {
            mSubmit.setEnabled(false);
            if (!emptyCaptionWarned) {
                emptyCaptionWarned = true;
            } else {
                // The counter is hidden while the empty-caption error shows, and turned on again
                // once a caption exists.
                mTextInputLayout.setCounterEnabled(false);
                mTextInputLayout.setError(getString(R.string.share2gallery_lost_title));
            }
        } else {
            mTextInputLayout.setCounterEnabled(true);
            int len = caption.length();
            if (len > mTextInputLayout.getCounterMaxLength()) {
                mTextInputLayout.setError(getString(R.string.input_maximum_texts));
                mSubmit.setEnabled(false);
            } else {
                // Clearing the error and turning it off removes the reserved error space under the
                // field.
                mTextInputLayout.setError(null);
                mTextInputLayout.setErrorEnabled(false);
                mSubmit.setEnabled(true);
            }
        }
    }

    private void submitToGallery() {
        // Without the storage permissions it asks for them and returns; the user has to submit
        // again after granting them.
        if (!EasyPermissions.hasPermissions(this, storagePermissions)) {
            // 没有权限时先申请
            requestCameraAndStoragePermissions();
            return;
        }
        // Images are only processed while the scene fragment is visible; otherwise the call does
        // nothing.
        if (sceneFragment instanceof Fragment && ((Fragment) sceneFragment).isVisible()) {
            // 非会员且开关关闭时，带上水印处理图片
            if (!isWatermarkExempt() && !mPrivacySwitch.isChecked()) {
                presenter.processImages(rgbImagePath, depthImagePath, R.drawable.lucidpix_watermark, false);
            } else {
                presenter.processImages(rgbImagePath, depthImagePath, null, false);
            }
        }
    }

    @Override
    public final void onImageSaved(@NonNull File file, int pathType) {
        // 无须知道
    }

    /**
     * The presenter supplies the generated path; submit state is not re-checked here, only at the
     * next commitCaption.
     */
    @Override
    public final void setDepthImagePath(String depthImagePath) {
        this.depthImagePath = depthImagePath;
    }

    @Override
    public final void setRgbImagePath(String rgbImagePath) {
        this.rgbImagePath = rgbImagePath;
    }

    @Override
    public final void onEnableViews(boolean enabled) {
        if (!isActive()) {
            return;
        }
        if (viewIds == null || viewIds.isEmpty()) {
            return;
        }
        navigationLocked = !enabled;
        PostPreviewActivity activity = this;
        compositeDisposable.add(Observable.fromIterable(viewIds)
          .map((Integer id) -> {
              return activity.viewOf(id);
          })
          .filter((ValueHolder<View> wrapper) -> {
              return isPresent(wrapper);
          }).map(ValueHolder::get)
          .subscribe((View view) ->
            activity.applyEnabledState(enabled, view),
            (Throwable error) -> {
                logEnableViewError(error);
            }));
    }

    /**
     * RxJava 2 does not allow null values in a stream, so a view that findViewById may not find is
     * wrapped before it travels down the chain.
     */
    private ValueHolder<View> viewOf(Integer id) throws Exception {
        return new ValueHolder<>(findViewById(id));
    }

    private static boolean isPresent(ValueHolder<View> wrapper) throws Exception {
        return !wrapper.isEmpty();
    }

    private static void logEnableViewError(Throwable error) throws Exception {
        Timber.e(error, "onEnableView");
    }

    @Override
    public final void onImageUpdated(String rgbImagePath, String mDepthImagePath) {
    }

    @Override
    public final boolean isUploading() {
        return false;
    }

    /**
     * Passes the flag through unchanged, so resolveWatermarkState leaves the scene's own decision
     * as it is.
     */
    @Override
    public final boolean isWatermarkAllowed(boolean allowed) {
        return allowed;
    }

    @Override
    public final void showLoading() {
        if (!isActive()) {
            return;
        }
        // Any progress dialog already showing is hidden first, so only one is shown.
        hideLoading();
        progressDialog = ActivityLauncher.showProgressDialog(this, getString(R.string.submit_loading_message));
    }

    @Override
    public final void hideLoading() {
        if (!isActive()) {
            return;
        }
        super.hideProgress();
    }

    @Override
    public final void onSubmitResult(boolean result) {
        if (!isActive()) {
            return;
        }
        // On success a stored flag is set and the screen closes; showSubmitSuccessToast later
        // reads that flag to show the toast.
        if (result) {
            // 上传成功
            trackEvent("s2g_3d_photo_submit_success");
            MmkvStore.getInstance().setSubmitToGallerySucceed(true);
            finish();
        } else {
            // 上传失败
            trackEvent("s2g_3d_photo_submit_failed");
            // Any earlier failure dialog is dismissed and dropped, so a retry never stacks a
            // second one.
            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                dialog = null;
            }
            LPDialog tmp = new LPDialog(getContext());
            tmp.titleText = getString(R.string.submit_failed_title);
            // The window may be null; when it exists, the screen behind is dimmed to half.
            if (tmp.getWindow() != null) {// setDimAmount() : 1.0 ~ 0.0
                tmp.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                tmp.getWindow().setDimAmount(0.5f);
            }
            PostPreviewActivity activity = this;
            // Retry runs submitToGallery again with the current switch state; cancel only logs an
            // event.
            dialog = tmp.withPositiveButton(R.string.share_retry, clicked -> activity.onRetryClicked(clicked))
              .withNegativeButton(R.string.fui_cancel, clicked -> activity.onCancelClicked(clicked));
            if (dialog != null) {
                trackEvent("submit_3d_photo_fa_dl_show");
                dialog.show();
            }
        }
    }

    /**
     * A one-time check: the flag is cleared before the activity state is checked, so each success
     * shows at most one toast and none if the activity is closing.
     */
    public static void showSubmitSuccessToast(Activity act) {
        if (MmkvStore.getInstance().getDefaultStore().decodeBool("pref_key_is_submit_to_gallery_succeed")) {
            MmkvStore.getInstance().setSubmitToGallerySucceed(false);
            if (act.isFinishing() || act.isDestroyed()) {
                return;
            }
            Toast.makeText(act, R.string.submit_succeed_title, Toast.LENGTH_LONG).show();
        }
    }

    private void onRetryClicked(LPDialog dialog) {
        trackEvent("submit_3d_photo_fa_dl_posi");
        submitToGallery();
    }

    private void onCancelClicked(LPDialog dialog) {
        trackEvent("submit_3d_photo_fa_dl_nega");
    }

    /**
     * Every event carries the launch source, added to the given bundle by trackEventWithBundle.
     */
    private void trackEvent(final String event) {
        trackEventWithBundle(event, new Bundle());
    }

    private void trackEventWithBundle(final String event, Bundle bundle) {
        bundle.putInt("source", source);
        AnalyticsHub.logEventWithParams(event, bundle);
    }

    @Override
    public final boolean isNavigationLocked() {
        // Navigation stays blocked while either a progress dialog shows or the views are disabled.
        return super.isProgressShowing() || navigationLocked;
    }

    @Override
    public final void submitPostWithCaption() {
        if (!isActive()) {
            return;
        }
        // Sends the committed caption and the public switch state; unlike submitPost, it does not
        // check the network or the caption.
        presenter.submitPost(rgbImagePath, depthImagePath, caption, mPrivacySwitch.isChecked());
        Bundle arg = new Bundle();
        arg.putString("extra", caption);
        trackEventWithBundle("s2g_3d_photo_submit", arg);
    }

    @Override
    public void onDestroy() {
        // The presenter is cleared and detached before super.onDestroy, so late results have no
        // view to reach.
        if (viewIds != null) {
            viewIds.clear();
            viewIds = null;
        }
        sceneFragment = null;
        presenter.clear();
        presenter.detachView();
        super.onDestroy();
    }

    /**
     * The scene takes a photo: the pair's paths (a drawable resource has none) and whether it is
     * already saved.
     */
    private static SceneImplFragment newScene(Object rgbImage, Object depthImage, boolean alreadySaved,
      boolean noWatermark, int unused, float initProgressFactor, boolean is3dFace) {
        // A resource id is not a String, so it becomes a null path in the photo.
        IPhoto photo = new BasicPhoto(rgbImage instanceof String ? (String) rgbImage : null,
          depthImage instanceof String ? (String) depthImage : null, 0, alreadySaved);
        return SceneImplFragment.newInstance(photo, noWatermark, initProgressFactor, is3dFace);
    }

    // The scene calls its host through ChildListener; this screen answers in its own terms.

    @Override
    public final void setLoading(boolean loading) {
        // The scene reports false while its progress shows, so the bottom views wait for it.
        onEnableViews(loading);
    }

    @Override
    public final void onRenderFinished(File file, int result) {
        // The render result goes to onImageSaved, which ignores it.
        onImageSaved(file, result);
    }

    @Override
    public final void onPhotoUpdated(IPhoto photo) {
        // Hands over the revised RGB path and the depth path, which onImageUpdated does not use.
        onImageUpdated(photo.getRevisedRgbPath(), photo.getDepthPath());
    }

    @Override
    public final boolean resolveWatermarkState(boolean play) {
        return isWatermarkAllowed(play);
    }

    @Override
    public final int getFaceDistortLevel() {
        // Read only in face mode, which this screen never opens.
        return 0;
    }

    /**
     * Always false, since this screen never opens face mode.
     */
    @Override
    public final boolean isFaceProcessingActive() {
        return false;
    }

    private void applyEnabledState(boolean enabled, View view) throws Exception {
        // A null view is skipped; enabling or disabling the public switch also re-applies its
        // watermark state.
        if (view != null) {
            view.setEnabled(enabled);
            if (view.getId() == mPrivacySwitch.getId()) {
                updateSceneFromToggle(mPrivacySwitch.isChecked());
            }
        }
    }
}
