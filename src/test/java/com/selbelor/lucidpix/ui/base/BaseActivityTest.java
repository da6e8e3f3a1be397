package com.selbelor.lucidpix.ui.base;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.firebase.auth.FirebaseAuth;
import com.selbelor.lucidpix.ui.community.CommunityActivity;
import com.selbelor.lucidpix.ui.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    @Before
    public void setUp() {
        FirebaseAuth.getInstance().signOut();
    }

    @Test
    public void mainClosesWithoutSignedInUser() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.isFinishing());
    }

    @Test
    public void communityClosesWithoutSignedInUser() {
        CommunityActivity community = Robolectric.buildActivity(CommunityActivity.class).setup().get();
        assertTrue(community.isFinishing());
    }

    @Test
    public void mainStaysForSignedInUser() {
        FirebaseAuth.getInstance().signInAnonymously();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(main.isFinishing());
    }
}
