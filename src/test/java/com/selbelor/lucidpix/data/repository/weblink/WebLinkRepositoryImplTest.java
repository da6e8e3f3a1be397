/*
 * Checks the combined web link repository against a stub API server that CommunityApi is pointed
 * at and signed in to, using two temp files as the image pair. The test stops the server between
 * two requests for the same pair, so the second answer can only come from local storage. tearDown
 * stops the server again and deletes the temp files.
 */
package com.selbelor.lucidpix.data.repository.weblink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selbelor.lucidpix.ui.community.CommunityApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.TimeUnit;

import io.reactivex.schedulers.Schedulers;
import stubserver.api.LucidApiServer;

/**
 * A web link is fetched from the API once and then served from the Room cache.
 */
@RunWith(RobolectricTestRunner.class)
public class WebLinkRepositoryImplTest {

    private File front;
    private File back;

    @Before
    public void setUp() throws Exception {
        CommunityApi.useApi(LucidApiServer.start());
        CommunityApi.signIn();
        front = File.createTempFile("front", ".jpg");
        back = File.createTempFile("back", ".png");
    }

    @After
    public void tearDown() {
        LucidApiServer.stop();
        front.delete();
        back.delete();
    }

    @Test
    public void linkIsFetchedOnceThenServedFromTheCache() throws Exception {
        WebLinkRepository repository = new WebLinkRepositoryImpl();
        String server = LucidApiServer.getBaseUrl();

        String link = repository.getWebLink(front.getPath(), back.getPath())
                .subscribeOn(Schedulers.io()).blockingFirst();
        // From here on any request that needs the API fails.
        LucidApiServer.stop();
        String cached = repository.getWebLink(front.getPath(), back.getPath())
                .subscribeOn(Schedulers.io()).blockingFirst();

        // The prefix of the stub's base URL plus "viewer/" shows the first link came from the
        // server.
        assertTrue(link, link.startsWith(server + "viewer/"));
        assertEquals(link, cached);
        // Another pair isn't in the cache and the API is gone, so it fails.
        File other = File.createTempFile("other", ".png");
        try {
            // awaitDone caps the wait at 20 seconds so a request to the stopped server cannot hang
            // the test.
            repository.getWebLink(front.getPath(), other.getPath()).subscribeOn(Schedulers.io()).test()
                    .awaitDone(20, TimeUnit.SECONDS)
                    .assertNoValues()
                    .assertError(Throwable.class);
        } finally {
            // The extra file is deleted here because tearDown only knows front and back.
            other.delete();
        }
    }
}
