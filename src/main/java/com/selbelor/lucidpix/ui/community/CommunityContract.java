package com.selbelor.lucidpix.ui.community;

/**
 * What the community screen offers to its tabs.
 */
public interface CommunityContract {

    interface CommunityView {

        /**
         * Shares the user's invite link; source is the AnalyticsLabels source the request came from.
         */
        void showInviteFriends(Integer source);
    }
}
