package com.selbelor.lucidpix.data.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selbelor.lucidpix.data.exception.NetworkConnectionException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import stubserver.api.LucidApiServer;

/**
 * A frame file served by the API host is downloaded into local storage with progress in percent.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderImplTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private byte[] frame;

    @Before
    public void setUp() throws Exception {
        File served = tmp.newFolder("served");
        frame = new byte[5000];
        new Random(7).nextBytes(frame);
        Files.write(new File(served, "frame.png").toPath(), frame);
        File seed = tmp.newFile("seed.json");
        Files.write(seed.toPath(), ("{\"files_dir\":\"" + served.getAbsolutePath().replace("\\", "/") + "\"}")
                .getBytes(StandardCharsets.UTF_8));
        System.setProperty("lucidpix.api.seed", seed.getAbsolutePath());
        LucidApiServer.start();
    }

    @After
    public void tearDown() {
        LucidApiServer.stop();
        System.clearProperty("lucidpix.api.seed");
    }

    @Test
    public void downloadsWithProgressUpToHundred() throws Exception {
        File target = new File(tmp.getRoot(), "masks/heart/frame.png");
        FileDownloaderImpl downloader = new FileDownloaderImpl(RuntimeEnvironment.getApplication());

        List<Integer> progress = downloader.download(LucidApiServer.getBaseUrl() + "files/frame.png", target)
                .test().awaitDone(10, TimeUnit.SECONDS).assertComplete().values();

        assertArrayEquals(frame, Files.readAllBytes(target.toPath()));
        assertTrue(progress.toString(), progress.size() >= 5);
        assertEquals(100, (int) progress.get(progress.size() - 1));
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.toString(), progress.get(i) >= progress.get(i - 1));
        }
    }

    @Test
    public void replacesAnOldFile() throws Exception {
        File target = tmp.newFile("thumb.png");
        Files.write(target.toPath(), new byte[]{1, 2, 3});
        FileDownloaderImpl downloader = new FileDownloaderImpl(RuntimeEnvironment.getApplication());

        downloader.downloadBoolean(LucidApiServer.getBaseUrl() + "files/frame.png", target)
                .test().awaitDone(10, TimeUnit.SECONDS).assertValue(true);

        assertArrayEquals(frame, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void unreachableHostFailsWithNetworkConnectionException() throws Exception {
        String url = LucidApiServer.getBaseUrl() + "files/frame.png";
        LucidApiServer.stop();
        File target = new File(tmp.getRoot(), "depth.png");
        FileDownloaderImpl downloader = new FileDownloaderImpl(RuntimeEnvironment.getApplication());

        downloader.download(url, target).test().awaitDone(20, TimeUnit.SECONDS)
                .assertError(NetworkConnectionException.class);
        assertFalse(target.exists());
    }
}
