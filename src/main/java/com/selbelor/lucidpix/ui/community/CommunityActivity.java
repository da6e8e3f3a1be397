/*
 * Hosts the community screen as three pager tabs (feed, profile, notifications) under a tab strip,
 * and shares an invite link when a tab asks for one. On creation it reads the launching intent. It
 * takes the source code for logging and the profile action to start on the profile tab. On a fresh
 * start only, it also takes a list of intents and starts them at once, so they open over it. The
 * selected tab is kept in a field that the pager's listener updates and getCurrentTabIndex
 * reports. The invite link is fetched on the io scheduler and handed to a share chooser on the ui
 * scheduler, the subscription joining the inherited composite disposable.
 */
package com.selbelor.lucidpix.ui.community;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.data.preferences.MmkvStore;
import com.selbelor.lucidpix.data.repository.referral.FirebaseInviteRepository;
import com.selbelor.lucidpix.ui.base.BaseActivity;
import com.selbelor.lucidpix.ui.community.nav.home.GalleryFragment;
import com.selbelor.lucidpix.ui.community.nav.profile.UserProfileFragment;
import com.selbelor.lucidpix.ui.community.notificationcenter.NotificationFragment;
import com.selbelor.lucidpix.utils.ShareUtils;
import com.selbelor.lucidpix.utils.rx.SchedulerProvider;

import java.util.ArrayList;

import logging.core.Logger;

/**
 * The community screen with its tabs: the feed, the profile and the notification centre.
 * Notification taps open it with the source they come from, the profile action (follow
 * notifications) and the screens to open over it in turn ("extra_next_intents").
 */
public class CommunityActivity extends BaseActivity implements CommunityContract.CommunityView {

    /**
     * Extra names and the action that onCreate reads from the launching intent.
     */
    public static final String EXTRA_SOURCE = "extra_source";
    public static final String EXTRA_NEXT_INTENTS = "extra_next_intents";
    public static final String ACTION_PROFILE = "com.selbelor.lucidpix.action.3d.profile";

    /**
     * Pager positions; TAB_TITLES is ordered to match them, and getItem maps each one to its
     * fragment.
     */
    public static final int TAB_HOME = 0;
    public static final int TAB_PROFILE = 1;
    public static final int TAB_NOTIFICATIONS = 2;
    private static final int[] TAB_TITLES = {R.string.community_tab_home, R.string.community_tab_profile,
            R.string.community_tab_notifications};

    /**
     * The launching source, 0 when the intent carries none; in this class it is only logged.
     */
    private int source;
    /**
     * Starts on home, or on profile for ACTION_PROFILE, and then follows the page the pager last
     * selected.
     */
    private int currentTabIndex = TAB_HOME;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community);

        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        source = intent.getIntExtra(EXTRA_SOURCE, 0);
        Logger.debug("community opened from source %d", source);
        if (ACTION_PROFILE.equals(intent.getAction())) {
            currentTabIndex = TAB_PROFILE;
        }
        setUpTabs();
        // Only a fresh start opens the next screens; a recreated activity has opened them already.
        if (savedInstanceState == null) {
            ArrayList<Intent> nextIntents = intent.getParcelableArrayListExtra(EXTRA_NEXT_INTENTS);
            if (nextIntents != null) {
                // Each is started in list order, so the last one in the list ends up on top.
                for (Intent next : nextIntents) {
                    startActivity(next);
                }
            }
        }
    }

    public int getCurrentTabIndex() {
        return currentTabIndex;
    }

    /**
     * Pages the three tabs; the pager tells each tab when it becomes the one the user sees.
     */
    private void setUpTabs() {
        ViewPager pager = findViewById(R.id.community_pager);
        // A limit of two, one less than the tab count, keeps all three tab fragments alive
        // whichever page is shown.
        pager.setOffscreenPageLimit(TAB_TITLES.length - 1);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                if (position == TAB_HOME) {
                    return new GalleryFragment();
                }
                // Any position past profile gets the notification tab; getCount keeps that to
                // position 2.
                return position == TAB_PROFILE ? new UserProfileFragment() : new NotificationFragment();
            }

            @Override
            public int getCount() {
                return TAB_TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(TAB_TITLES[position]);
            }
        });
        // Keeps currentTabIndex on the page the user swipes or taps to.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentTabIndex = position;
            }
        });
        // Jumps to the starting tab without animation; the strip is linked after the adapter is
        // set, so its tabs take their titles from getPageTitle.
        pager.setCurrentItem(currentTabIndex, false);
        ((TabLayout) findViewById(R.id.community_tabs)).setupWithViewPager(pager);
    }

    @Override
    public void showInviteFriends(Integer source) {
        Logger.debug("showInviteFriends from source %d", source);
        // A failed lookup is only logged and nothing is shared; on success shareInviteLink runs on
        // the ui scheduler.
        compositeDisposable.add(new FirebaseInviteRepository().getInviteLink()
                .subscribeOn(SchedulerProvider.getInstance().io())
                .observeOn(SchedulerProvider.getInstance().ui())
                .subscribe(this::shareInviteLink, Logger::error));
    }

    private void shareInviteLink(String link) {
        // The invite text embeds the link through its format argument, and the chooser lets the
        // user pick the app to send it with.
        Intent send = ShareUtils.createShareIntent(getString(R.string.community_invite_text, link));
        startActivity(Intent.createChooser(send, getString(R.string.community_invite_title)));
    }

    /**
     * A monthly or yearly subscriber, as the user category stored for analytics says.
     */
    public boolean isProUser() {
        MmkvStore.getInstance();
        String userType = MmkvStore.getUserCategory();
        // Any other category, including none at all, counts as not pro, because equals on a
        // constant is false for null.
        return "Sub_monthly".equals(userType) || "Sub_yearly".equals(userType);
    }
}
