package com.selbelor.lucidpix.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.ui.main.threedframe.group.ThreeDFrameGroupFragment;
import com.selbelor.lucidpix.ui.main.view.FrameGroupPicker;
import com.selbelor.lucidpix.ui.splash.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The launcher signs in and opens the main screen, which shows the frame catalogue under its
 * toolbar.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void mainScreenFromSplashShowsFrameCatalogue() throws Exception {
        FirebaseAuth.getInstance().signOut();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)
                        .putExtra(MainActivity.EXTRA_SOURCE, 12)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertNotNull(main.getSupportActionBar());
        ThreeDFrameGroupFragment frames = (ThreeDFrameGroupFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.frame_container);
        assertNotNull(frames);
        FrameGroupPicker picker = main.findViewById(R.id.frame_group_picker);
        for (int i = 0; i < 200 && !picker.groupAdapter.hasItems(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(picker.groupAdapter.hasItems());
        assertTrue(!main.isFinishing());
    }
}
