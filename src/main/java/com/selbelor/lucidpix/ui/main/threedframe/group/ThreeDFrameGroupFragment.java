/*
 * Shows the frame groups in a FrameGroupPicker, driven by a ThreeDFrameGroupPresenter that is
 * created in onCreateView and started in onViewReady. Presenter updates (groups, download
 * progress, finished masks) go to the picker. Picker events go to the presenter or, for
 * selections, to the host activity. onAttach requires the host to implement both the interaction
 * and the dynamic-layout listeners. When the picker reports its layout is ready, the fragment
 * compares spare height with the photo height to pick a long-screen constraint layout and to tell
 * the host whether the toolbar is isolated.
 */
package com.selbelor.lucidpix.ui.main.threedframe.group;

import timber.log.Timber;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.data.repository.RepositoryFactory;
import com.selbelor.lucidpix.model.mask.Mask;
import com.selbelor.lucidpix.model.mask.MaskGroup;
import com.selbelor.lucidpix.ui.base.BaseFragment;
import com.selbelor.lucidpix.ui.base.adapter.group.ThreeDFrameGroupAdapter;
import com.selbelor.lucidpix.ui.main.MainActivity;
import com.selbelor.lucidpix.ui.main.LayoutUtils;
import com.selbelor.lucidpix.ui.main.threedframe.ThreeDFrameFragment;
import com.selbelor.lucidpix.ui.main.view.FrameGroupPicker;
import com.selbelor.lucidpix.utils.analytics.AnalyticsHub;
import com.selbelor.lucidpix.utils.rx.SchedulerProvider;
import com.selbelor.util.StringUtils;

import java.util.List;

public class ThreeDFrameGroupFragment extends BaseFragment implements ThreeDFrameGroupContract.GroupView {

    public interface OnMaskGroupSelectListener extends ThreeDFrameFragment.OnFragmentInteractionListener{
        void onGroupNameSelected(String groupName);
    }

    /**
     * These four fields are filled by ThreeDFrameGroupFragment_ViewBinding in onCreateView and set
     * back to null when it unbinds.
     */
    @BindView(R.id.fragment_container) ConstraintLayout mRootContainer;
    @BindView(R.id.iv_apply_template) ImageView mImgVw_ApplyTemplate;
    @BindView(R.id.mask_cover_bottom) View mMaskCoverBottom;
    @BindView(R.id.frame_group_picker) FrameGroupPicker mGroupPicker;

    /**
     * Exists only between onCreateView and onDestroyView, which is why refresh, onViewReady,
     * onResume and the picker callbacks check it for null.
     */
    private ThreeDFrameGroupContract.GroupPresenter<ThreeDFrameGroupContract.GroupView> presenter;
    /**
     * The host activity, cast in onAttach and cleared in onDetach.
     */
    private ThreeDFrameFragment.OnFragmentInteractionListener listener;
    /**
     * Package-private so ApplyTemplateLayoutListener can report the mask size through it; it is
     * null after onDetach.
     */
    ThreeDFrameFragment.OnDynamicLayoutListener dynamicLayoutListener;
    /**
     * Written only by ApplyTemplateLayoutListener after the template view's next layout;
     * getMaskSize returns null until then.
     */
    Size maskSize;

    public static Fragment newInstance() {
        return new ThreeDFrameGroupFragment();
    }

    @Override public Size getMaskSize() {
        return maskSize;
    }

    /**
     * addMask, addMaskProgress and addMaskStatus drop the call when the fragment is inactive;
     * otherwise they pass it to the picker by category index.
     */
    @Override public void addMask(int categoryIndex, Mask mask) {
        if(!isActive()){return;}
        mGroupPicker.onMaskDownloaded(categoryIndex,mask);
    }

    @Override public void addMaskProgress(int categoryIndex, String maskName, int progress) {
        if(!isActive()){return;}
        mGroupPicker.onMaskDownloadProgress(categoryIndex,maskName,progress);
    }

    @Override public void addMaskStatus(int index, String maskName, boolean status) {
        if(!isActive()){return;}
        mGroupPicker.onMaskDownloadResultReceived(index,maskName,status);
    }

    /**
     * First makes the picker show groups if it isn't. A name the group adapter finds is handled as
     * a group: it is focused, scrolled to and downloaded if needed. Any other name is looked up as
     * a mask inside a group: its group is scrolled to, then the mask is selected, scrolled to and
     * previewed if needed.
     */
    @Override public void scrollToName(String name) {
        if(!isActive() || !isVisible() || mGroupPicker==null || TextUtils.isEmpty(name))
            return;
        FrameGroupPicker picker = mGroupPicker;
        if (!picker.showingGroups) {
            picker.togglePicker(true);
        }
        // The name belongs to a group: select and reveal that group.
        if (picker.groupAdapter.indexOfItem(name, true) != -1) {
            Timber.d("group.scroll atGroup");
            ThreeDFrameGroupAdapter groupAdapter = picker.groupAdapter;
            int groupIndex = -1;
            // Takes the first Mask item whose name equals the non-empty name. Non-Mask items are
            // skipped, so this can fail even though indexOfItem matched.
            if (groupAdapter.hasItems() && !TextUtils.isEmpty(name)) {
                for (int i = 0; i < groupAdapter.items.size(); i++) {
                    if (groupAdapter.items.get(i) instanceof Mask
                            && StringUtils.isEqualNonEmpty(name, ((Mask) groupAdapter.items.get(i)).getName())) {
                        groupIndex = i;
                        break;
                    }
                }
            }
            // When no Mask item matched, an exception is logged and nothing is focused or
            // scrolled.
            if (groupIndex == -1) {
                Timber.d("group.scroll atGroup [RecyclerView.NO_POSITION]");
                Timber.e(new Exception("Try to scroll to non-exist group_frame:" + name));
                return;
            }
            groupAdapter.changeItemFocus(groupIndex);
            Mask group = null;
            // group stays null unless the focused index holds a Mask.
            if (groupIndex >= 0 && groupIndex < groupAdapter.items.size()
                    && groupAdapter.items.get(groupIndex) instanceof Mask) {
                group = (Mask) groupAdapter.items.get(groupIndex);
            }
            // The picker callback routes this to presenter.downloadMask. The callback is null
            // until onViewReady installs it, and then no download starts.
            if (group != null && picker.callback != null && group.needsDownload()) {
                picker.callback.onMaskDownloadRequested(group, groupIndex);
            }
            picker.mRecyclerViewGroup.scrollToPosition(groupIndex);
            return;
        }
        // Otherwise the name is a mask: reveal its group, then the mask itself.
        int groupPosition = picker.groupAdapter.focusNestedMask(name);
        if (groupPosition == -1) {
            Timber.d("group.scroll atMask [RecyclerView.NO_POSITION]");
            return;
        }
        picker.mRecyclerViewGroup.scrollToPosition(groupPosition);
        // Returns the mask's index in the mask adapter, or -1 when it isn't listed there.
        int maskIndex = picker.maskAdapter.selectMask(name);
        if (maskIndex == -1) {
            Timber.e(new Exception("Try to scroll to non-exist frame:" + name));
            return;
        }
        Mask mask = picker.maskAdapter.getMask(maskIndex);
        // A mask that still needs downloading is previewed through presenter.previewMask, unlike a
        // group, which gets a download request.
        if (mask != null && picker.callback != null && mask.needsDownload()) {
            picker.callback.onMaskPreviewed(mask, maskIndex);
        }
        picker.mRecyclerViewMask.scrollToPosition(maskIndex);
    }

    @Override public void setMaskGroups(List<? extends Mask<?>> groups) {
    }

    @Override public void updateMask(int index, Mask<?> mask) {
        if(!isActive()) return;
        mGroupPicker.updateGroupMask(index,mask);
    }

    @Override public void updateMaskProgress(int categoryIndex, String maskName, int progress) {
        if(!isActive()) return;
        mGroupPicker.updateMaskProgress(categoryIndex,maskName,progress);
    }

    /**
     * Reports a download outcome to analytics with the index, the item name and the status as the
     * text "true" or "false"; it does not check isActive.
     */
    @Override public void logDownloadEvent(int index, String name, boolean success){
        Bundle bundle = new Bundle();
        bundle.putInt("index", index);
        bundle.putString("item_name", name);
        bundle.putString("status", success ? "true" : "false");
        AnalyticsHub.logEventWithParams("camera_download_frame", bundle);
    }

    /**
     * The presenter calls this only with non-empty group lists.
     */
    @Override public void setMasks(List<? extends MaskGroup<?>> masks) {
        if(!isActive()) return;
        mGroupPicker.setGroups(masks);
    }

    @Override public boolean interceptBackPress() {
        Timber.d("[%s].onBackPressed()", ThreeDFrameGroupFragment.class.getSimpleName());
        return super.interceptBackPress();
    }

    @Override public void refresh() {
        if(!isActive()) return;
        if(this.presenter!=null)
            presenter.refresh();
    }

    /**
     * The presenter passes true when a download stream completes, before the mask is read back,
     * and false on either download error.
     */
    @Override public void setMaskDownloadState(int index, String title, boolean state) {
        if(!isActive()) return;
        mGroupPicker.updateMaskDownloadResult(index,title,state);
    }

    /**
     * Only logs analytics; the picker's state is updated by setMaskDownloadState and updateMask.
     */
    @Override public void onMaskDownloadResult(int index, String name, boolean success) {
        if(!isActive()) return;
        logDownloadEvent(index, name ,success);
    }

    @Override public void selectGroup(String groupCode) {
        if(!isActive())return;
        mGroupPicker.selectMask(groupCode);
    }

    /**
     * The presenter calls this before fetching groups, so the old mask items are cleared while
     * loading.
     */
    @Override public void showLoading() {
        if(!isActive())
            return;
        mGroupPicker.clearMaskItems();
    }

    /**
     * Returns false when inactive, which makes loadGroups mark groups pending instead of fetching
     * them.
     */
    @Override public boolean isGroupPickerExpanded() {
        if(!isActive()) return false;
        return mGroupPicker.showingGroups;
    }

    /**
     * Set when loadGroups ran while the picker was collapsed; onGroupsShown below calls loadGroups
     * again.
     */
    @Override public void markPendingGroups() {
        if(!isActive()) return;
        if(mGroupPicker == null)
            return;
        mGroupPicker.setPendingGroups(true);
    }

    /**
     * Installs the picker callback before presenter.start(), because start calls loadGroups and
     * the picker may then fire callbacks that need the presenter.
     */
    @Override public void onViewReady(View view) {
        mGroupPicker.setCallback(new FrameGroupPicker.PickerCallback() {
            @Override public void onGroupsShown() {
                // The callback's own isActive() is true when the fragment is inactive or the
                // picker is gone, so each handler here returns early in those cases.
                if(isActive()) return;
                if(presenter==null) return;
                presenter.loadGroups();
            }
            @Override public void onMaskPreviewed(Mask mask, int atIndex) {
                if(isActive()) return;
                if(presenter==null) return;
                ThreeDFrameGroupFragment.this.presenter.previewMask(mask,atIndex);
            }
            @Override public void onMaskDownloadRequested(Mask mask, int atIndex) {
                if(isActive()) return;
                if(presenter==null) return;
                ThreeDFrameGroupFragment.this.presenter.downloadMask(mask,atIndex);
            }
            // A category index of -1 or a null mask shows a transparent drawable instead of a
            // thumbnail; the selection is still passed to the host.
            @Override public void onMaskItemSelected(Mask mask,int categoryIndex) {
                if(isActive()) return;
                if(getContext()==null) return;
                Glide.with(getContext())
                        .load(
                        categoryIndex==-1 || mask==null ?
                        new ColorDrawable(ContextCompat.getColor(getContext(), android.R.color.transparent)):
                        mask.getThumbnail()).into(mImgVw_ApplyTemplate);
                Timber.d("onMaskSelected Index: %d, Name: %s",categoryIndex, mask == null ? "null" : mask.getName());
                listener.onMaskSelected(categoryIndex,mask);
            }
            // The name reaches the host only if it also implements OnMaskGroupSelectListener.
            @Override public void onMaskNameSelected(String name) {
                if (isActive()) return;
                if(TextUtils.isEmpty(name)) return;
                Timber.d("onMaskSelected belong Group.Name: %s",name);
                if(listener instanceof OnMaskGroupSelectListener){
                    ((OnMaskGroupSelectListener)listener).onGroupNameSelected(name);
                    Timber.d("onMaskSelected belong Cast Succeed.");
                }
            }
            @Override public void onPickerHidden() {
                if(isActive()) return;
                ThreeDFrameFragment.OnFragmentInteractionListener interactionListener = listener;
            }
            // True when the fragment can no longer handle picker events.
            @Override public boolean isActive() {
                return !ThreeDFrameGroupFragment.this.isActive() || mGroupPicker == null;
            }
            @Override
            public void onLayoutReady() {
                if(isActive()) return;
                mImgVw_ApplyTemplate.addOnLayoutChangeListener(new ApplyTemplateLayoutListener(ThreeDFrameGroupFragment.this));
                int groupWidth = mGroupPicker.getWidth();
                int groupHeight = mGroupPicker.getHeight();
                Timber.d("frag.callback.addOnGlobalLayoutListener  picker w %d h%d", groupWidth, groupHeight);
                if(getView()==null)return;
                int rootDiff = getView().getHeight() - groupHeight;
                int maskHeight = Math.round(getView().getWidth() * LayoutUtils.getPhotoHeightRatio(getContext()));
                // Assumes the base activity has a support action bar whose height is already
                // measured.
                int toolBarHeight = getBaseActivity().getSupportActionBar().getHeight();
                Timber.d("addOnGlobalLayoutListener ToolBarHeight %d", toolBarHeight);
                if (rootDiff - toolBarHeight > maskHeight) {
                    Timber.d("addOnGlobalLayoutListener do Long and IsoToolbar");
                    Timber.d("onItemViewCreated() case 1");
                    dynamicLayoutListener.onToolbarIsolated(true);
                    // This checks the fragment's own isActive, not the callback's inverted one.
                    if (ThreeDFrameGroupFragment.this.isActive()) {
                        Timber.d("addOnGlobalLayoutListener do Long");
                        // Long screen: attach the picker directly below the template preview.
                        ConstraintSet constraints = new ConstraintSet();
                        constraints.clone(mRootContainer);
                        constraints.setDimensionRatio(mImgVw_ApplyTemplate.getId(), getString(R.string.screen_long_dim_ratio_mask));
                        // With its bottom cleared, the template view's height comes from the
                        // long-screen dimension ratio, and bias 0 keeps the picker tight under it.
                        constraints.clear(mImgVw_ApplyTemplate.getId(), ConstraintSet.BOTTOM);
                        constraints.clear(mGroupPicker.getId(), ConstraintSet.TOP);
                        constraints.connect(mGroupPicker.getId(), ConstraintSet.TOP, mImgVw_ApplyTemplate.getId(), ConstraintSet.BOTTOM, 0);
                        constraints.setVerticalBias(mGroupPicker.getId(), 0f);
                        // The picker's inner constraints change only when the view found by the
                        // picker's id is this same picker. Its group list and mask_list_group are
                        // then anchored to its top instead of its bottom.
                        if(getView()!=null) {
                            View pickerView = getView().findViewById(mGroupPicker.getId());
                            if (pickerView.equals(mGroupPicker)) {
                                ConstraintSet pickerConstraints = new ConstraintSet();
                                pickerConstraints.clone(mGroupPicker);
                                pickerConstraints.clear(mGroupPicker.mRecyclerViewGroup.getId(), ConstraintSet.BOTTOM);
                                pickerConstraints.connect(mGroupPicker.mRecyclerViewGroup.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0);
                                pickerConstraints.clear(R.id.mask_list_group, ConstraintSet.BOTTOM);
                                pickerConstraints.connect(R.id.mask_list_group, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0);
                                pickerConstraints.applyTo(mGroupPicker);
                            }
                        }
                        constraints.applyTo(mRootContainer);
                        // The bottom mask cover is shown only in the long-screen cases; the layout
                        // request makes the new constraints take effect.
                        mMaskCoverBottom.setVisibility(View.VISIBLE);
                        mRootContainer.requestLayout();
                    }
                } else if(rootDiff>maskHeight){
                    Timber.d("onItemViewCreated() case 2");
                    dynamicLayoutListener.onToolbarIsolated(false);
                    if (ThreeDFrameGroupFragment.this.isActive()) {
                        Timber.d("addOnGlobalLayoutListener do Long");
                        ConstraintSet constraints = new ConstraintSet();
                        constraints.clone(mRootContainer);
                        constraints.setDimensionRatio(mImgVw_ApplyTemplate.getId(), getString(R.string.screen_long_dim_ratio_mask));
                        constraints.clear(mImgVw_ApplyTemplate.getId(), ConstraintSet.BOTTOM);
                        constraints.clear(mGroupPicker.getId(), ConstraintSet.TOP);
                        constraints.connect(mGroupPicker.getId(), ConstraintSet.TOP, mImgVw_ApplyTemplate.getId(), ConstraintSet.BOTTOM, 0);
                        constraints.setVerticalBias(mGroupPicker.getId(), 0f);
                        if(getView()!=null) {
                            View pickerView = getView().findViewById(mGroupPicker.getId());
                            if (pickerView.equals(mGroupPicker)) {
                                ConstraintSet pickerConstraints = new ConstraintSet();
                                pickerConstraints.clone(mGroupPicker);
                                pickerConstraints.clear(mGroupPicker.mRecyclerViewGroup.getId(), ConstraintSet.BOTTOM);
                                pickerConstraints.connect(mGroupPicker.mRecyclerViewGroup.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0);
                                pickerConstraints.clear(R.id.mask_list_group, ConstraintSet.BOTTOM);
                                pickerConstraints.connect(R.id.mask_list_group, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0);
                                pickerConstraints.applyTo(mGroupPicker);
                            }
                        }
                        constraints.applyTo(mRootContainer);
                        mMaskCoverBottom.setVisibility(View.VISIBLE);
                        mRootContainer.requestLayout();
                    }
                } else {
                    // Not enough height for the long layout, so the default constraints from the
                    // layout file stay in place.
                    Timber.d("onItemViewCreated() case 3");
                    dynamicLayoutListener.onToolbarIsolated(false);
                }
            }
        });
        // The presenter is null after onDestroyView; then the callback is installed but nothing is
        // loaded.
        if(presenter==null)
            return;

        this.presenter.start();
    }

    /**
     * Throws unless the host implements both listener interfaces, so both fields are non-null from
     * attach until onDetach.
     */
    @Override public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof ThreeDFrameFragment.OnFragmentInteractionListener)) {
            throw new RuntimeException(context.getClass().getSimpleName() +
                    " must implement " + ThreeDFrameGroupFragment.class.getSimpleName() + ".OnFragmentInteractionListener");
        }
        listener = (ThreeDFrameFragment.OnFragmentInteractionListener) context;
        if(!(context instanceof ThreeDFrameFragment.OnDynamicLayoutListener)){
            throw new RuntimeException(context.getClass().getSimpleName() +
            " must implement " + ThreeDFrameGroupFragment.class.getSimpleName() + ".OnDynamicLayoutListener");
        }
        dynamicLayoutListener = (ThreeDFrameFragment.OnDynamicLayoutListener) context;
    }

    /**
     * Builds the presenter with the fragment's shared disposables and the repository's mask store.
     * Views are bound before attachView, so they are ready when the presenter can call back.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_3d_frame_grouping, container, false);
        presenter = new ThreeDFrameGroupPresenter<>(disposables, SchedulerProvider.getInstance(), RepositoryFactory.getInstance(getContext()).maskRepository);
        unbinder = ButterKnife.bind(this, root);
        presenter.attachView(this);
        return root;
    }

    /**
     * Releases the picker and detaches the presenter before the base class tears down the view.
     * Nulling presenter makes later refresh and onResume calls skip loading.
     */
    @Override public void onDestroyView() {
        if(mGroupPicker!=null)
            mGroupPicker.release();
        presenter.detachView();
        presenter=null;
        super.onDestroyView();
    }

    @Override public void onDetach() {
        this.listener = null;
        this.dynamicLayoutListener=null;
        super.onDetach();
    }

    /**
     * Passes the premium flag only when the host is MainActivity and the picker is bound, then
     * reloads groups through the presenter.
     */
    @Override public void onResume() {
        super.onResume();
        MainActivity main = getActivity() instanceof MainActivity ? (MainActivity)getActivity() : null;
        if(main!=null && mGroupPicker!=null){
            boolean isPremium = main.isPremiumUser();
            mGroupPicker.setPremiumUser(isPremium);
        }
        if(this.presenter!=null){
            presenter.refresh();
        }
    }

}
