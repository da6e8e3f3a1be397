package com.selbelor.lucidpix.ui.community.nav.profile;

import com.selbelor.lucidpix.ui.base.BaseView;
import com.selbelor.lucidpix.ui.base.MvpPresenter;

/**
 * Contract of the profile tab: the presenter loads the user's counts, the view shows them as
 * formatted text.
 */
public interface UserProfileContract {

    interface ProfileView extends BaseView {

        void showPostsCount(String number);

        void showFollowingCount(String number);

        void showFollowersCount(String number);
    }

    interface Presenter<V extends ProfileView> extends MvpPresenter<V> {

        /**
         * Loads the signed-in user's post, follower and following counts.
         */
        void loadCounts();
    }
}
