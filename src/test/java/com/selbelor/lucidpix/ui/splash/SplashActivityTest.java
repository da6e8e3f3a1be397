package com.selbelor.lucidpix.ui.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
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
        FirebaseAuth.getInstance().signOut();
    }

    private static Intent startSplash(Intent intent) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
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
    public void notificationTapForwardsActionAndExtrasToMain() {
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)
                .setAction("com.selbelor.lucidpix.action.3d.profile")
                .putExtra(MainActivity.EXTRA_SOURCE, 12)
                .putExtra(MainActivity.EXTRA_FRAME_NAME, "frame_heart");

        Intent next = startSplash(tap);

        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("com.selbelor.lucidpix.action.3d.profile", next.getAction());
        assertEquals(12, next.getIntExtra(MainActivity.EXTRA_SOURCE, 0));
        assertEquals("frame_heart", next.getStringExtra(MainActivity.EXTRA_FRAME_NAME));
    }

    @Test
    public void signedInUserIsKept() {
        FirebaseAuth.getInstance().signInAnonymously();
        FirebaseUser before = FirebaseAuth.getInstance().getCurrentUser();
        Intent launcher = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class);

        Intent next = startSplash(launcher);

        assertEquals(before.getUid(), FirebaseAuth.getInstance().getCurrentUser().getUid());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
