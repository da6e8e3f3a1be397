/*
 * Lets the user place styled text labels over an image and returns the edited result to the
 * caller. The viewer is resized once, after the first layout pass, to match the image's aspect
 * ratio. Tapping the image opens a text dialog whose listener builds a new label inside the
 * PhotoEditor's parent view. Tapping an existing label reopens the dialog for that label. Label
 * ids whose keep-open option is checked are collected in a set, and while that set is non-empty a
 * subscribe banner stays on screen. The Done button logs analytics for every label and then hands
 * the viewer, the depth path and the label list to the presenter, which reports back through
 * onEditedFileComplete.
 */
package com.selbelor.lucidpix.ui.edit.texteditor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Size;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.jakewharton.rxbinding3.view.RxView;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.google.firebase.inappmessaging.FirebaseInAppMessaging;
import com.selbelor.util.DensityUtils;
import com.selbelor.util.StyleList;
import com.selbelor.util.ScreenUtils;
import com.selbelor.util.font.FontEntry;
import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.model.photo.BasicPhoto;
import com.selbelor.lucidpix.ui.base.BaseActivity;
import com.selbelor.lucidpix.ui.premium.PremiumActivity;
import com.selbelor.lucidpix.ui.preview.view.PremiumSubscribeView;
import com.selbelor.lucidpix.utils.BitmapUtils;
import com.selbelor.lucidpix.utils.analytics.AnalyticsHub;
import com.selbelor.lucidpix.utils.analytics.AnalyticsLabels;
import com.selbelor.lucidpix.utils.rx.SchedulerProvider;

import timber.log.Timber;

import ja.burhanrashid52.photoeditor.PhotoEditorView;
import ja.burhanrashid52.photoeditor.MultiTouchListener;
import ja.burhanrashid52.photoeditor.OnPhotoEditorListener;
import ja.burhanrashid52.photoeditor.PhotoEditor;
import ja.burhanrashid52.photoeditor.TextStyleBuilder;
import ja.burhanrashid52.photoeditor.ViewType;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Serves as the presenter's view: the presenter calls onEditedFileComplete when saving ends, and
 * it can query isPremiumUser.
 */
public class TextEditorActivity extends BaseActivity implements TextEditorContract.View {

    @BindView(R.id.layout_root)
    ConstraintLayout mLayoutRoot;
    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    @BindView(R.id.photo_editor_view)
    PhotoEditorView mPhotoEditorView;
    @BindView(R.id.layout_bottom)
    ViewGroup mBottomLayout;
    @BindView(R.id.add_hint)
    View mTextAddHint;
    @BindView(R.id.delete_text_root)
    ViewGroup deleteTextRoot;
    @BindView(R.id.delete_text_icon)
    ImageView deleteTextIcon;
    /**
     * Filled from the "extra_source" extra, default 0, and used only to build the analytics
     * "source" label.
     */
    int sourceType = 0;

    /**
     * Request code passed to PremiumActivity.start; it is set to 107 each time the subscribe
     * banner is shown.
     */
    int premiumRequestCode = 100;
    @BindView(R.id.premium_subscribe_view)
    PremiumSubscribeView mPremiumSubscribeView;
    @BindView(R.id.text_edit_completed)
    Button textEditCompleted;


    /**
     * Holds the view ids of labels whose keep-open option is checked. Any non-empty state keeps
     * the non-dismissible banner visible and makes drag start and stop hide and restore it.
     */
    Set<Integer> superColorIds = new HashSet<>();

    /**
     * Id of the label just added from the new-text dialog, kept until that dialog reports its
     * keep-open toggle; -1 means no label is waiting, and the toggle is then ignored.
     */
    private int pendingColorId = -1;
    private TextEditorContract.Presenter presenter;
    private String depthImagePath;
    String rgbImagePath;
    /**
     * Reset in onResume, so every analytics "cost_time" is the time in milliseconds since the
     * screen was last resumed, not since it was created.
     */
    long startTimeMillis;

    /**
     * Built in onCreate and set to null in onDestroy; updateHintVisibility checks for null because
     * it may run around those points.
     */
    PhotoEditor textEditorManager = null;

    /**
     * The caller receives request code 1450: RESULT_OK with a "photo" extra on a successful save,
     * or RESULT_CANCELED when either output file is missing.
     */
    public static void start(Activity activity, int sourceType, String rgbImagePath, String depthImagePath) {
        Intent intent = new Intent(activity, TextEditorActivity.class);
        intent.putExtra("extra_source", sourceType);
        intent.putExtra("rgb_image_path", rgbImagePath);
        intent.putExtra("depth_image_path", depthImagePath);
        activity.startActivityForResult(intent, 1450);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_text);

        // The presenter is attached before any click can reach saveEdits, which calls
        // presenter.saveEditedImage.
        presenter = new TextEditorPresenter<>(compositeDisposable, SchedulerProvider.getInstance());
        presenter.onAttach(this);

        // The extras must be read here because the layout listener below sizes the viewer from
        // rgbImagePath.
        Intent intent = getIntent();
        if (intent != null) {
            sourceType = intent.getIntExtra("extra_source", 0);
            rgbImagePath = intent.getStringExtra("rgb_image_path");
            depthImagePath = intent.getStringExtra("depth_image_path");
        }
        // Binding must happen before any of the views below are touched; every later step
        // dereferences them.
        unbinder = ButterKnife.bind(this);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_icon_back);
        }

        // Sizing runs in a global layout listener because root, toolbar and screen heights are
        // only known after the first layout pass.
        mLayoutRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // True when the image fits at full screen width without shrinking.
            private boolean bSucceed;

            @Override
            public final void onGlobalLayout() {
                if (isActive() == false) {
                    return;
                }
                if (mLayoutRoot == null) {
                    return;
                }
                // Removing itself first means the sizing runs only once, even though the
                // setLayoutParams and ConstraintSet calls below trigger further layout passes.
                mLayoutRoot.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                final int viewerWidth = ScreenUtils.getScreenWidth(getContext());

                Timber.d("changeViewerConstraint screenHeight = %d", mLayoutRoot.getHeight());
                int minBottomLayoutHeight = DensityUtils.dpToPx(140, getContext());
                Timber.d("changeViewerConstraint minBottomLayoutHeight = %d", minBottomLayoutHeight);

                // The status bar counts as overlapping the content when the visible display frame
                // starts at the same y as the content view. Fullscreen windows always count as not
                // overlapping.
                boolean isStatusOverlap;
                {
                    boolean isFullScreen = (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
                    Timber.d("collapse555 isStatusOverlapContent isFullScreen => [%b]", isFullScreen);
                    if (isFullScreen) {
                        isStatusOverlap = false;
                    } else {
                        Rect r = new Rect();
                        Window window = getWindow();
                        window.getDecorView().getWindowVisibleDisplayFrame(r);
                        if (Math.abs(r.top - window.findViewById(Window.ID_ANDROID_CONTENT).getTop()) == 0) {
                            isStatusOverlap = true;
                        } else {
                            isStatusOverlap = false;
                        }
                        Timber.d("collapse555 isStatusOverlapContent => [%b]", isStatusOverlap);
                    }

                }
                Timber.d("changeViewerConstraint isStatusOverlap = %b", isStatusOverlap);
                // A fixed 25dp height is subtracted only when the status bar overlaps the content.
                int statusBar2 = DensityUtils.dpToPx(25, getContext());
                // Worked example: a root of 2000px, a toolbar of 150px, no overlap, and 140dp at
                // density 3, which is 420px, give 2000 - 150 - 420 = 1430px of space for the
                // image.
                int maxContentHeight = mLayoutRoot.getHeight() - (isStatusOverlap ? statusBar2 : 0) - mToolbar.getHeight() - minBottomLayoutHeight;
                Size viewerSize;
                if (rgbImagePath != null) {
                    viewerSize = BitmapUtils.getFileImageSize(rgbImagePath);
                } else {
                    Timber.e(new Exception("getViewerSizeFromImage without image, use default"));
                    // Without a path, a default 1000x1211 size is used so the ratio below still
                    // has numbers to work with.
                    viewerSize = new Size(1000, 1211);
                }
                // The value is height divided by width. For a 1000x1211 image on a 1080px screen:
                // 1211/1000 = 1.211, and round(1080 * 1.211) = 1308.
                float imageWidth2HeightRatio = (float) viewerSize.getHeight() / viewerSize.getWidth();
                int srcContentHeight = Math.round(viewerWidth * imageWidth2HeightRatio);
                ViewGroup.LayoutParams layoutParams = mPhotoEditorView.getLayoutParams();
                // With the numbers above, 1308 <= 1430, so the viewer becomes 1080x1308 and the
                // bottom panel keeps its layout from XML.
                bSucceed = (srcContentHeight <= maxContentHeight);
                {
                    Timber.d("changeViewerConstraint ==============");
                    if (bSucceed) {
                        Timber.d("changeViewerConstraint content fit default xml.Height, No sibling collapse;");
                        layoutParams.width = viewerWidth;
                        layoutParams.height = srcContentHeight;
                    } else {
                        // When the image is too tall, the height is capped and the width shrinks
                        // to keep the ratio. For a 1000x2000 image, the full-width height is 2160
                        // > 1430, so the viewer becomes round(1430 / 2) = 715 wide by 1430 high.
                        layoutParams.width = Math.round(maxContentHeight / imageWidth2HeightRatio);
                        layoutParams.height = maxContentHeight;

                        // clear top
                        ConstraintSet constraintSet = new ConstraintSet();
                        constraintSet.clone(mLayoutRoot);
                        constraintSet.clear(mBottomLayout.getId(), ConstraintSet.TOP);
                        constraintSet.applyTo(mLayoutRoot);

                        // set height
                        ViewGroup.LayoutParams bottomLayoutParams = mBottomLayout.getLayoutParams();
                        // The panel's layout params are reassigned only when the height actually
                        // changes, which avoids an extra layout request.
                        if (bottomLayoutParams.height == minBottomLayoutHeight) {
                        } else {
                            bottomLayoutParams.height = minBottomLayoutHeight;
                            mBottomLayout.setLayoutParams(bottomLayoutParams);
                        }
                        Timber.d("collapse555 changeViewerConstraint2 minBottomLayoutHeight = %d", bottomLayoutParams.height);

                        int toolBarHeight = mToolbar.getHeight();
                        Timber.d("collapse555 changeViewerConstraint srcContentHeight;visibleViewerHeight;toolBarHeight => (%d,%d,%d)", srcContentHeight, maxContentHeight, toolBarHeight);
                        if (srcContentHeight > maxContentHeight) {
                            ConstraintSet set = new ConstraintSet();
                            set.clone(mLayoutRoot);
                            // Anchors the viewer's bottom to the top of the bottom panel, so the
                            // capped viewer sits directly above the panel.
                            set.connect(mPhotoEditorView.getId(), ConstraintSet.BOTTOM, mBottomLayout.getId(), ConstraintSet.TOP);
                            set.applyTo(mLayoutRoot);
                        }
                    }
                    // Applied in both branches; until this call the viewer keeps its XML size.
                    mPhotoEditorView.setLayoutParams(layoutParams);
                    Timber.d("(%dx%d) Image: (%dx%d), minBH: %d, rootH: %d, statusH: %d, toolbarH: %d, maxH: %d",
                            viewerWidth, srcContentHeight,
                            viewerSize.getWidth(), viewerSize.getHeight(),
                            minBottomLayoutHeight,
                            mLayoutRoot.getHeight(), statusBar2, mToolbar.getHeight(), maxContentHeight);

                }

                // The inner source ImageView is forced to match its parent's height so the image
                // fills the resized viewer.
                ImageView sourceImgView = mPhotoEditorView.getSource();
                ViewGroup.LayoutParams sourceImgParams = sourceImgView.getLayoutParams();
                if (sourceImgParams.height != ViewGroup.LayoutParams.MATCH_PARENT) {
                    sourceImgParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    sourceImgView.setLayoutParams(sourceImgParams);
                }


                final TextEditorActivity activity = TextEditorActivity.this;
                final String path = activity.rgbImagePath;
                // Glide loads the RGB image into the editor's source view without a fade. A
                // successful load opens the text dialog automatically.
                com.bumptech.glide.Glide.with(activity)
                        .load(path)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public final boolean onResourceReady(Drawable e, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                // When there is no path, or the activity is no longer active, no
                                // click is posted, so the dialog is not opened automatically.
                                if (TextUtils.isEmpty(path)) {
                                    return false;
                                }
                                if (activity.isActive() == false) {
                                    return false;
                                }
                                // The click is posted so it runs after Glide finishes its
                                // callback, and isActive is checked again because the activity may
                                // have gone in between. The click reaches showTextInput through
                                // the RxView click stream.
                                activity.mPhotoEditorView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        if (activity.isActive()) {
                                            activity.mPhotoEditorView.performClick();
                                        }
                                    }
                                });
                                // Returning false lets Glide set the drawable into the target
                                // itself.
                                return false;
                            }

                            @Override
                            public final boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {

                                // Returning false lets Glide carry on with its normal failure
                                // handling; no dialog is opened in this case.
                                return false;
                            }
                        })
                        .dontAnimate()
                        .into(activity.mPhotoEditorView.getSource());


            }
        });


        // Text labels can be pinch-zoomed, and deleteTextRoot is handed to every label's
        // MultiTouchListener as its deleteView.
        PhotoEditor.Builder builder2 = new PhotoEditor.Builder(this, mPhotoEditorView);
        builder2.isTextPinchZoomable = true;
        builder2.deleteView = deleteTextRoot;

        textEditorManager = new PhotoEditor(builder2);

        // Editor callbacks. Tapping a placed label arrives here as onEditTextChangeListener,
        // through the gesture control that showTextInput sets on each label.
        textEditorManager.mOnPhotoEditorListener = new OnPhotoEditorListener() {
            @Override
            public final void onEditTextChangeListener(View rootVIew, String text, int colorCode, Typeface typeface) {
                if (isActive() == false) {
                    return;
                }
                Context context = getContext();
                int typeId = 0;
                // Finds the font id by comparing the label's typeface with each style's typeface
                // in list order. If none matches, id 0 is passed to the dialog.
                for (FontEntry fontItem : StyleList.getStyles()) {
                    Typeface f = fontItem.getTypeface(context);
                    if (typeface.equals(f)) {
                        typeId = fontItem.id;
                        break;
                    }
                }
                // The dialog opens filled with the label's current text, colour and font, and its
                // listener is bound to this particular label, rootVIew.
                TextEditorFragment fontCustomDialog = TextEditorFragment.newInstance(TextEditorActivity.this, text, colorCode, typeId);
                fontCustomDialog.listener = new TextEditorFragment.ExtendedTextListener() {
                    @Override
                    public final void onTextSubmitted(String text, @ColorInt int colorCode, Typeface typeface) {
                        if (isActive() == false) {
                            return;
                        }
                        TextStyleBuilder styleBuilder = new TextStyleBuilder();
                        styleBuilder.withTextColor(colorCode);
                        styleBuilder.withTextFont(typeface);
                        PhotoEditor textEditorManager = TextEditorActivity.this.textEditorManager;
                        View rootView = rootVIew;
                        TextView inputTextView = (TextView) rootView.findViewById(R.id.tvPhotoEditorPlainText);
                        // The update applies only while the label is still in addedViews and the
                        // new text is non-empty. An empty submission leaves the old text in place,
                        // and the size set when the label was created is kept.
                        if (inputTextView != null && textEditorManager.addedViews.contains(rootView) && !TextUtils.isEmpty(text)) {
                            inputTextView.setText(text);
                            styleBuilder.applyStyle(inputTextView);
                            // The label's layout is requested again because the new text or font
                            // can change its size.
                            textEditorManager.parentView.updateViewLayout(rootView, rootView.getLayoutParams());
                            int i = textEditorManager.addedViews.indexOf(rootView);
                            if (i >= 0) {
                                textEditorManager.addedViews.set(i, rootView);
                            }
                        }

                    }

                    @Override
                    public final boolean isKeepOpen() {
                        if (isActive() == false) {
                            return false;
                        }
                        // A label opens with keep-open checked exactly when its id is in
                        // superColorIds.
                        boolean isColorSuper = superColorIds.contains(rootVIew.getId());
                        Timber.d("mSuperColorSet Id[%d] isColorSuper[%b]", rootVIew.getId(), isColorSuper);
                        return isColorSuper;
                    }

                    @Override
                    public final void onKeepOpenChanged(boolean checked) {
                        if (isActive() == false) {
                            return;
                        }
                        int rootViewId = rootVIew.getId();
                        // The id is added on check and removed on uncheck. For example, checking
                        // label 5 adds it; later unchecking it empties the set and hides the
                        // banner.
                        if (superColorIds.contains(rootViewId)) {
                            if (!checked) {
                                superColorIds.remove(rootViewId);
                            }
                        } else {
                            if (checked) {
                                superColorIds.add(rootViewId);
                            }
                        }
                        Timber.d("mSuperColorSet new/alter Id[%d] Size[%d]", rootViewId, superColorIds.size());
                        if (!superColorIds.isEmpty()) {
                            TextEditorActivity context = TextEditorActivity.this;

                            isActive();
                            // Once any label uses the option, the banner is shown and cannot be
                            // dismissed, and its subscribe button logs an analytics event before
                            // opening PremiumActivity with code 107.
                            premiumRequestCode = 107;
                            mPremiumSubscribeView.setDismissible(false);
                            mPremiumSubscribeView.show();
                            mPremiumSubscribeView.setOnClickListener(new PremiumSubscribeView.SubscribeListener() {
                                @Override
                                public final void onSubscribeClick() {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("source", AnalyticsLabels.getSourceName(sourceType));
                                    bundle.putLong("cost_time", System.currentTimeMillis() - startTimeMillis);
                                    AnalyticsHub.logEventWithParams("premium_bottom_subs_btn_click", bundle);
                                    PremiumActivity.start(context, premiumRequestCode);
                                }

                                @Override
                                public final void onClose() {

                                }
                            });


                        } else {
                            // Only hidden when currently visible, since the set can become empty
                            // while the banner is already gone.
                            if (mPremiumSubscribeView.getVisibility() == View.VISIBLE) {
                                mPremiumSubscribeView.hide();
                            }
                        }
                    }
                };
            }

            @Override
            public final void onAddViewListener(ViewType viewType, int numberOfAddedViews) {
                Timber.d("onAddViewListener() called with: viewType = [" + viewType + "], numberOfAddedViews = [" + numberOfAddedViews + "]");
                // Adding or removing a label refreshes the hint, which shows only while no label
                // exists.
                updateHintVisibility();
            }

            @Override
            public final void onRemoveViewListener(ViewType viewType, int numberOfAddedViews) {
                Timber.d("onRemoveViewListener() called with: viewType = [" + viewType + "], numberOfAddedViews = [" + numberOfAddedViews + "]");
                updateHintVisibility();
            }

            @Override
            public final void onStartViewChangeListener(ViewType viewType) {
                Timber.d("onStartViewChangeListener() called with: viewType = [" + viewType + "]");
                // While a label is being dragged, the Done button is hidden, and the banner too if
                // it is in use; onStopViewChangeListener restores both.
                if (viewType == ViewType.TEXT) {
                    textEditCompleted.setVisibility(View.GONE);
                    if (!superColorIds.isEmpty()) {
                        mPremiumSubscribeView.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public final void onStopViewChangeListener(ViewType viewType) {
                Timber.d("onStopViewChangeListener() called with: viewType = [" + viewType + "]");
                if (viewType == ViewType.TEXT) {
                    textEditCompleted.setVisibility(View.VISIBLE);
                    if (!superColorIds.isEmpty()) {
                        mPremiumSubscribeView.setVisibility(View.VISIBLE);
                    }
                }
            }

        };
        // throttleFirst passes the first click in each one-second window and drops the rest, so
        // quick repeated taps cannot open two dialogs or start two saves.
        compositeDisposable.addAll(
                RxView.clicks(mPhotoEditorView).throttleFirst(1, TimeUnit.SECONDS).subscribe(this::showTextInput),
                RxView.clicks(textEditCompleted).throttleFirst(1, TimeUnit.SECONDS).subscribe(this::saveEdits)
        );
        AnalyticsLabels.trackScreen("TextEditorActivity", -1);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Firebase In-App Messaging receives a screen event, and the hint is refreshed because
        // labels may have changed while the screen was paused.
        startTimeMillis = System.currentTimeMillis();
        // trigger in-app message for this screen
        FirebaseInAppMessaging.getInstance().triggerEvent("inAppMsg_text_editor");
        updateHintVisibility();
    }

    /**
     * Shows the hint only when an editor exists and no labels have been added; with no editor the
     * hint is hidden.
     */
    final void updateHintVisibility() {
        if (null == textEditorManager) {
            mTextAddHint.setVisibility(View.GONE);
            return;
        }
        if (textEditorManager.addedViews.isEmpty()) {
            mTextAddHint.setVisibility(View.VISIBLE);
        } else {
            mTextAddHint.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        // Releases the banner before the editor is torn down.
        mPremiumSubscribeView.release();

        if (null != textEditorManager) {
            // Detaches every added view from the parent. If the brush drawing view was among them,
            // it is put back afterwards, and then all lists are cleared.
            int counts = textEditorManager.addedViews.size();
            for (int i = 0; i < counts; i++) {
                textEditorManager.parentView.removeView(textEditorManager.addedViews.get(i));
            }
            if (textEditorManager.addedViews.contains(textEditorManager.brushDrawingView)) {
                textEditorManager.parentView.addView(textEditorManager.brushDrawingView);
            }
            textEditorManager.addedViews.clear();
            textEditorManager.redoViews.clear();
            if (null != textEditorManager.brushDrawingView) {
                // Drawn and redo paths are cleared, and the canvas is wiped to transparent with
                // PorterDuff CLEAR, so no strokes remain in the shared drawing view.
                textEditorManager.brushDrawingView.mDrawnPaths.clear();
                textEditorManager.brushDrawingView.mRedoPaths.clear();
                if (textEditorManager.brushDrawingView.mDrawCanvas != null) {
                    textEditorManager.brushDrawingView.mDrawCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
                }
                textEditorManager.brushDrawingView.invalidate();
            }
            // Cleared so that later calls such as updateHintVisibility find no editor.
            textEditorManager = null;
        }
        // The presenter is detached before the base class destroys the activity.
        presenter.onDetach();

        super.onDestroy();
    }

    /**
     * Click handler for the viewer; the emitted click object is ignored. It opens an empty dialog
     * whose listener creates one new centred label for each submission.
     */
    private void showTextInput(Object o) throws Exception {
        TextEditorFragment.newEmptyInstance(this).listener = new TextEditorFragment.ExtendedTextListener() {
            @Override
            public final void onTextSubmitted(String text, @ColorInt int colorCode, Typeface typeface) {
                if (isActive() == false) {
                    return;
                }
                TextStyleBuilder styleBuilder = new TextStyleBuilder();
                styleBuilder.withTextColor(colorCode);
                // New labels start at text size 70; later edits through onEditTextChangeListener
                // do not set a size, so they keep it.
                styleBuilder.values.put(TextStyleBuilder.TextStyle.SIZE, 70f);
                styleBuilder.withTextFont(typeface);
                PhotoEditor textEditorManager = TextEditorActivity.this.textEditorManager;
                // Brush drawing is switched off so touches reach the labels rather than drawing
                // strokes.
                textEditorManager.brushDrawingView.setBrushDrawingMode(false);
                ViewType viewType = ViewType.TEXT;
                View textRootView = null;
                switch (viewType) {
                    case TEXT: {
                        // The plain text layout is inflated, and its text view is centred when the
                        // editor has default typefaces.
                        textRootView = textEditorManager.mLayoutInflater.inflate(R.layout.view_photo_editor_plain_text, null);
                        TextView textView = (TextView) textRootView.findViewById(R.id.tvPhotoEditorPlainText);
                        if (textView != null && textEditorManager.mDefaultTextTypeface != null) {
                            textView.setGravity(Gravity.CENTER);
                            if (textEditorManager.mDefaultEmojiTypeface != null) {
                                textView.setTypeface(textEditorManager.mDefaultTextTypeface);
                            }
                        }
                        break;
                    }
                    case IMAGE:
                        textRootView = textEditorManager.mLayoutInflater.inflate(R.layout.view_photo_editor_image, null);
                        break;
                    case EMOJI: {
                        textRootView = textEditorManager.mLayoutInflater.inflate(R.layout.view_photo_editor_text, null);
                        TextView textView = (TextView) textRootView.findViewById(R.id.tvPhotoEditorText);
                        if (textView != null) {
                            if (textEditorManager.mDefaultEmojiTypeface != null) {
                                textView.setTypeface(textEditorManager.mDefaultEmojiTypeface);
                            }
                            textView.setGravity(Gravity.CENTER);
                            textView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                        }
                        break;
                    }
                    default:
                        break;
                }
                final View finalRootView = textRootView;
                if (textRootView != null) {
                    // The TEXT tag lets saveEdits and the removal callback recognise this view as
                    // a label.
                    textRootView.setTag(viewType);
                    // Each text gets its own id: premium colours in use are tracked by it.
                    textRootView.setId(View.generateViewId());
                    // Recorded so the dialog's keep-open toggle, which is reported separately, is
                    // applied to this new label.
                    pendingColorId = textRootView.getId();
                    ImageView closeView = (ImageView) textRootView.findViewById(R.id.imgPhotoEditorClose);
                    if (closeView != null) {
                        // The close icon removes this label through viewUndo.
                        closeView.setOnClickListener(v -> textEditorManager.viewUndo(finalRootView, viewType));
                    }
                }
                TextView inputTextView = (TextView) textRootView.findViewById(R.id.tvPhotoEditorPlainText);
                inputTextView.setText(text);
                styleBuilder.applyStyle(inputTextView);
                // Handles drag and pinch for the label, uses deleteView, and reports drag start
                // and stop to the editor listener.
                MultiTouchListener multiTouchListener = new MultiTouchListener(textEditorManager.deleteView, textEditorManager.parentView, textEditorManager.imageView, textEditorManager.isTextPinchZoomable, textEditorManager.mOnPhotoEditorListener);
                // A removal reported by the touch listener is undone with the type read back from
                // the view's tag.
                multiTouchListener.onMultiTouchListener = removedView -> textEditorManager.viewUndo(removedView, (ViewType) removedView.getTag());
                multiTouchListener.mOnGestureControl = new MultiTouchListener.OnGestureControl() {
                    @Override
                    public void onClick() {
                        // A tap reopens the edit dialog, passing the label's current text, colour
                        // and typeface.
                        if (textEditorManager.mOnPhotoEditorListener != null) {
                            textEditorManager.mOnPhotoEditorListener.onEditTextChangeListener(finalRootView,
                                    inputTextView.getText().toString(), inputTextView.getCurrentTextColor(),
                                    inputTextView.getTypeface());
                        }
                    }

                    @Override
                    public void onLongClick() {
                    }
                };
                textRootView.setOnTouchListener(multiTouchListener);
                ViewType addedViewType = ViewType.TEXT;
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Each new label is added wrap-content and centred in the parent view.
                params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                textEditorManager.parentView.addView(textRootView, params);
                // The label is added to addedViews before the listener is notified, so the count
                // passed in includes it and the hint is hidden.
                textEditorManager.addedViews.add(textRootView);
                if (textEditorManager.mOnPhotoEditorListener != null) {
                    textEditorManager.mOnPhotoEditorListener.onAddViewListener(addedViewType, textEditorManager.addedViews.size());
                }
            }

            @Override
            public final boolean isKeepOpen() {
                if (isActive() == false) {
                    return false;
                }
                // The new-text dialog never opens with keep-open checked.
                return false;
            }

            @Override
            public final void onKeepOpenChanged(boolean checked) {
                if (isActive() == false) {
                    return;
                }
                // Uses the id of the label just created. Before any submission it is -1 and the
                // toggle is ignored.
                int rootViewId = pendingColorId;
                if (rootViewId == -1) {
                    return;
                }
                if (superColorIds.contains(rootViewId)) {
                    if (!checked) {
                        superColorIds.remove(rootViewId);
                    }
                } else {
                    if (checked) {
                        superColorIds.add(rootViewId);
                    }
                }
                Timber.d("mSuperColorSet new/alter Id[%d] Size[%d]", rootViewId, superColorIds.size());
                // Reset after one toggle, so further toggles in the same dialog are ignored until
                // another label is created.
                pendingColorId = -1;
                if (!superColorIds.isEmpty()) {
                    TextEditorActivity context = TextEditorActivity.this;
                    isActive();
                    premiumRequestCode = 107;
                    mPremiumSubscribeView.setDismissible(false);
                    mPremiumSubscribeView.show();
                    mPremiumSubscribeView.setOnClickListener(new PremiumSubscribeView.SubscribeListener() {
                        @Override
                        public final void onSubscribeClick() {
                            Bundle bundle = new Bundle();
                            bundle.putString("source", AnalyticsLabels.getSourceName(sourceType));
                            bundle.putLong("cost_time", System.currentTimeMillis() - startTimeMillis);
                            AnalyticsHub.logEventWithParams("premium_bottom_subs_btn_click", bundle);
                            PremiumActivity.start(context, premiumRequestCode);
                        }

                        @Override
                        public final void onClose() {

                        }
                    });
                } else {
                    if (mPremiumSubscribeView.getVisibility() == View.VISIBLE) {
                        mPremiumSubscribeView.hide();
                    }
                }
            }
        };
    }


    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves exactly like the back button.
        onBackPressed();
        return true;
    }

    @Override
    public final boolean isPremiumUser() {
        // Returns false in every case.
        if (isActive() == false) {
            return false;
        }
        return false;
    }


    /**
     * Builds the shared source and cost_time bundle. The extra pair is added only when both parts
     * are non-empty, for example ("text_save_color", "text_color", "#FF0000").
     */
    private void logTextEvent(String eventType, String category, String extra) {
        Bundle bundle = new Bundle();
        bundle.putString("source", AnalyticsLabels.getSourceName(sourceType));
        bundle.putLong("cost_time", System.currentTimeMillis() - startTimeMillis);
        if (!TextUtils.isEmpty(category) && !TextUtils.isEmpty(extra)) {
            bundle.putString(category, extra);
        }

        AnalyticsHub.logEventWithParams(eventType, bundle);
    }

    @Override
    public final void onEditedFileComplete(File rgbFile, File depthFile) {
        // When either file is missing, the original intent is returned with RESULT_CANCELED and
        // the screen closes.
        if (rgbFile == null || depthFile == null) {
            Timber.d("onEditedFileComplete: error");
            setResult(Activity.RESULT_CANCELED, getIntent());
            finish();
            return;
        }
        Timber.d("onEditedFileComplete: %s, %s", rgbFile.getAbsolutePath(), depthFile.getAbsolutePath());
        // Both absolute paths are wrapped in a BasicPhoto and put on the launching intent as the
        // "photo" extra for the caller.
        BasicPhoto photo = new BasicPhoto(rgbFile.getAbsolutePath(), depthFile.getAbsolutePath(), 0);
        final Intent intent = getIntent();
        intent.putExtra("photo", photo);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Logs analytics for every label, then either closes the screen or asks the presenter to save.
     */
    private void saveEdits(Object o) throws Exception {
        List<View> addedViews = textEditorManager.addedViews;
        // All analytics work is inside a try block, so any exception there is only logged and
        // saving still goes ahead.
        try {
            int size1 = 0;
            int size2 = 0;
            {
                Iterator<View> iterator = addedViews.iterator();
                while (iterator.hasNext()) {
                    View view = iterator.next();
                    final Object tagObject = view.getTag();
                    if (tagObject instanceof ViewType) {
                        ViewType addedTextViewType = (ViewType) tagObject;
                        if (addedTextViewType == ViewType.TEXT) {
                            TextView inputTextView = null;
                            // The label's text is taken from the first TextView child of its root
                            // view.
                            if (view instanceof ViewGroup) {
                                final ViewGroup rootView = (ViewGroup) view;
                                final int count = rootView.getChildCount();
                                for (int i = 0; i < count; i++) {
                                    final View child = rootView.getChildAt(i);
                                    if (child instanceof TextView) {
                                        inputTextView = (TextView) child;
                                        break;
                                    }
                                }
                            }
                            if (inputTextView != null) {
                                size1++;
                                // A label counts as resized when either scale axis differs from 1,
                                // for example scaleX 1.2.
                                if (Math.abs(view.getScaleX() - 1) > 0 || Math.abs(view.getScaleY() - 1) > 0) {
                                    size2++;
                                }
                                String colorHex;
                                {
                                    int color = inputTextView.getCurrentTextColor();
                                    // Masking drops the alpha byte, so 0xFFFF0000 is logged as
                                    // "#FF0000".
                                    colorHex = String.format("#%06X", 0xFFFFFF & color);
                                }
                                logTextEvent("text_save_color", "text_color", colorHex);
                                String content = (String) inputTextView.getText();
                                logTextEvent("text_save_content", "text_content", content);
                                String fontName;
                                {
                                    Typeface typeface = inputTextView.getTypeface();
                                    fontName = "unknown";
                                    Context context = getContext();
                                    // Styles are searched in list order for a typeface equal to
                                    // the label's; with no match the font is logged as "unknown".
                                    for (FontEntry fontItem : StyleList.getStyles()) {
                                        Typeface f = fontItem.getTypeface(context);
                                        if (typeface.equals(f)) {
                                            fontName = fontItem.name;
                                            break;
                                        }
                                    }
                                }
                                logTextEvent("text_save_font", "extra", fontName);
                            }

                        }
                    }
                }
            }
            // For example, three labels with one of them pinched give text_amount "3" and
            // text_resize "true".
            String textAmount = String.valueOf(size1);
            String textResize = String.valueOf(size2 > 0);
            Bundle bundle = new Bundle();
            bundle.putString("source", AnalyticsLabels.getSourceName(sourceType));
            bundle.putLong("cost_time", System.currentTimeMillis() - startTimeMillis);
            if (!TextUtils.isEmpty("text_amount") && !TextUtils.isEmpty(textAmount)) {
                bundle.putString("text_amount", textAmount);
            }
            if (!TextUtils.isEmpty("text_resize") && !TextUtils.isEmpty(textResize)) {
                bundle.putString("text_resize", textResize);
            }
            AnalyticsHub.logEventWithParams("text_save", bundle);
        } catch (Exception e) {
            Timber.e(e, "send3dTextSaveEvents error");
        }
        {
            // With no labels the screen closes without calling setResult, so the caller gets
            // Android's default RESULT_CANCELED. Otherwise the presenter saves, and the result
            // arrives through onEditedFileComplete.
            if (addedViews.isEmpty()) {
                Timber.d("onEditorFinishClick: no changes");
                finish();
            } else {
                presenter.saveEditedImage(this.mPhotoEditorView, this.depthImagePath, addedViews);
            }

        }
    }


}
