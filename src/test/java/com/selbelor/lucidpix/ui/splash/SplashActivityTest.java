/*
 * Checks where the splash screen sends the user and what it does to Firebase sign-in. Each test
 * starts signed out and runs SplashActivity through startSplash. startSplash idles the main
 * looper, requires the splash to be finishing and returns the activity it started. A launcher
 * start signs in anonymously and opens MainActivity. A notification tap while the app is in the
 * background goes through the splash to the community profile tab. An existing user is kept with
 * the same uid.
 */
package com.selbelor.lucidpix.ui.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.selbelor.lucidpix.LucidPixApplication;
import com.selbelor.lucidpix.receiver.NotificationBroadcastReceiver;
import com.selbelor.lucidpix.ui.community.CommunityActivity;
import com.selbelor.lucidpix.ui.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() {
        // Signing out first gives every test the same starting state: no current user.
        FirebaseAuth.getInstance().signOut();
    }

    private static Intent startSplash(Intent intent) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        // Idles the main looper so the splash's posted work, including any sign-in, finishes
        // before the checks run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
        // The route in each test is checked on the next activity started from the splash.
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void launcherSignsInAnonymouslyAndOpensMain() {
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);

        Intent next = startSplash(launcher);

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        assertNotNull(user);
        assertTrue(user.isAnonymous());
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void backgroundFollowTapOpensTheCommunityProfileTab() {
        // The receiver is exercised with the app in the background, and the test then expects the
        // tap to target the splash.
        assertFalse(LucidPixApplication.isAppForeground());
        new NotificationBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(),
                new Intent("action_receive_notimessage_ch_user_followed").putExtra("m_type", "ch_user_followed"));
        // The receiver's start is recorded on the application's shadow, not on an activity's.
        Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());

        // The tap intent is given to the splash unchanged, carrying whatever the receiver put on
        // it.
        Intent next = startSplash(tap);

        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(CommunityActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(CommunityActivity.ACTION_PROFILE, next.getAction());
        CommunityActivity community = Robolectric.buildActivity(CommunityActivity.class, next).setup().get();
        // Opening the routed intent must select the profile tab.
        assertEquals(CommunityActivity.TAB_PROFILE, community.getCurrentTabIndex());
    }

    @Test
    public void signedInUserIsKept() {
        FirebaseAuth.getInstance().signInAnonymously();
        FirebaseUser before = FirebaseAuth.getInstance().getCurrentUser();
        Intent launcher = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class);

        Intent next = startSplash(launcher);

        // The same uid shows that the splash kept the existing user instead of signing in again.
        assertEquals(before.getUid(), FirebaseAuth.getInstance().getCurrentUser().getUid());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
