/*
 * Binds the profile fragment's views into its fields by id and clears them again. The constructor
 * looks up each view under the given root and casts it to the field's type; a missing id or a
 * wrong type fails at once with a message naming the field. unbind nulls the same eleven fields
 * and forgets the target, so it may run once per binding, and a second call throws.
 */
package com.selbelor.lucidpix.ui.community.nav.profile;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager2.widget.ViewPager2;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.tabs.TabLayout;
import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.ui.community.nav.profile.widget.SwipeProfileLayout;

public class UserProfileFragment_ViewBinding implements Unbinder {

    /**
     * Null after unbind, which is how a repeated unbind is detected.
     */
    private UserProfileFragment target;

    public UserProfileFragment_ViewBinding(UserProfileFragment target, View source) {
        this.target = target;

        // The swipe pages are a custom FrameLayout, so this field is typed as SwipeProfileLayout
        // rather than as a framework view.
        target.mBioSwipePicker = Utils.findRequiredViewAsType(source, R.id.swipe_detail, "field 'mBioSwipePicker'",
                SwipeProfileLayout.class);
        // The dashboard is only needed as a ViewGroup, whatever its concrete layout.
        target.mDashBoard = Utils.findRequiredViewAsType(source, R.id.dash_board, "field 'mDashBoard'", ViewGroup.class);
        target.mDisplayPortrait = Utils.findRequiredViewAsType(source, R.id.display_portrait, "field 'mDisplayPortrait'",
                ImageView.class);
        target.mProUserBadge = Utils.findRequiredViewAsType(source, R.id.pro_user_badge, "field 'mProUserBadge'",
                ImageView.class);
        target.mDisplayName = Utils.findRequiredViewAsType(source, R.id.display_name, "field 'mDisplayName'",
                TextView.class);
        target.mDisplayLocation = Utils.findRequiredViewAsType(source, R.id.display_location, "field 'mDisplayLocation'",
                TextView.class);
        target.mButtonAnonymousUpgrade = Utils.findRequiredViewAsType(source, R.id.button_anonymous_upgrade,
                "field 'mButtonAnonymousUpgrade'", Button.class);
        // A ViewPager2, which is the pager type that the FragmentStateAdapter-based
        // ProfilePagerAdapter needs.
        target.mTabAlbumPager = Utils.findRequiredViewAsType(source, R.id.album_pager2, "field 'mTabAlbumPager'",
                ViewPager2.class);
        target.mToolBar = Utils.findRequiredViewAsType(source, R.id.tool_bar, "field 'mToolBar'", Toolbar.class);
        target.mTabs = Utils.findRequiredViewAsType(source, R.id.tab_layout, "field 'mTabs'", TabLayout.class);
        target.mToolBarTitle = Utils.findRequiredViewAsType(source, R.id.tool_bar_title, "field 'mToolBarTitle'",
                TextView.class);
    }

    @Override
    public void unbind() {
        UserProfileFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Cleared before the fields, so this binding stops referring to the fragment.
        this.target = null;

        // Dropping the references lets the view tree be freed while the fragment object lives on.
        target.mBioSwipePicker = null;
        target.mDashBoard = null;
        target.mDisplayPortrait = null;
        target.mProUserBadge = null;
        target.mDisplayName = null;
        target.mDisplayLocation = null;
        target.mButtonAnonymousUpgrade = null;
        target.mTabAlbumPager = null;
        target.mToolBar = null;
        target.mTabs = null;
        target.mToolBarTitle = null;
    }
}
