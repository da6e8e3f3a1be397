package com.selbelor.lucidpix.ui.community;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.data.preferences.MmkvStore;
import com.selbelor.lucidpix.ui.base.BaseActivity;

import java.util.ArrayList;

import logging.core.Logger;

/**
 * The community screen. Notification taps open it with the source they come from, the profile
 * action (follow notifications) and the screens to open over it in turn ("extra_next_intents").
 */
public class CommunityActivity extends BaseActivity {

    public static final String EXTRA_SOURCE = "extra_source";
    public static final String EXTRA_NEXT_INTENTS = "extra_next_intents";
    public static final String ACTION_PROFILE = "com.selbelor.lucidpix.action.3d.profile";

    public static final int TAB_HOME = 0;
    public static final int TAB_PROFILE = 1;

    private int source;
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
        // Only a fresh start opens the next screens; a recreated activity has opened them already.
        if (savedInstanceState == null) {
            ArrayList<Intent> nextIntents = intent.getParcelableArrayListExtra(EXTRA_NEXT_INTENTS);
            if (nextIntents != null) {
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
     * A monthly or yearly subscriber, as the user category stored for analytics says.
     */
    public boolean isProUser() {
        MmkvStore.getInstance();
        String userType = MmkvStore.getUserCategory();
        return "Sub_monthly".equals(userType) || "Sub_yearly".equals(userType);
    }
}
