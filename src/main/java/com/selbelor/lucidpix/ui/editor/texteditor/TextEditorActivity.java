/*
 * Lets the user place styled text over a photo and hands the edited photo back to the activity
 * that launched it. onCreate binds the views, sizes the photo area once the root has been laid
 * out, and loads the image with Glide; when the image is ready, a click on the photo view is
 * simulated, which opens PaletteFragment to add text. A listener set on photoEditor reopens the
 * palette to edit existing text, toggles the done bar and keeps the add-text hint in step with the
 * added-view list. superColorIds is state shared by the palette listeners, and a non-empty set for
 * a non-premium user shows a subscribe prompt that cannot be closed. Finishing logs analytics,
 * then either finishes directly when nothing was added or hands the added views to the presenter
 * to save.
 */
package com.selbelor.lucidpix.ui.editor.texteditor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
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
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.e.g;
import com.bumptech.glide.load.engine.GlideException;
import com.google.firebase.inappmessaging.FirebaseInAppMessaging;
import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.model.photo.BasicPhoto;
import com.selbelor.lucidpix.model.photo.IPhoto;
import com.selbelor.lucidpix.ui.editor.BaseEditorActivity;
import com.selbelor.lucidpix.ui.premium.PremiumActivity;
import com.selbelor.lucidpix.ui.preview.view.PremiumSubscribeView;
import com.selbelor.lucidpix.ui.preview.view.simpleflow.SimpleFlowAdapter2;
import com.selbelor.lucidpix.utils.BitmapUtils;
import com.selbelor.lucidpix.utils.analytics.AnalyticsHub;
import com.selbelor.lucidpix.utils.analytics.AnalyticsLabels;
import com.selbelor.lucidpix.utils.rx.SchedulerProvider;
import com.selbelor.util.DensityUtils;
import com.selbelor.util.ScreenUtils;
import com.selbelor.util.StyleList;
import com.selbelor.util.ToastUtils;
import com.selbelor.util.font.FontEntry;

import ja.burhanrashid52.photoeditor.PhotoEditorView;
import ja.burhanrashid52.photoeditor.i;
import ja.burhanrashid52.photoeditor.j;
import ja.burhanrashid52.photoeditor.l;
import ja.burhanrashid52.photoeditor.l$1;
import ja.burhanrashid52.photoeditor.l$2;
import ja.burhanrashid52.photoeditor.l$3;
import ja.burhanrashid52.photoeditor.n;
import ja.burhanrashid52.photoeditor.p;
import ja.burhanrashid52.photoeditor.r;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kotlin.v;

public class TextEditorActivity extends BaseEditorActivity implements TextEditorContract.EditorView {

    /**
     * ButterKnife fills these fields in onCreate after setContentView, so they are null before
     * that call.
     */
    @BindView(R.id.text_editor_holder)
    PhotoEditorView mPhotoEditorView;
    @BindView(R.id.textEditCompleted)
    Button textEditCompleted;
    @BindView(R.id.deleteTextIcon)
    ImageView deleteTextIcon;
    /**
     * Given to the editor builder as its d field in onCreate before photoEditor is constructed.
     */
    @BindView(R.id.deleteTextRoot)
    ViewGroup deleteTextRoot;
    /**
     * When the photo is too tall to fit, its top constraint is cleared and its height is pinned to
     * the minimum bottom height.
     */
    @BindView(R.id.edit_text_bottom_layout)
    ViewGroup mBottomLayout;
    @BindView(R.id.photo_edit_txt_root)
    ConstraintLayout mLayoutRoot;

    /**
     * Hidden while a text view is being changed and shown again when the change stops.
     */
    @BindView(R.id.root_edit_completed)
    View mRootEditCompleted;

    @BindView(R.id.tool_bar)
    Toolbar mToolbar;
    /**
     * Visible only while photoEditor's list of added views is empty; see updateTextAddHint.
     */
    @BindView(R.id.text_editor_add_hint_layout)
    View mTextAddHint;
    @BindView(R.id.tv_toolbar_done)
    View mTvToolbarDone;
    @BindView(R.id.simple_flow_picker)
    RecyclerView mSimpleFlowPicker;

    @BindView(R.id.premium_subscribe_bottom_layout)
    PremiumSubscribeView mPremiumSubscribeView;

    /**
     * Read from "extra_source" with a default of 0, and turned into the "source" value of the
     * analytics bundles built here.
     */
    int source = 0;
    /**
     * Must be supplied through the "iphoto" extra, because the layout listener and
     * onEditorFinishClick read its paths without a null check.
     */
    IPhoto photo;
    /**
     * Created near the end of onCreate and set to null in onDestroy, which is why
     * updateTextAddHint checks it for null.
     */
    l photoEditor;
    /**
     * Reset in every onResume, so each "cost_time" value counts from the most recent resume, not
     * from creation.
     */
    long startTimeMillis;
    private TextEditorContract.EditorPresenter<TextEditorContract.EditorView> presenter;

    /**
     * Starts the editor for a result with request code 1450, so the caller's onActivityResult can
     * tell this result apart; the premium flag travels as "editor_is_premium".
     */
    public static void start(Activity activity, int source, boolean premium, IPhoto iPhoto) {
        Intent intent = new Intent(activity, TextEditorActivity.class);
        intent.putExtra("extra_source", source);
        intent.putExtra("iphoto", iPhoto);
        intent.putExtra("intent_extra_apply_transition", false);
        intent.putExtra("editor_is_premium", premium);

        // A failure to start the activity is caught and logged, so the caller keeps running
        // instead of crashing.
        try {
            activity.startActivityForResult(intent, 1450, getTransitionOptions(activity));
        } catch (Exception e) {
            b.a.a_2.d(e);
        }
    }

    /**
     * Starts at 100 and becomes 107 once the subscribe prompt is shown for a super color, matching
     * the code passed to PremiumActivity.start.
     */
    int premiumCode = 100;
    // 使用了高级颜色的文字 view id 集合
    Set<Integer> superColorIds = new HashSet<>();
    // 待记录的颜色 id，-1 表示无
    private int pendingColorId = -1;

    /**
     * Every event carries the source name and the milliseconds since the last resume; the extra
     * pair is added only when both key and value are non-empty, so a null text value still logs
     * the event, just without that field.
     */
    private void logTextEvent(String eventName, String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString("source", AnalyticsLabels.getSourceName(source));
        bundle.putLong("cost_time", System.currentTimeMillis() - startTimeMillis);
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            bundle.putString(key, value);
        }
        AnalyticsHub.logEventWithParams(eventName, bundle);
    }

    // 发送文本保存统计事件
    private void send3dTextSaveEvents() {
        // The whole scan is wrapped in a try, so a failure while gathering analytics is logged and
        // onEditorFinishClick still goes on to finish or save.
        try {
            String amount;
            String scale;
            int textCount = 0;
            boolean resized = false;
            // Scans the same list that onPhotoEditorClicked appends each new text root view to.
            List<View> views = photoEditor.f;
            for (View view : views) {
                // Only views whose tag is r.TEXT are counted; the instanceof test also skips views
                // with a null tag.
                if (view.getTag() instanceof r && view.getTag() == r.TEXT) {
                    TextView textView = null;
                    // Takes the first TextView child of the root view; a root view without one is
                    // skipped and not counted.
                    if (view instanceof ViewGroup) {
                        ViewGroup root = (ViewGroup) view;
                        int count = root.getChildCount();
                        for (int i = 0; i < count; i++) {
                            View child = root.getChildAt(i);
                            if (child instanceof TextView) {
                                textView = (TextView) child;
                                break;
                            }
                        }
                    }

                    if (textView != null) {
                        textCount++;
                        // 判断是否缩放
                        float sx = Math.abs(view.getScaleX() - 1f);
                        // resized becomes true as soon as any text view's scale differs from 1 on
                        // either axis; for example scaleX 1.2 gives 0.2, which is above zero.
                        float sy = Math.abs(view.getScaleY() - 1f);
                        resized = resized || sx > .0f || sy > .0f;

                        // Masks off the alpha byte before formatting, so 0xFF336699 becomes
                        // 0x336699 and is logged as "#336699".
                        int color = textView.getCurrentTextColor() & 0xFFFFFF;
                        logTextEvent("text_save_color", "text_color", String.format("#%06X", color));
                        logTextEvent("text_save_content", "text_content", (String) textView.getText());
                        Typeface typeface = textView.getTypeface();

                        String fontName = "unknown";
                        // The font name comes from the first style entry whose typeface equals the
                        // view's typeface; "unknown" is kept when no entry matches.
                        for (FontEntry fontEntry : StyleList.getStyles()) {
                            if (!typeface.equals(fontEntry.getTypeface(getContext()))) {
                                continue;
                            }
                            fontName = fontEntry.name;
                            break;
                        }
                        logTextEvent("text_save_font", "extra1", fontName);
                    }

                }
            }
            // Two text views, one of them scaled, give text_amount "2" and text_resize "true" in
            // the summary event.
            amount = String.valueOf(textCount);
            scale = String.valueOf(resized);
            Bundle bundle = new Bundle();
            bundle.putString("source", AnalyticsLabels.getSourceName(source));
            bundle.putLong("cost_time", System.currentTimeMillis() - startTimeMillis);
            if (!TextUtils.isEmpty("text_amount") && !TextUtils.isEmpty(amount)) {
                bundle.putString("text_amount", amount);
            }
            if (!TextUtils.isEmpty("text_resize") && !TextUtils.isEmpty(scale)) {
                bundle.putString("text_resize", scale);
            }
            // One summary event is sent after the three per-view events (color, content, font)
            // that each counted text view produces.
            AnalyticsHub.logEventWithParams("text_save", bundle);

        } catch (Exception e) {
            b.a.a_2.d(e, "send3dTextSaveEvents error");
        }
    }

    /**
     * The click value is ignored; the toolbar done view takes the same finish path as the done
     * button, without touching textEdited.
     */
    private void onToolbarDoneClicked(v unit) throws Exception {
        onEditorFinishClick();
    }

    /**
     * textEdited is cleared before the shared finish path runs.
     */
    private void onTextEditCompletedClicked(v unit) throws Exception {
        textEdited = false;
        onEditorFinishClick();
    }

    private void onPhotoEditorClicked(v unit) throws Exception {
        // Opens a fresh palette with no preset text; the listener is attached to the returned
        // fragment, and its callbacks return early once the activity is no longer alive.
        PaletteFragment.show(this).listener = new PaletteFragment.PaletteListener() {
            @Override
            public final void onTextDone(String text, @ColorInt int color, Typeface
                    typeface) {
                if (!isActivityAlive()) {
                    return;
                }
                // Collects the chosen color, a text size of 70 and the typeface, then applies all
                // three to the new TextView further down.
                p styleBuilder = new p();
                styleBuilder.a(color);
                styleBuilder.a.put(p.a_2.SIZE, 70.0F);
                styleBuilder.a(typeface);

                // 添加文字 view 到编辑器
                l editor = photoEditor;
                // Brush drawing mode is switched off on editor.e before a text view is added.
                editor.e.setBrushDrawingMode(false);
                r viewType = r.TEXT;
                View textRootView = null;
                // viewType is set to r.TEXT just above, so the TEXT branch is the one taken here.
                switch (viewType) {
                    case TEXT: {
                        textRootView = editor.a.inflate(n.b_2.b, null);
                        TextView textView = (TextView) textRootView.findViewById(n.a_2.c);
                        if (textView != null && editor.i != null) {
                            textView.setGravity(Gravity.CENTER);
                            if (editor.j != null) {
                                textView.setTypeface(editor.i);
                            }
                        }
                        break;
                    }
                    case IMAGE:
                        textRootView = editor.a.inflate(n.b_2.a, null);
                        break;
                    case EMOJI: {
                        textRootView = editor.a.inflate(n.b_2.c, null);
                        TextView emojiView = (TextView) textRootView.findViewById(n.a_2.d);
                        if (emojiView != null) {
                            if (editor.j != null) {
                                emojiView.setTypeface(editor.j);
                            }
                            emojiView.setGravity(Gravity.CENTER);
                            emojiView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                        }
                        break;
                    }
                    default:
                        break;
                }
                if (textRootView != null) {
                    // The tag is what send3dTextSaveEvents checks to tell text views apart from
                    // other added views.
                    textRootView.setTag(viewType);
                    ImageView closeView = (ImageView) textRootView.findViewById(n.a_2.a);
                    if (closeView != null) {
                        closeView.setOnClickListener(new l$3(editor, textRootView, viewType));
                    }
                }
                // Looks the TextView up again by the same id and fills it with the text, so
                // textRootView must have been inflated by the branch above.
                TextView textView = (TextView) textRootView.findViewById(n.a_2.c);
                textView.setText(text);
                styleBuilder.a(textView);
                i touchListener = new i(editor.d, editor.b_4, editor.c, editor.h, editor.g);
                touchListener.a = new l$2(editor);
                touchListener.b_4 = new l$1(editor, textView, textRootView);
                textRootView.setOnTouchListener(touchListener);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // New text is centered in the container, editor.b_4, whatever the current content.
                params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                editor.b_4.addView(textRootView, params);
                // Appending to editor.f makes the view part of what onEditorFinishClick saves,
                // what send3dTextSaveEvents scans and what updateTextAddHint checks.
                editor.f.add(textRootView);
                // editor.g is the listener set in onCreate; its a(r, int) calls updateTextAddHint,
                // so the add-text hint disappears once this view exists.
                if (editor.g != null) {
                    editor.g.a(r.TEXT, editor.f.size());
                }

                // textEdited is set to true only for non-empty text; an empty entry still adds a
                // view but leaves the flag as it was.
                if (!TextUtils.isEmpty(text)) {
                    textEdited = true;
                }
            }

            @Override
            public final void onSuperColorChanged(boolean isSuper) {
                if (!isActivityAlive()) {
                    return;
                }

                // Acts only when pendingColorId holds an id; the id is added to or removed from
                // superColorIds to match isSuper, then reset to -1 so each pending id is handled
                // once.
                if (pendingColorId == -1) {
                    return;
                }
                int colorId = pendingColorId;
                if (superColorIds.contains(colorId)) {
                    if (!isSuper) {
                        superColorIds.remove(colorId);
                    }
                } else {
                    if (isSuper) {
                        superColorIds.add(colorId);
                    }
                }
                b.a.a_2.a("mSuperColorSet new/alter Id[%d] Size[%d]", colorId, superColorIds.size());
                pendingColorId = -1;
                // With one super-colored text the set has size 1 and a non-premium user sees the
                // prompt; changing that text back removes its id, the set becomes empty and the
                // prompt is hidden.
                if (superColorIds.isEmpty() || isPremium()) {
                    // 普通用户或者Premium用户
                    if (mPremiumSubscribeView.getVisibility() == View.VISIBLE) {
                        mPremiumSubscribeView.hide();
                    }

                } else {
                    // 使用了高级颜色的非Premium用户
                    premiumCode = 107;
                    mPremiumSubscribeView.setCloseable(false);
                    mPremiumSubscribeView.show();
                    // The subscribe tap logs the source and elapsed time, then opens the premium
                    // screen with code 107; closing does nothing, as setCloseable(false) is set
                    // just above.
                    mPremiumSubscribeView.setOnClickListener(new PremiumSubscribeView.OnSubscribeClickListener() {
                        @Override
                        public void onSubscribeClick() {
                            Bundle bundle = new Bundle();
                            bundle.putString("source", AnalyticsLabels.getSourceName(source));
                            bundle.putLong("cost_time", System.currentTimeMillis() - startTimeMillis);
                            AnalyticsHub.logEventWithParams("premium_bottom_subs_btn_click", bundle);
                            PremiumActivity.start(TextEditorActivity.this, 107);
                        }

                        @Override
                        public void onClose() {
                            // Do nothing
                        }
                    });
                }
            }

            @Override
            public final boolean isSuperColor() {
                if (!isActivityAlive()) {
                    return false;
                }

                return false;
            }
        };

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_text);
        // The presenter is created with the inherited disposables and attached to this view before
        // the extras are read or the views are bound.
        presenter = new TextEditorPresenter<>(disposables, SchedulerProvider.getInstance());
        presenter.onAttach(this);
        Intent intent = getIntent();
        if (intent != null) {
            source = intent.getIntExtra("extra_source", 0);
            photo = (IPhoto) intent.getParcelableExtra("iphoto");
        }

        // Binding must follow setContentView, because the bound views are looked up in the
        // inflated layout.
        unbinder = ButterKnife.bind(this);

        // The toolbar shows no title, only the back arrow, which onSupportNavigateUp turns into a
        // back press.
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_icon_back);
        }

        SimpleFlowAdapter2 adapter = new SimpleFlowAdapter2(new io.reactivex.b.b_2(),
                flowItems, 2);
        mSimpleFlowPicker.setAdapter(adapter);
        // The first item gets the large start margin, the last gets 20dp on the left plus the
        // large margin on the right, and the others get 20dp on the left; with three items,
        // positions 1 and 2 both get 20dp on the left and only position 2 gets a right margin.
        mSimpleFlowPicker.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                int sideMarginSmall = DensityUtils.dpToPx(20.0F, TextEditorActivity.this);
                int sideMarginBig = getResources().getDimensionPixelOffset(R.dimen.margin_start_end_of_simple_flow_editor_item);

                int pos = parent.getChildAdapterPosition(view);
                boolean isFirst = pos == 0;
                // With no adapter set, isLast is false, so such a child gets the middle-item
                // offsets.
                boolean isLast = parent.getAdapter() != null && pos == parent.getAdapter().getItemCount() - 1;
                if (isFirst) {
                    outRect.left = sideMarginBig;
                    outRect.right = 0;
                } else if (isLast) {
                    outRect.left = sideMarginSmall;
                    outRect.right = sideMarginBig;
                } else {
                    outRect.left = sideMarginSmall;
                    outRect.right = 0;
                }
            }
        });

        // Sizing waits for a global layout pass, since the root and toolbar heights read below are
        // 0 until the layout has been measured.
        mLayoutRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (!isActivityAlive()) {
                    return;
                }

                if (mLayoutRoot == null) {
                    return;
                }
                // The listener removes itself first, so the sizing and the image load run once,
                // not on every later layout.
                mLayoutRoot.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                int screenWidth = ScreenUtils.getScreenWidth(getContext());
                b.a.a_2.a("changeViewerConstraint screenHeight = %d", mLayoutRoot.getHeight());

                int minBottomLayoutHeight = getResources().getDimensionPixelSize(R.dimen.height_bottom_layout_txt_editor);
                b.a.a_2.a("changeViewerConstraint minBottomLayoutHeight = %d", minBottomLayoutHeight);
                // The status-bar check is done only when the window does not have FLAG_FULLSCREEN
                // set.
                boolean isFullScreen = (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
                b.a.a_2.a("collapse555 isStatusOverlapContent isFullScreen => [%b]", isFullScreen);
                boolean isStatusOverlapContent = false;
                if (!isFullScreen) {
                    Rect frame = new Rect();
                    Window window = getWindow();
                    window.getDecorView().getWindowVisibleDisplayFrame(frame);
                    // Overlap is taken as true when the visible display frame's top equals the
                    // content view's top.
                    isStatusOverlapContent = Math.abs(frame.top - window.findViewById(Window.ID_ANDROID_CONTENT).getTop()) == 0;
                    b.a.a_2.a("collapse555 isStatusOverlapContent => [%b]", isStatusOverlapContent);
                }

                boolean isStatusOverlap = isStatusOverlapContent;
                b.a.a_2.a("changeViewerConstraint isStatusOverlap = %b", isStatusOverlap);
                // The status bar height is a fixed 25dp estimate, subtracted only when overlap was
                // detected.
                int statusBarHeight = DensityUtils.dpToPx(25.0F, getContext());
                int toolBarHeight = isStatusOverlap ? statusBarHeight : 0;

                // The space left for the photo: for a 2000px root, no overlap, a 150px toolbar and
                // a 500px bottom minimum, maxHeight is 1350.
                int maxHeight = mLayoutRoot.getHeight() - toolBarHeight - mToolbar.getHeight() - minBottomLayoutHeight;
                Size size;
                // The image size is read from the RGB file; without a path, a fixed 1000x1211 size
                // is used and an exception is logged.
                if (photo.getRgbPath() != null) {
                    size = BitmapUtils.getFileImageSize(photo.getRgbPath());
                } else {
                    b.a.a_2.d(new Exception("getViewerSizeFromImage without image, use default"));
                    size = new Size(1000, 1211);
                }
                // ratio is height over width, and minHeight is the height the photo would need at
                // full screen width.
                float ratio = (float) size.getHeight() / size.getWidth();
                int minHeight = Math.round(screenWidth * ratio);
                ViewGroup.LayoutParams params = mPhotoEditorView.getLayoutParams();
                // A 1000x1000 image on a 1080px screen needs 1080, which fits within 1350, so the
                // photo gets 1080x1080; a 1000x1500 image needs 1620, so it falls to the else
                // branch and gets 1350/1.5 = 900 by 1350.
                boolean notAdaptive = minHeight <= maxHeight;
                b.a.a_2.a("changeViewerConstraint ==============");
                if (notAdaptive) {
                    b.a.a_2.a("changeViewerConstraint content fit default xml.Height, No sibling collapse;");
                    params.width = screenWidth;
                    params.height = minHeight;
                } else {
                    params.width = Math.round(maxHeight / ratio);
                    params.height = maxHeight;
                    // 消除底部布局的顶部约束
                    ConstraintSet constraintSet = new ConstraintSet();
                    constraintSet.clone(mLayoutRoot);
                    // Clearing the bottom layout's top constraint stops it from being pushed below
                    // the oversized photo; its height is then held at the minimum.
                    constraintSet.clear(mBottomLayout.getId(), ConstraintSet.TOP);
                    constraintSet.applyTo(mLayoutRoot);
                    // 保持底部布局的高度
                    ViewGroup.LayoutParams lps = mBottomLayout.getLayoutParams();
                    if (lps.height != minBottomLayoutHeight) {
                        lps.height = minBottomLayoutHeight;
                        mBottomLayout.setLayoutParams(lps);
                    }

                    b.a.a_2.a("collapse555 changeViewerConstraint2 minBottomLayoutHeight = %d", lps.height);
                    int toolBarHeight2 = mToolbar.getHeight();
                    b.a.a_2.a("collapse555 changeViewerConstraint srcContentHeight;visibleViewerHeight;toolBarHeight => (%d,%d,%d)",
                            minHeight, maxHeight, toolBarHeight2);
                    // The photo's bottom is then tied to the bottom layout's top, so the
                    // reduced-height photo sits directly above it.
                    if (minHeight > maxHeight) {
                        ConstraintSet constraintSet2 = new ConstraintSet();
                        constraintSet2.clone(mLayoutRoot);
                        constraintSet2.connect(mPhotoEditorView.getId(), ConstraintSet.BOTTOM,
                                mBottomLayout.getId(), ConstraintSet.TOP);
                        constraintSet2.applyTo(mLayoutRoot);
                    }
                }

                mPhotoEditorView.setLayoutParams(params);
                b.a.a_2.a("(%dx%d) Image: (%dx%d), minBH: %d, rootH: %d, statusH: %d, toolbarH: %d, maxH: %d",
                        screenWidth, minHeight, size.getWidth(), size.getHeight(),
                        minBottomLayoutHeight, mLayoutRoot.getHeight(),
                        statusBarHeight, mToolbar.getHeight(), maxHeight);
                ImageView imageView = mPhotoEditorView.getSource();
                ViewGroup.LayoutParams imagePos = imageView.getLayoutParams();
                // -1 is MATCH_PARENT, so the source ImageView fills the photo container at
                // whatever size was just set.
                if (imagePos.height != -1) {
                    imagePos.height = -1;
                    imageView.setLayoutParams(imagePos);
                }

                // 图片加载完成后自动打开文字编辑
                final String path = photo.getRgbPath();
                // Once the image is ready and the path is non-empty, a click on the photo view is
                // posted; that view's clicks go to onPhotoEditorClicked, so the palette opens by
                // itself.
                Glide.with(TextEditorActivity.this).load(path)
                        .a(new g() {
                            @Override
                            public boolean a(@Nullable GlideException e) {
                                return false;
                            }

                            @Override
                            public boolean a(Object resource) {
                                if (!TextUtils.isEmpty(path) && isActivityAlive()) {
                                    // Posting defers the click until after the current frame, and
                                    // the activity is checked again, since it may have finished by
                                    // then.
                                    mPhotoEditorView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!isActivityAlive()) {
                                                return;
                                            }

                                            mPhotoEditorView.performClick();
                                        }
                                    });
                                }
                                return false;
                            }
                        }).e().into(mPhotoEditorView.getSource());
            }
        });

        // The builder's fields must be set before l is constructed from it; d receives
        // deleteTextRoot.
        l.a_2 editorBuilder = new l.a_2(this, mPhotoEditorView);
        editorBuilder.h = true;
        editorBuilder.d = deleteTextRoot;
        photoEditor = new l(editorBuilder);
        // Replaces editor.g, which the add path in onPhotoEditorClicked notifies with the new view
        // count.
        photoEditor.g = new j() {
            @Override
            public void a(View rootView, String text, @ColorInt int colorCode, Typeface typeface) {
                if (!isActivityAlive()) {
                    return;
                }

                final Context context = getContext();
                int fontId = 0;
                for (FontEntry entry : StyleList.getStyles()) {
                    if (typeface.equals(entry.getTypeface(context))) {
                        fontId = entry.id;
                        break;
                    }
                }
                PaletteFragment paletteFragment = PaletteFragment.show(TextEditorActivity.this, text, colorCode, fontId);
                paletteFragment.listener = new PaletteFragment.PaletteListener() {
                    @Override
                    public final void onTextDone(String text, @ColorInt int color, Typeface
                            typeface) {
                        if (!isActivityAlive()) {
                            return;
                        }

                        p styleBuilder = new p();
                        styleBuilder.a(color);
                        styleBuilder.a(typeface);

                        // 更新已添加的文字 view
                        l editor = photoEditor;
                        TextView textView = (TextView) rootView.findViewById(n.a_2.c);
                        // The view is updated only while it is still in editor.f and the new text
                        // is non-empty; empty text leaves the old text and style in place.
                        if (textView != null && editor.f.contains(rootView) && !TextUtils.isEmpty(text)) {
                            textView.setText(text);
                            styleBuilder.a(textView);
                            // updateViewLayout lets the container re-measure the view after the
                            // new text or typeface changes its size.
                            editor.b_4.updateViewLayout(rootView, rootView.getLayoutParams());
                            int index = editor.f.indexOf(rootView);
                            if (index >= 0) {
                                editor.f.set(index, rootView);
                            }
                        }
                    }

                    @Override
                    public final void onSuperColorChanged(boolean isSuper) {
                        if (!isActivityAlive()) {
                            return;
                        }

                        // Super colors are keyed by rootView.getId(), so text views that share an
                        // id share one entry in superColorIds.
                        int colorId = rootView.getId();
                        if (superColorIds.contains(colorId)) {
                            if (!isSuper) {
                                superColorIds.remove(colorId);
                            }
                        } else {
                            if (isSuper) {
                                superColorIds.add(colorId);
                            }
                        }
                        b.a.a_2.a("mSuperColorSet new/alter Id[%d] Size[%d]", colorId, superColorIds.size());
                        if (superColorIds.isEmpty() || isPremium()) {
                            // 普通用户或者Premium用户
                            if (mPremiumSubscribeView.getVisibility() == View.VISIBLE) {
                                mPremiumSubscribeView.hide();
                            }

                        } else {
                            // 使用了高级颜色的非Premium用户
                            premiumCode = 107;
                            mPremiumSubscribeView.setCloseable(false);
                            mPremiumSubscribeView.show();
                            mPremiumSubscribeView.setOnClickListener(new PremiumSubscribeView.OnSubscribeClickListener() {
                                @Override
                                public void onSubscribeClick() {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("source", AnalyticsLabels.getSourceName(source));
                                    bundle.putLong("cost_time", System.currentTimeMillis() - startTimeMillis);
                                    AnalyticsHub.logEventWithParams("premium_bottom_subs_btn_click", bundle);
                                    PremiumActivity.start(TextEditorActivity.this, 107);
                                }

                                @Override
                                public void onClose() {
                                    // Do nothing
                                }
                            });
                        }
                    }

                    @Override
                    public final boolean isSuperColor() {
                        if (!isActivityAlive()) {
                            return false;
                        }

                        // Reports whether this text view's id is currently marked as using a super
                        // color.
                        boolean flag = superColorIds.contains(rootView.getId());
                        b.a.a_2.a("mSuperColorSet Id[%d] isColorSuper[%b]",
                                rootView.getId(), flag);
                        return flag;
                    }

                };
            }

            @Override
            public void a(r viewType) {
                b.a.a_2.a("onStartViewChangeListener() called with: viewType = [" + viewType + "]");
                if (viewType == r.TEXT) {
                    mRootEditCompleted.setVisibility(View.GONE);
                    if (!superColorIds.isEmpty()) {
                        mPremiumSubscribeView.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void b(r viewType) {
                b.a.a_2.a("onStopViewChangeListener() called with: viewType = [" + viewType + "]");
                if (viewType == r.TEXT) {
                    mRootEditCompleted.setVisibility(View.VISIBLE);
                    if (!superColorIds.isEmpty()) {
                        mPremiumSubscribeView.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void a(r viewType, int numberOfAddedViews) {
                b.a.a_2.a("onAddViewListener() called with: viewType = [" + viewType + "], numberOfAddedViews = [" + numberOfAddedViews + "]");
                updateTextAddHint();
            }

            @Override
            public void b(r viewType, int numberOfAddedViews) {
                b.a.a_2.a("onRemoveViewListener() called with: viewType = [" + viewType + "], numberOfAddedViews = [" + numberOfAddedViews + "]");
                updateTextAddHint();
            }

        };
        // Clicks on the photo view, the done button and the toolbar done view are wired to their
        // three handlers, each with a one-second interval argument, and the subscriptions are kept
        // in disposables.
        disposables.a(com.a.a.b.c.a(mPhotoEditorView).c(1L, TimeUnit.SECONDS).c(this::onPhotoEditorClicked),
                com.a.a.b.c.a(textEditCompleted).c(1L, TimeUnit.SECONDS).c(this::onTextEditCompletedClicked),
                com.a.a.b.c.a(mTvToolbarDone).c(1L, TimeUnit.SECONDS).c(this::onToolbarDoneClicked));
        AnalyticsLabels.trackScreen("TextEditorActivity", -1);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's back arrow behaves exactly like the system back button.
        onBackPressed();
        return true;
    }

    @Override
    public void onDestroy() {
        // The subscribe view is released first; photoEditor.c() runs and the field is set to null
        // before the presenter is detached and super.onDestroy runs.
        mPremiumSubscribeView.release();
        if (photoEditor != null) {
            photoEditor.c();
            photoEditor = null;
        }
        presenter.onDetach();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHub.logScreen("text_editor", "TextEditorActivity");
        // Restarting the timer here means time spent in the palette or the premium screen before a
        // resume is not counted.
        startTimeMillis = System.currentTimeMillis();
        FirebaseInAppMessaging.getInstance().triggerEvent("inAppMsg_text_editor");
        updateTextAddHint();
    }

    /**
     * Shows the hint when photoEditor exists and has no added views, and hides it otherwise,
     * including after onDestroy has cleared photoEditor.
     */
    final void updateTextAddHint() {
        if (photoEditor == null) {
            mTextAddHint.setVisibility(View.GONE);
            return;
        }

        if (photoEditor.f.isEmpty()) {
            mTextAddHint.setVisibility(View.VISIBLE);
        } else {
            mTextAddHint.setVisibility(View.GONE);
        }
    }

    @Override
    public final boolean isPremium() {
        if (!isActivityAlive()) {
            return false;
        }

        return false;
    }

    @Override
    public final void onEditedFileComplete(File rgbFile, File depthFile) {
        if (rgbFile == null || depthFile == null) {
            b.a.a_2.a("onEditedFileComplete: error");
            setResult(Activity.RESULT_CANCELED, getIntent());
            finish();
            return;
        }
        b.a.a_2.a("onEditedFileComplete: %s, %s", rgbFile.getAbsolutePath(),
                depthFile.getAbsolutePath());

        BasicPhoto newPhoto = new BasicPhoto(rgbFile.getAbsolutePath(), depthFile.getAbsolutePath(),
                0L, false);
        Intent intent = getIntent();
        intent.putExtra("photo_text", newPhoto);
        if (editorHookAction != 0) {
            intent.putExtra("editor_hook_action", editorHookAction);
        }
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public final void onEditorFinishClick() {
        List<View> addedViews = photoEditor.f;
        send3dTextSaveEvents();
        if (addedViews.isEmpty()) {
            b.a.a_2.a("onEditorFinishClick: no changes");
            finish();
            return;
        }

        // Otherwise the presenter gets the editor view, the photo's depth path and the added
        // views, and this method leaves the activity open.
        presenter.saveEditedImage(mPhotoEditorView, photo.getDepthPath(), addedViews);
    }

    @Override
    public final void onFlowSelected(int flow) {
        if (!isActivityAlive()) {
            return;
        }

        switch (flow) {
            case 0:
            case 2:
                break;
            case 3:
            case 4:
                // Coming soon
                ToastUtils.showToast(this, R.string.hint_coming_soon_title);
                break;
            case 5:
                break;
            default:
                Intent intent = getIntent();
                intent.putExtra("extra_change_flow", flow);
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
        }
    }

}
