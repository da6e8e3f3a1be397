/*
 * Each test serves a fresh folder holding one 5000-byte frame.png and downloads from
 * LucidApiServer's base URL under files/ with a FileDownloaderImpl built on the Robolectric
 * application. Each wait is bounded with awaitDone, so a stalled request fails instead of hanging.
 * tearDown stops the server so the next test serves its own folder.
 */
package com.selbelor.lucidpix.data.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import com.selbelor.lucidpix.data.exception.NetworkConnectionException;
import com.selbelor.lucidpix.ui.community.CommunityApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import stubserver.api.LucidApiServer;

/**
 * A file served by the API host is downloaded into local storage, replacing an old copy; a file
 * the host doesn't have and an unreachable host end in a NetworkConnectionException.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderImplTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private byte[] frame;

    @Before
    public void setUp() throws Exception {
        File served = tmp.newFolder("served");
        // Seed 7 makes the bytes the same on every run, and random content makes a partial or
        // misordered copy fail the array comparison.
        frame = new byte[5000];
        new Random(7).nextBytes(frame);
        Files.write(new File(served, "frame.png").toPath(), frame);
        CommunityApi.serveFiles(served);
    }

    @After
    public void tearDown() {
        CommunityApi.stop();
    }

    @Test
    public void replacesAnOldFile() throws Exception {
        File target = tmp.newFile("thumb.png");
        // Three old bytes, so any leftover of the previous file shows up as a mismatch against the
        // 5000 served ones, for example a length of 5003.
        Files.write(target.toPath(), new byte[]{1, 2, 3});
        FileDownloaderImpl downloader = new FileDownloaderImpl(RuntimeEnvironment.getApplication());

        downloader.downloadBoolean(LucidApiServer.getBaseUrl() + "files/frame.png", target)
                .test().awaitDone(10, TimeUnit.SECONDS).assertValue(true);

        assertArrayEquals(frame, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void missingFileFailsAndLeavesNoFile() throws Exception {
        File target = new File(tmp.getRoot(), "missing.png");
        FileDownloaderImpl downloader = new FileDownloaderImpl(RuntimeEnvironment.getApplication());

        downloader.download(LucidApiServer.getBaseUrl() + "files/missing.png", target).test()
                .awaitDone(10, TimeUnit.SECONDS).assertError(NetworkConnectionException.class);
        assertFalse(target.exists());
    }

    @Test
    public void unreachableHostFailsWithNetworkConnectionException() throws Exception {
        String url = LucidApiServer.getBaseUrl() + "files/frame.png";
        // The URL is taken before the server stops, so it names a port that no longer answers; the
        // longer 20-second bound leaves room for the connection attempt to fail.
        LucidApiServer.stop();
        File target = new File(tmp.getRoot(), "depth.png");
        FileDownloaderImpl downloader = new FileDownloaderImpl(RuntimeEnvironment.getApplication());

        downloader.download(url, target).test().awaitDone(20, TimeUnit.SECONDS)
                .assertError(NetworkConnectionException.class);
        assertFalse(target.exists());
    }
}
