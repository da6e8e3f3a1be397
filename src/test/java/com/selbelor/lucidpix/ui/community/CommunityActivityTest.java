/*
 * Runs CommunityActivity under Robolectric from two launch intents and checks what it does on
 * start. It starts each intent passed in its next-intents extra, in list order. It chooses the
 * opening tab from the intent's action.
 */
package com.selbelor.lucidpix.ui.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.auth.FirebaseAuth;
import com.selbelor.lucidpix.ui.main.MainActivity;
import com.selbelor.lucidpix.ui.splash.SplashActivity;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CommunityActivityTest {

    @Before
    public void setUp() {
        // Requests an anonymous sign-in before each test, so the activity is built while that
        // account is being set up.
        FirebaseAuth.getInstance().signInAnonymously();
    }

    @Test
    public void startsNextIntentsInTurn() {
        Context context = RuntimeEnvironment.getApplication();
        ArrayList<Intent> next = new ArrayList<>();
        next.add(new Intent(context, MainActivity.class).putExtra("extra_source", 11));
        next.add(new Intent(context, SplashActivity.class).putExtra("extra_img_path", "/photo.jpg"));
        Intent intent = new Intent(context, CommunityActivity.class)
                .putExtra("extra_source", 11)
                .putParcelableArrayListExtra("extra_next_intents", next);

        // setup() drives create, start and resume, so the next intents have been started before
        // the assertions run.
        CommunityActivity community = Robolectric.buildActivity(CommunityActivity.class, intent).setup().get();

        ShadowActivity shadow = shadowOf(community);
        // getNextStartedActivity hands out the most recent start first.
        Intent second = shadow.getNextStartedActivity();
        Intent first = shadow.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), first.getComponent().getClassName());
        assertEquals(11, first.getIntExtra("extra_source", 0));
        assertEquals("/photo.jpg", second.getStringExtra("extra_img_path"));
        // Exactly two starts are recorded: once both are taken the queue is empty, so nothing else
        // was started, and with no action the activity stays on the home tab.
        assertNull(shadow.getNextStartedActivity());
        assertEquals(CommunityActivity.TAB_HOME, community.getCurrentTabIndex());
    }

    @Test
    public void profileActionSelectsProfileTab() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommunityActivity.class)
                .setAction("com.selbelor.lucidpix.action.3d.profile");

        CommunityActivity community = Robolectric.buildActivity(CommunityActivity.class, intent).setup().get();

        // With only the profile action and no extras, the activity opens on tab index 1 instead of
        // TAB_HOME.
        assertEquals(1, community.getCurrentTabIndex());
    }
}
