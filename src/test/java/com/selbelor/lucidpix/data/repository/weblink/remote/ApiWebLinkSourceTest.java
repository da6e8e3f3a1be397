/*
 * Checks ApiWebLinkSource against a stub server that CommunityApi.useApi makes the app's API.
 * setUp starts a server and signs in; tearDown stops whichever server is running. One test swaps
 * servers between two calls on the same source instance, showing the URL is looked up per request
 * and not fixed at construction. The other signs out and expects the token lookup to fail.
 */
package com.selbelor.lucidpix.data.repository.weblink.remote;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.google.firebase.auth.FirebaseAuth;
import com.selbelor.lucidpix.data.repository.auth.AuthRepository;
import com.selbelor.lucidpix.ui.community.CommunityApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import stubserver.api.LucidApiServer;

/**
 * A web link is asked from the API the app's base URL setting names, with the signed-in user's
 * token.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiWebLinkSourceTest {

    @Before
    public void setUp() throws Exception {
        CommunityApi.useApi(LucidApiServer.start());
        CommunityApi.signIn();
    }

    @After
    public void tearDown() {
        LucidApiServer.stop();
    }

    @Test
    public void followsAChangedBaseUrl() throws Exception {
        ApiWebLinkSource source = new ApiWebLinkSource(new AuthRepository());
        String first = source.getWebLink("/p/front.jpg", "/p/back.png").blockingFirst();
        // Stopping the first server means a request still sent to it would fail rather than pass.
        LucidApiServer.stop();

        // start returns the new server's base URL, which then becomes the app's API.
        String second = LucidApiServer.start();
        CommunityApi.useApi(second);
        String link = source.getWebLink("/p/front.jpg", "/p/back.png").blockingFirst();

        assertTrue(link, link.startsWith(second));
        // Links from the two servers must differ, so the second did not repeat the first answer.
        assertNotEquals(first, link);
    }

    @Test
    public void signedOutGetsTokenError() {
        FirebaseAuth.getInstance().signOut();
        // Idling the main looper lets the sign-out take effect before the source is created.
        ShadowLooper.idleMainLooper();
        ApiWebLinkSource source = new ApiWebLinkSource(new AuthRepository());

        // awaitDone caps the wait at 10 seconds; the error type must be IllegalAccessException.
        source.getWebLink("/p/front.jpg", "/p/back.png").test()
                .awaitDone(10, TimeUnit.SECONDS)
                .assertError(IllegalAccessException.class);
    }
}
