/*
 * Shows a two-level picker: a horizontal list that mixes single masks and mask groups, and a
 * second list holding the masks of one opened group, with a return button to switch back.
 * setGroups posts a rebuild that flattens expanded groups into the first list, restores focus by
 * name, and then selects an initial or default mask and reports it to the callback. One listener
 * takes the events of both adapters and forwards them to the callback; focusing a group loads its
 * masks into the second list and calls togglePicker to hide the first. The flags pendingGroups,
 * maskRefreshPending and premiumPending hold work that waits for the next switch, and togglePicker
 * flushes them. Download progress and results go to whichever adapter shows the mask, using a map
 * from mask name to the group position open when the download began.
 */
package com.selbelor.lucidpix.ui.main.view;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import timber.log.Timber;
import com.jakewharton.rxbinding3.view.RxView;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.model.mask.Mask;
import com.selbelor.lucidpix.model.mask.MaskGroup;
import com.selbelor.lucidpix.model.mask.MaskHelper;
import com.selbelor.lucidpix.ui.base.adapter.group.DividerItemImpl;
import com.selbelor.lucidpix.ui.base.adapter.group.MaskGroupAdapter;
import com.selbelor.lucidpix.ui.base.adapter.group.ThreeDFrameGroupAdapter;
import com.selbelor.lucidpix.utils.DeviceUtils;
import com.selbelor.util.DensityUtils;
import com.selbelor.util.ScreenUtils;
import com.selbelor.util.StringUtils;

import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

public class FrameGroupPicker extends ConstraintLayout {
    /**
     * Receives every outbound event of the picker; each call site checks for a null callback
     * first, so the view also runs with no callback set.
     */
    public interface PickerCallback {
        void onMaskItemSelected(Mask<?> mask, int position);

        void onMaskNameSelected(String maskName);

        /**
         * Read only when a hide animation ends: while it returns true, or while no callback is
         * set, the faded list keeps VISIBLE at alpha zero instead of becoming GONE.
         */
        boolean isActive();

        void onGroupsShown();

        /**
         * Fired through onMaskFocused, whichever of the two lists the focused mask sits in.
         */
        void onMaskDownloadRequested(Mask<?> mask, int requestedPosition);

        void onPickerHidden();

        /**
         * Fired through onMaskApplied from either adapter.
         */
        void onMaskPreviewed(Mask<?> mask, int requestedPosition);

        /**
         * Fired once, on the first global layout after the group adapter reports that its layout
         * is done.
         */
        void onLayoutReady();
    }

    @BindView(R.id.mask_return)
    AppCompatImageButton mMaskReturn;
    @BindView(R.id.mask_list_group)
    ConstraintLayout mMaskList;
    @BindView(R.id.recycler_view_mask)
    public RecyclerView mRecyclerViewMask;
    @BindView(R.id.recycler_view_group)
    public RecyclerView mRecyclerViewGroup;
    public PickerCallback callback;
    public ThreeDFrameGroupAdapter groupAdapter;
    public MaskGroupAdapter maskAdapter;
    /**
     * Name of the last opened group, or of the group holding a mask found by name. It is only
     * overwritten with non-empty names, so it can carry a name from an earlier selection, and it
     * is sent to onMaskNameSelected after each selection.
     */
    private String selectedGroupName;
    /**
     * Consumed by the next rebuildGroupList, which searches for it and then sets it back to null.
     */
    private String initMaskName;
    /**
     * Once non-null, both automatic searches return at once; adapters also read it through
     * getCurrentMask.
     */
    private Mask<?> selectedMask;
    private CompositeDisposable disposable;
    private boolean premiumUser;
    private boolean premiumPending;
    /**
     * Set when a mask is chosen while the mask list is showing; flushPendingMasks clears it once
     * the group list is back and refreshes the group adapter's focus.
     */
    private boolean maskRefreshPending;
    private RecyclerView.ItemDecoration itemDecoration;
    private ThreeDFrameGroupAdapter.GroupPickListener groupListener;
    /**
     * Set when groups arrive while the mask list is showing; those groups are not kept, and the
     * return click reports onGroupsShown instead.
     */
    private boolean pendingGroups;
    private boolean autoSelectLocalMask = true;
    /**
     * True while the group list is the visible level; most public methods branch on it to pick an
     * adapter or to defer work.
     */
    public boolean showingGroups = true;
    // maps maskId->groupPosition
    private HashMap<String, Integer> tmpGroupPositions = new HashMap<>();
    // group selected  index
    Integer currentGroupPosition = RecyclerView.NO_POSITION;

    /**
     * ButterKnife.bind has to run before any bound view field is touched, so the adapters,
     * decoration and click stream are wired only after it.
     */
    public FrameGroupPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(getContext(), R.layout.mask_picker_grouping, this);
        setClickable(true);
        setFocusable(true);
        ButterKnife.bind(this);

        disposable = new CompositeDisposable();

        // Shared by both lists. The first item gets the edge margin on its left and the last item
        // gets it on its right, while every other side gets the item margin. With three items,
        // item 0 gets edge and item, item 1 gets item and item, and item 2 gets item and edge. A
        // single item is both first and last, so it gets the edge margin on both sides.
        itemDecoration =
                new RecyclerView.ItemDecoration() {
                    @Override
                    public void getItemOffsets(
                            Rect outRect,
                            View view,
                            RecyclerView parent,
                            RecyclerView.State state) {
                        final int marginLeftRight =
                                getResources().
                                        getDimensionPixelOffset(R.dimen.item_margin_left_right);
                        final int edgeMargin =
                                getResources().
                                        getDimensionPixelOffset(R.dimen.container_grouping_padding_start_end);

                        final int position = parent.getChildAdapterPosition(view);
                        final boolean endFlag = parent.getAdapter() != null && position == parent.getAdapter().getItemCount() - 1;
                        final boolean startFlag = position == 0;
                        outRect.left = startFlag ? edgeMargin : marginLeftRight;
                        outRect.right = endFlag ? edgeMargin : marginLeftRight;
                    }
                };

        groupListener =
                new ThreeDFrameGroupAdapter.GroupPickListener() {
                    @Override
                    public Mask getCurrentMask() {
                        return selectedMask;
                    }

                    @Override
                    @SuppressWarnings("all")
                    public void onGroupFocused(MaskGroup<?> maskGroup, int position) {
                        Timber.d("onGroupSelected pos [%d]", position);
                        if (!showingGroups) {
                            return;
                        }

                        if (maskGroup == null) {
                            return;
                        }
                        if (maskGroup.getMasks() == null || maskGroup.getMasks().isEmpty()) {
                            return;
                        }
                        Timber.d("onGroupSelected maskGroup.getMasks() [%d]", maskGroup.getMasks().size());
                        final List masks = maskGroup.getMasks();

                        Timber.d("group.dl.onMaskSelected setup  mCurrentGroupPosition;");
                        // onMaskDownloadProgress stores this value for each new download, so later
                        // results can find the group that owns the mask.
                        currentGroupPosition = position;
                        maskAdapter.updateMaskList(masks);

                        if (!TextUtils.isEmpty(maskGroup.getName())) {
                            selectedGroupName = maskGroup.getName();
                        }

                        // hide the Grouping panel
                        mRecyclerViewGroup.post(() -> togglePicker(false));
                    }

                    @Override
                    public void onMaskApplied(Mask<?> mask, int position) {
                        if (callback == null) {
                            return;
                        }
                        callback.onMaskPreviewed(mask, position);
                    }

                    @Override
                    public void onSelectionCleared() {
                        if (callback == null) {
                            return;
                        }
                        callback.onPickerHidden();
                    }

                    @Override
                    public void onMaskSelected(Mask<?> mask, int position) {
                        if (mask == null) {
                            return;
                        }
                        selectedMask = mask;

                        if (!showingGroups && !maskRefreshPending) {
                            maskRefreshPending = true;
                        }

                        if (callback == null) {
                            return;
                        }
                        callback.onMaskItemSelected(mask, position);
                        if (!TextUtils.isEmpty(selectedGroupName)) {
                            callback.onMaskNameSelected(selectedGroupName);
                        }
                    }

                    @Override
                    public void onMaskFocused(Mask<?> mask, int position) {
                        if (callback == null) {
                            return;
                        }
                        callback.onMaskDownloadRequested(mask, position);
                    }
                };

        mRecyclerViewGroup.setVisibility(VISIBLE);
        mRecyclerViewGroup.setItemAnimator(null);
        groupAdapter = new ThreeDFrameGroupAdapter(getContext());
        groupAdapter.listener = groupListener;
        mRecyclerViewGroup.setAdapter(groupAdapter);
        mRecyclerViewGroup.addItemDecoration(itemDecoration);
        // Runs when the group adapter reports its layout is done. It pins both the group list and
        // this picker to the measured group list height as a fixed pixel value, so the picker
        // keeps that height when the other list is shown. It then sizes and shows the return
        // button.
        groupAdapter.layoutCallback =
                new ThreeDFrameGroupAdapter.LayoutCallback() {
                    @Override
                    public void onLayoutDone() {
                        if (getContext() == null) {
                            return;
                        }
                        final int height = mRecyclerViewGroup.getHeight();

                        ViewGroup.LayoutParams layoutParams = mRecyclerViewGroup.getLayoutParams();
                        layoutParams.height = height;
                        mRecyclerViewGroup.setLayoutParams(layoutParams);

                        layoutParams = getLayoutParams();
                        layoutParams.height = height;
                        setLayoutParams(layoutParams);

                        FrameGroupPicker.this
                                .getViewTreeObserver()
                                .addOnGlobalLayoutListener(
                                        new ViewTreeObserver.OnGlobalLayoutListener() {
                                            @Override
                                            public void onGlobalLayout() {
                                                Timber.d(
                                                        "FrameGroupPicker.onItemViewCreated()"
                                                                + ".removeOnGlobalLayoutListener;");
                                                // The listener removes itself before doing anything
                                                // else, so onLayoutReady fires only once although
                                                // global layouts repeat.
                                                getViewTreeObserver()
                                                        .removeOnGlobalLayoutListener(this);

                                                if (callback == null) {
                                                    return;
                                                }
                                                callback.onLayoutReady();
                                            }
                                        });

                        // The button width is two thirds of the first attached child: a 96 px
                        // child gives 64 px. If no child is attached yet, 42 dp is used. With an
                        // empty adapter the width is left unchanged, but the button is still
                        // shown.
                        if (mRecyclerViewGroup.getAdapter() != null
                                && mRecyclerViewGroup.getAdapter().getItemCount() > 0) {
                            final android.view.View targetView = mRecyclerViewGroup.getChildAt(0);
                            layoutParams = mMaskReturn.getLayoutParams();
                            if (targetView != null) {
                                layoutParams.width = targetView.getWidth() * 2 / 3;
                            } else {
                                layoutParams.width = DensityUtils.dpToPx(42.0F, getContext());
                            }
                            mMaskReturn.setLayoutParams(layoutParams);
                        }
                        mMaskReturn.setVisibility(android.view.View.VISIBLE);
                    }
                };

        mRecyclerViewMask.setItemAnimator(null);
        maskAdapter = new MaskGroupAdapter(getContext());
        maskAdapter.callback = groupListener;
        mRecyclerViewMask.setAdapter(maskAdapter);
        mRecyclerViewMask.addItemDecoration(itemDecoration);
        // Pins the mask list to its measured height each time the mask adapter reports its layout.
        maskAdapter.listener = () -> {
            if (getContext() == null) {
                return;
            }
            final int height = mRecyclerViewMask.getHeight();

            ViewGroup.LayoutParams layoutParams = mRecyclerViewMask.getLayoutParams();
            layoutParams.height = height;
            mRecyclerViewMask.setLayoutParams(layoutParams);
        };

        // throttleFirst passes the first click and drops the others for one second, so a double
        // tap switches only once. The subscription lives in disposable and ends in release.
        disposable.add(
                RxView.clicks(mMaskReturn)
                        .throttleFirst(1L, TimeUnit.SECONDS)
                        .subscribe(
                                unit -> {
                                    onReturnClicked(unit);
                                }));
    }

    /**
     * Fits about 5.4 items across the screen. Say the screen is 1080 px, container padding is 16
     * px a side (32), item margin is 4 px a side (8, times 5 is 40) and edge margin is 16. Then
     * 1080 - 88 = 992, and 992 / 5.4 = 183.7, truncated to 183. Subtracting a 12 px bottom margin
     * pair gives 171 px.
     */
    public static int calculateItemWidth(Context context) {
        final int containerPadding =
                context.getResources().getDimensionPixelOffset(R.dimen.container_padding_start_end)
                        * 2;
        final int itemMargin =
                context.getResources().getDimensionPixelOffset(R.dimen.item_margin_left_right) * 2;
        final int edgeMargin =
                context.getResources()
                        .getDimensionPixelOffset(R.dimen.container_grouping_padding_start_end);
        final int botMargin =
                context.getResources().getDimensionPixelOffset(R.dimen.item_picker_margin) * 2;

        float itemWidth =
                (ScreenUtils.getScreenWidth(context) - (containerPadding + (itemMargin * 5) + edgeMargin))
                        / 5.4f;
        return ((int) itemWidth) - botMargin;
    }

    /**
     * Does nothing if the groups already show. After switching back, it reports onGroupsShown if
     * groups arrived while the mask list was up, because setGroups dropped them at that time. The
     * flag is cleared before the null check, so it resets even with no callback set.
     */
    private void onReturnClicked(final Unit unit)
            throws Exception {

        if (showingGroups) {
            return;
        }

        togglePicker(true);

        if (pendingGroups) {
            pendingGroups = false;

            if (callback == null) {
                return;
            }

            callback.onGroupsShown();
        }
    }

    /**
     * Glide options that decode as RGB_565, 16 bits per pixel with no alpha channel, and round the
     * corners. The radius is truncated to whole pixels, so a dimension of 8.6 px gives 8.
     */
    public static RequestOptions createRoundedOptions(final Context context) {
        final float radius = context.getResources().
                getDimension(R.dimen.item_picker_corner);
        final int rad = (int) radius;
        return RequestOptions
                .formatOf(DecodeFormat.PREFER_RGB_565)
                .transform(new RoundedCorners(rad));
    }

    /**
     * This finds a mask only when nothing is selected yet. Standalone masks are searched first,
     * then masks inside groups, and only local or downloaded masks that can be used now count. The
     * first name match wins.
     */
    private void findAndSelectMask(final String maskName) {
        if (TextUtils.isEmpty(maskName)) {
            return;
        }

        if (selectedMask != null) {
            return;
        }

        if (groupAdapter == null) {
            return;
        }

        Pair<String, Mask> maskEntry;

        if (TextUtils.isEmpty(maskName) || !groupAdapter.hasItems()) {
            maskEntry = null;
        } else {
            // try to find in standalone masks
            Mask standaloneMask = null;
            // Only items of the flattened list are searched; masks stand alone in it only when
            // their group was expanded during the rebuild.
            for (MaskHelper entry : groupAdapter.items) {
                if (!(entry instanceof Mask)) {
                    continue;
                }

                final Mask<?> standalone = (Mask<?>) entry;

                if ((standalone.isLocal() || standalone.isDownloaded()) && !standalone.isHidden()) {
                    if (StringUtils.isEqualNonEmpty(standalone.getName(), maskName)) {
                        standaloneMask = standalone;
                        break;
                    }
                }
            }
            // try to find in masks under groups
            MaskGroup matchedGroup = null;
            Mask groupMask = null;
            if (standaloneMask == null) {
                findGroupMask:
                for (MaskHelper entry : groupAdapter.items) {
                    if (!(entry instanceof MaskGroup)) {
                        continue;
                    }

                    final MaskGroup<?> group = (MaskGroup<?>) entry;
                    final List masks = group.getMasks();
                    if (masks == null || masks.isEmpty()) {
                        continue;
                    }

                    for (final Object item : masks) {
                        final Mask<?> mask = (Mask<?>) item;
                        if (mask == null) {
                            continue;
                        }

                        if ((mask.isLocal() || mask.isDownloaded()) && !mask.isHidden()) {
                            if (StringUtils.isEqualNonEmpty(mask.getName(), maskName)) {
                                matchedGroup = group;
                                groupMask = mask;
                                break findGroupMask;
                            }
                        }
                    }
                }
            }

            // determine return value
            if (standaloneMask != null) {
                // A standalone match carries no group name, so selectedGroupName keeps any earlier
                // value and may still be reported.
                maskEntry = new Pair<>(null, standaloneMask);
            } else if (matchedGroup != null && groupMask != null) {
                final String id = matchedGroup.getName();
                maskEntry = new Pair<>(id, groupMask);
            } else {
                maskEntry = null;
            }
        }

        if (maskEntry == null || maskEntry.second == null) {
            return;
        } else {
            selectedMask = maskEntry.second;
            if (!TextUtils.isEmpty(maskEntry.first)) {
                selectedGroupName = maskEntry.first;
            }

            if (callback == null) {
                return;
            }
            // Integer.MAX_VALUE is passed in place of an adapter index for this match found by
            // name.
            callback.onMaskItemSelected(maskEntry.second, Integer.MAX_VALUE);
            if (!TextUtils.isEmpty(selectedGroupName)) {
                callback.onMaskNameSelected(selectedGroupName);
            }
        }
    }

    /**
     * Empty input is ignored, so the current list stays. The rebuild is posted onto the group
     * list's message queue rather than run in place.
     */
    private void updateGroups(final List<? extends MaskGroup<?>> maskGroups) {
        if (mRecyclerViewGroup == null) {
            return;
        }

        if (maskGroups == null || maskGroups.isEmpty()) {
            return;
        }
        FrameGroupPicker frameGroupPicker = this;
        mRecyclerViewGroup.post(() -> frameGroupPicker.rebuildGroupList(maskGroups));
    }

    /**
     * Pushes the premium flag only to the adapter of the visible level. The other adapter is
     * updated when premiumPending is flushed during the next togglePicker.
     */
    private void refreshAdapterSelection() {
        if (showingGroups) {
            if (groupAdapter != null) {
                groupAdapter.setUnlockAllowed(premiumUser);
            }
        } else {
            if (maskAdapter != null) {
                maskAdapter.setPremiumUnlocked(premiumUser);
            }
        }
    }

    /**
     * Builds a flat list: masks of expanded groups first, then a divider, then collapsed groups
     * that have masks. Say A is expanded with three masks, B is collapsed with two, and C is
     * collapsed and empty. The list becomes a1, a2, a3, divider, B, with dividerPosition 3, and C
     * is dropped. With no expanded group, only the collapsed groups are listed and no divider is
     * added.
     */
    private void rebuildGroupList(final List newGroups) {
        if (groupAdapter == null) {
            return;
        }

        if (newGroups != null && !newGroups.isEmpty()) {
            // The focused id is read before items are replaced, so focus can be restored by name
            // after the rebuild. A mask named at start takes its place.
            String currentSelectedMaskId = TextUtils.isEmpty(initMaskName) ? groupAdapter.currentFocusedId() : initMaskName;

            List maskObjs = new ArrayList<>();
            List groupObjs = new ArrayList<>();
            for (final Object entry : newGroups) {
                final MaskGroup<?> group = (MaskGroup<?>) entry;
                // extract the individual masks
                if (group.isExpanded() && group.getMasks() != null && !group.getMasks().isEmpty()) {
                    Timber.d(
                            "unbox is isExpanded ;groupName[%s];maskGroup.getMasks() [%d]",
                            group.getName(), group.getMasks().size());
                    maskObjs.addAll(group.getMasks());
                } else {
                    if (group.getMasks() != null && !group.getMasks().isEmpty()) {
                        groupObjs.add(group);
                    }
                }
            }

            Timber.d("unbox is mask empty [%b]", maskObjs.isEmpty());

            if (maskObjs.isEmpty()) {
                maskObjs.addAll(groupObjs);
            } else {
                groupAdapter.dividerPosition = maskObjs.size();
                maskObjs.add(new DividerItemImpl(groupAdapter));
                maskObjs.addAll(groupObjs);

                Timber.d(
                        "unbox  (mask,group) => [%d,%d]", groupAdapter.dividerPosition, groupObjs.size());
            }

            // The whole list is swapped and notifyDataSetChanged redraws it; the item animator was
            // set to null in the constructor.
            groupAdapter.items = maskObjs;
            groupAdapter.notifyDataSetChanged();

            int newIndex;
            // Focus only lands before the divider, on a mask that isn't hidden. With no name to
            // restore, the first such mask wins: for a1 (hidden), a2, a3, divider it picks index
            // 1. With a name, the first non-hidden mask with that name wins.
            if (TextUtils.isEmpty(currentSelectedMaskId)) {
                // select first mask that is not hidden
                newIndex = RecyclerView.NO_POSITION;
                for (int i = 0; i < groupAdapter.items.size(); i++) {
                    if (i == groupAdapter.dividerPosition) {
                        break;
                    }

                    if (!(groupAdapter.items.get(i) instanceof Mask)) {
                        continue;
                    }

                    if (((Mask) groupAdapter.items.get(i)).isHidden()) {
                        continue;
                    }

                    newIndex = i;
                    break;
                }
            } else if (TextUtils.isEmpty(currentSelectedMaskId)) {
                newIndex = RecyclerView.NO_POSITION;
            } else {
                newIndex = RecyclerView.NO_POSITION;
                for (int i = 0; i < groupAdapter.items.size(); i++) {
                    if (i == groupAdapter.dividerPosition) {
                        break;
                    }

                    if (!(groupAdapter.items.get(i) instanceof Mask)) {
                        continue;
                    }

                    if (StringUtils.isEqualNonEmpty(
                            ((Mask) groupAdapter.items.get(i)).getName(), currentSelectedMaskId)
                            && !((Mask) groupAdapter.items.get(i)).isHidden()) {
                        newIndex = i;
                        break;
                    }
                }
            }

            // If no item matches, focus is cleared rather than left on an index from the old list.
            if (newIndex == RecyclerView.NO_POSITION) {
                Timber.d("updateGroupList newIndex [NO_POSITION]");
                groupAdapter.clearFocus();
            } else {
                Timber.d("updateGroupList newIndex [%d]", newIndex);
                groupAdapter.changeItemFocus(newIndex);
            }
        }

        // Selection runs on every rebuild. An initial name is searched once and then cleared, so
        // later rebuilds fall back to selectDefaultMask, which does nothing once a mask is
        // selected.
        if (TextUtils.isEmpty(initMaskName)) {
            selectDefaultMask();
        } else {
            findAndSelectMask(initMaskName);
            initMaskName = null;
        }
    }

    /**
     * Both conditions must hold: a mask was picked inside a group, and the group list is visible
     * again. Only then is the group adapter's focus refreshed.
     */
    private void flushPendingMasks() {
        if (!maskRefreshPending) {
            return;
        }

        if (!showingGroups) {
            return;
        }
        maskRefreshPending = false;

        groupAdapter.refreshFocus();
    }

    /**
     * The flag is cleared before refreshing, so each setPremiumUser causes at most one deferred
     * refresh.
     */
    private void flushPendingPremium() {
        if (!premiumPending) {
            return;
        }

        premiumPending = false;

        refreshAdapterSelection();
    }

    /**
     * This follows the same search order as findAndSelectMask, but takes the first local or
     * downloaded mask that can be used now, whatever its name. It does nothing once a mask is selected or when auto
     * selection is turned off.
     */
    private void selectDefaultMask() {
        // The auto-select switch is checked first, so turning it off blocks this path even when
        // nothing is selected.
        if (!autoSelectLocalMask) {
            return;
        }

        if (selectedMask != null) {
            return;
        }

        if (groupAdapter == null) {
            return;
        }

        Pair<String, Mask> maskEntry;

        if (!groupAdapter.hasItems()) {
            maskEntry = null;
        } else {
            // try to find in standalone masks
            Mask standaloneMask = null;
            for (MaskHelper entry : groupAdapter.items) {
                if (!(entry instanceof Mask)) {
                    continue;
                }

                final Mask<?> standalone = (Mask<?>) entry;

                if ((standalone.isLocal() || standalone.isDownloaded()) && !standalone.isHidden()) {
                    standaloneMask = standalone;
                    break;
                }
            }
            // try to find in masks under groups
            MaskGroup matchedGroup = null;
            Mask groupMask = null;
            if (standaloneMask == null) {
                findGroupMask:
                for (MaskHelper entry : groupAdapter.items) {
                    if (!(entry instanceof MaskGroup)) {
                        continue;
                    }

                    final MaskGroup<?> group = (MaskGroup<?>) entry;
                    final List masks = group.getMasks();
                    if (masks == null || masks.isEmpty()) {
                        continue;
                    }

                    for (final Object item : masks) {
                        final Mask<?> mask = (Mask<?>) item;
                        if (mask == null) {
                            continue;
                        }

                        if ((mask.isLocal() || mask.isDownloaded()) && !mask.isHidden()) {
                            matchedGroup = group;
                            groupMask = mask;
                            break findGroupMask;
                        }
                    }
                }
            }

            // determine return value
            if (standaloneMask != null) {
                maskEntry = new Pair<>(null, standaloneMask);
            } else if (matchedGroup != null && groupMask != null) {
                final String id = matchedGroup.getName();
                maskEntry = new Pair<>(id, groupMask);
            } else {
                maskEntry = null;
            }
        }

        if (maskEntry == null || maskEntry.second == null) {
            return;
        } else {
            selectedMask = maskEntry.second;
            if (!TextUtils.isEmpty(maskEntry.first)) {
                selectedGroupName = maskEntry.first;
            }

            if (callback == null) {
                return;
            }
            callback.onMaskItemSelected(maskEntry.second, Integer.MAX_VALUE);
            if (!TextUtils.isEmpty(selectedGroupName)) {
                callback.onMaskNameSelected(selectedGroupName);
            }
        }
    }

    // apis
    public final void release() {
        callback = null;

        if (disposable != null) {
            disposable.clear();
            disposable = null;
        }

        if (tmpGroupPositions != null) {
            tmpGroupPositions.clear();
            tmpGroupPositions = null;
        }

        // The same decoration instance sits on both lists, so it is removed from each before the
        // field is nulled.
        mRecyclerViewGroup.setAdapter(null);
        mRecyclerViewGroup.removeItemDecoration(itemDecoration);

        if (groupAdapter != null) {
            groupAdapter.layoutCallback = null;
            groupAdapter.listener = null;
            groupAdapter.release();
            groupAdapter = null;
        }

        mRecyclerViewMask.setAdapter(null);
        mRecyclerViewMask.removeItemDecoration(itemDecoration);

        if (maskAdapter != null) {
            maskAdapter.callback = null;
            maskAdapter.release();
            maskAdapter = null;
        }

        itemDecoration = null;
        groupListener = null;
    }

    /**
     * Straight delegation to the group adapter, which must still exist, that is before release.
     */
    public final void updateGroupMask(final int position, final Mask<?> mask) {
        groupAdapter.replaceGroupMask(position, mask);
    }

    public final void updateMaskProgress(final int position, final String id, int percent) {
        groupAdapter.updateDownloadProgress(position, id, percent);
    }

    public final void updateMaskDownloadResult(final int position, final String id, boolean success) {
        groupAdapter.setDownloadComplete(position, id, success);
    }

    /**
     * Changes lock state for the id rather than the selection: the group adapter's if it holds a
     * group with that id, otherwise the mask adapter's.
     */
    public final void selectMask(final String id) {
        if (groupAdapter.containsGroup(id)) {
            groupAdapter.updateLockState(id);
        } else {
            maskAdapter.updatePurchaseLock(id);
        }
    }

    /**
     * While the mask list is showing, the list is not stored; only the pending flag is set. The
     * groups must be passed again after onGroupsShown.
     */
    public final void setGroups(final List<? extends MaskGroup<?>> newMaskGroups) {
        if (newMaskGroups == null || newMaskGroups.isEmpty()) {
            return;
        }

        if (!showingGroups) {
            setPendingGroups(true);
            return;
        }

        updateGroups(newMaskGroups);
    }

    /**
     * showingGroups is set before any animation starts, so calls that arrive during the 300 ms
     * fade already see the new level.
     */
    public final void togglePicker(boolean showGroup) {
        Timber.d("togglePicker amz [%b]", showGroup);
        showingGroups = showGroup;

        // With animations off, visibility swaps at once and both pending flushes run right away.
        if (DeviceUtils.isAnimationDisabled()) {
            mRecyclerViewGroup.setVisibility(showingGroups ? VISIBLE : GONE);
            mMaskList.setVisibility(showingGroups ? GONE : VISIBLE);

            flushPendingPremium();
            flushPendingMasks();
        } else {
            if (showingGroups) {
                mMaskList
                        .animate()
                        .setDuration(300)
                        .alpha(0f)
                        .setListener(
                                new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {}

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        // Reached when the fade ends; the list becomes GONE only
                                        // if a callback exists and reports itself inactive.
                                        if (callback != null && !callback.isActive()) {
                                            mMaskList.setVisibility(GONE);
                                        }
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {}

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {}
                                });

                mRecyclerViewGroup
                        .animate()
                        .setDuration(300)
                        .alpha(1f)
                        .setListener(
                                new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                        mRecyclerViewGroup.setVisibility(VISIBLE);
                                        // Flushing when the fade-in starts lets adapter updates
                                        // land as the list appears; showingGroups is already true,
                                        // so the pending mask refresh can go ahead.
                                        flushPendingPremium();
                                        flushPendingMasks();
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {}

                                    @Override
                                    public void onAnimationCancel(Animator animation) {}

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {}
                                });
            } else {
                // The start offset is set only when the list rests at zero, so an interrupted
                // slide goes on from where it is. A 120 px mask list starts 120 px down; if it has
                // not been measured yet (height 0), the group list height is used.
                if (mMaskList.getTranslationY() == 0) {
                    final int archHeight = mMaskList.getHeight();

                    mMaskList.setTranslationY(
                            archHeight == 0 ? mRecyclerViewGroup.getHeight() : archHeight);
                }

                mMaskList
                        .animate()
                        .setDuration(300)
                        .alpha(1f)
                        .translationY(0)
                        .setInterpolator(new DecelerateInterpolator(3.0f))
                        .setListener(
                                new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                        mMaskList.setVisibility(VISIBLE);

                                        // Only premium work is flushed here; flushPendingMasks
                                        // would return anyway while showingGroups is false.
                                        flushPendingPremium();
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {}

                                    @Override
                                    public void onAnimationCancel(Animator animation) {}

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {}
                                });

                mRecyclerViewGroup
                        .animate()
                        .setDuration(300)
                        .alpha(0f)
                        .setListener(
                                new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {}

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        if (callback != null && !callback.isActive()) {
                                            mRecyclerViewGroup.setVisibility(GONE);
                                        }
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {}

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {}
                                });
            }
        }
    }

    /**
     * Works only while the group list is showing, so a visible mask list is never emptied. The
     * count is read before clearMasks, so the removed range covers the old items.
     */
    public final void clearMaskItems() {
        if (!showingGroups) {
            return;
        }

        if (mRecyclerViewMask != null
                && mRecyclerViewMask.getAdapter() != null
                && mRecyclerViewMask.getAdapter().getItemCount() != 0) {
            int removed = mRecyclerViewMask.getAdapter().getItemCount();
            maskAdapter.clearMasks();
            mRecyclerViewMask
                    .getAdapter()
                    .notifyItemRangeRemoved(0, removed);
        }
    }

    /**
     * Looks up the group position stored when the download began and removes it, so a second
     * result for the same name is ignored. If the groups show, or another group is open, the
     * update goes into that group in the group adapter. If the same group is open, the visible
     * mask list is updated directly.
     */
    public final void onMaskDownloaded(final int downloadPosition, final Mask<?> mask) {
        if (mask == null) {
            return;
        }

        final String maskId = mask.getName();
        Timber.d("group.dl.replaceMask name[%s]", maskId);
        if (!tmpGroupPositions.containsKey(maskId)) {
            return;
        }

        final Integer replaceGroupPosition = tmpGroupPositions.remove(maskId);
        Timber.d("group.dl.replaceMask remove tmpGroupPosi;");
        if (replaceGroupPosition == null) {
            return;
        }

        Timber.d(
                "group.dl.replaceMask mCurrentGroupPosition[%d]<>replaceGroupPosition[%d]",
                currentGroupPosition, replaceGroupPosition);
        if (showingGroups) {
            groupAdapter.updateMaskInGroup(replaceGroupPosition, downloadPosition, mask);
        } else if (currentGroupPosition.equals(replaceGroupPosition)) {
            maskAdapter.replaceMask(downloadPosition, mask);
        } else {
            groupAdapter.updateMaskInGroup(replaceGroupPosition, downloadPosition, mask);
        }
    }

    /**
     * A percent of 0 marks a download start and records the open group under the mask name;
     * another 0 for the same name overwrites it. Progress is drawn only in the mask list, so
     * updates are dropped while the groups show, though the start is still recorded.
     */
    public final void onMaskDownloadProgress(
            final int downloadPosition, final String maskId, final int percent) {

        if (percent == 0) {
            tmpGroupPositions.put(maskId, currentGroupPosition);
            Timber.d(
                    "group.dl.updateGroupMaskDownloadProgress put tmpGroup:name[%s] " + "groupPosi[%d]",
                    maskId, currentGroupPosition);
        }

        if (showingGroups) {
            return;
        }

        maskAdapter.setDownloadProgress(downloadPosition, maskId, percent);
    }

    public final void onMaskDownloadResultReceived(
            final int downloadPosition, final String maskId, boolean successful) {

        // A failed download drops its group mapping, so no later onMaskDownloaded for that name
        // changes any list.
        if (!successful) {
            tmpGroupPositions.remove(maskId);
            Timber.d("group.dl.updateMaskDownloadResult remove tmpGroupPos;");
        }

        if (showingGroups) {
            return;
        }

        maskAdapter.setDownloadState(downloadPosition, maskId, successful);
    }

    // local
    public void setAutoSelectedLocalMask(boolean autoSelect) {
        autoSelectLocalMask = autoSelect;
    }

    public void setCallback(PickerCallback callback) {
        this.callback = callback;
    }

    /**
     * An empty name is ignored, so an earlier name stays until the next rebuild uses it.
     */
    public void setInitMaskName(final String initMaskName) {
        if (TextUtils.isEmpty(initMaskName)) {
            return;
        }

        this.initMaskName = initMaskName;
    }

    /**
     * Ignored while the group list is showing, so the flag only changes while the mask list is up;
     * onReturnClicked clears it.
     */
    public void setPendingGroups(boolean pendingGroups) {
        if (showingGroups) {
            return;
        }

        this.pendingGroups = pendingGroups;
    }

    /**
     * The visible adapter gets the flag now; premiumPending makes the next togglePicker push it to
     * the adapter that becomes visible.
     */
    public void setPremiumUser(boolean premium) {
        premiumUser = premium;
        premiumPending = true;

        refreshAdapterSelection();
    }
}
