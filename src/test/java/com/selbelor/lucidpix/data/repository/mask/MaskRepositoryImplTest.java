/*
 * Builds a MaskRepositoryImpl from seven sources over a local file server. The server holds a file
 * folder with one frame's three PNGs and a Realtime Database listing two remote frames that share
 * them; a Firestore group document and remote-config group tables, set straight into
 * RemoteConfigManager's groupCache, complete the setup. The tests read the grouped catalogue,
 * download the premium remote frame into storageDir and read it back, and compare the lock state
 * of the free and premium frames. tearDown stops the server and clears the lucidpix.api.seed and
 * lucidpix.database.file system properties.
 */
package com.selbelor.lucidpix.data.repository.mask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;

import com.google.firebase.firestore.FirebaseFirestore;
import com.selbelor.lucidpix.data.config.RemoteConfigManager;
import com.selbelor.lucidpix.data.network.FileDownloaderImpl;
import com.selbelor.lucidpix.data.repository.localmask.BuiltInMaskRepository;
import com.selbelor.lucidpix.data.repository.localmask.LocalMaskRepository;
import com.selbelor.lucidpix.data.repository.localmask.ResourceMaskRepository;
import com.selbelor.lucidpix.data.repository.remotemask.RemoteFrameGroupRepository;
import com.selbelor.lucidpix.data.repository.remotemask.RemoteMaskRepository;
import com.selbelor.lucidpix.model.mask.DownloadableMask;
import com.selbelor.lucidpix.model.mask.LocalMask;
import com.selbelor.lucidpix.model.mask.Mask;
import com.selbelor.lucidpix.model.mask.MaskGroup;
import com.selbelor.lucidpix.ui.community.CommunityApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.api.LucidApiServer;

/**
 * The frame catalogue: frames from the built-in, resource, downloaded and remote sources grouped,
 * with the catch-all "others" group; a remote frame downloaded with progress into storage; a premium
 * frame locked while it is not purchased.
 */
@RunWith(RobolectricTestRunner.class)
public class MaskRepositoryImplTest {

    private Context context;
    private File storageDir;
    private File serverFiles;
    private String baseUrl;
    private MaskRepositoryImpl repository;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Downloaded frames land here, one folder per frame name, and LocalMaskRepository reads
        // the same folder.
        storageDir = new File(context.getFilesDir(), "masks");

        // The file server holds one remote frame's three images.
        serverFiles = Files.createTempDirectory("frames").toFile();
        // Frame and depth share a 300x360 size, while the thumbnail is 60x72; the download test
        // later compares the stored frame's length with this file.
        CommunityApi.writePng(new File(serverFiles, "snowman_frame.png"), Color.BLUE, 300, 360);
        CommunityApi.writePng(new File(serverFiles, "snowman_thumb.png"), Color.GREEN, 60, 72);
        CommunityApi.writePng(new File(serverFiles, "snowman_depth.png"), Color.GRAY, 300, 360);
        // serveFiles returns the base URL; the files live under its files/ path, which every
        // remote URL below uses.
        baseUrl = CommunityApi.serveFiles(serverFiles);

        // The Realtime Database lists the remote frames: a free one and a premium one.
        String files = baseUrl + "files/";
        // Both remote frames point at the same three images. snowman is free with framelayer 2;
        // goldframe is premium with framelayer 1 and productid frame_gold. Both carry timestamp
        // 1500000000000, which the download test reads back.
        CommunityApi.useDatabase(serverFiles, "{\"Release\":{"
                + "\"snowman\":{\"thumb\":\"" + files + "snowman_thumb.png\",\"frame\":\"" + files
                + "snowman_frame.png\",\"depth\":\"" + files + "snowman_depth.png\",\"framelayer\":2,"
                + "\"timestamp\":1500000000000,\"premium\":false},"
                + "\"goldframe\":{\"thumb\":\"" + files + "snowman_thumb.png\",\"frame\":\"" + files
                + "snowman_frame.png\",\"depth\":\"" + files + "snowman_depth.png\",\"framelayer\":1,"
                + "\"timestamp\":1500000000000,\"premium\":true,\"productid\":\"frame_gold\"}}}");

        // A remote group with a thumbnail, in the Firestore "frame_group" collection.
        Map<String, Object> group = new HashMap<>();
        group.put("thumb", files + "snowman_thumb.png");
        // The document id winter matches the remote-config group of that name, and the first test
        // expects that group's thumbnail to be this URL.
        FirebaseFirestore.getInstance().collection("frame_group").document("winter").set(group);

        // Which frames each group lists (remote config's mask_group_mask_ids).
        RemoteConfigManager.GroupCache groups = RemoteConfigManager.getInstance().groupCache;
        groups.groupMaskIds = new HashMap<>();
        // snowman appears in both new and winter, so one frame can belong to several groups;
        // waterdrop and boom are among the bundled frames.
        groups.groupMaskIds.put("new", new String[]{"waterdrop", "snowman"});
        groups.groupMaskIds.put("popular", new String[]{"boom"});
        groups.groupMaskIds.put("winter", new String[]{"snowman", "goldframe"});
        // Each table is set together with its stale flag cleared, so the repository uses these
        // values as given.
        groups.groupMaskIdsStale = false;
        groups.groupOrder = new HashMap<>();
        // Order values new 1, winter 2 and popular 3 give the group order the first test expects,
        // with others after them.
        groups.groupOrder.put("new", 1);
        groups.groupOrder.put("winter", 2);
        groups.groupOrder.put("popular", 3);
        groups.groupOrderStale = false;
        // An empty group table makes the repository reload all four from remote config, so the
        // other two hold entries that match no group here.
        groups.hiddenGroupIds = new HashMap<>();
        // retired names no group here, so hiding it leaves all three groups shown.
        groups.hiddenGroupIds.put("retired", 1);
        groups.hiddenGroupIdsStale = false;
        groups.groupNames = new HashMap<>();
        groups.groupNames.put("unused", "Unused");
        // Only winter gets a display name; new and popular keep their ids as names.
        groups.groupNames.put("winter", "Winter");
        groups.groupNamesStale = false;

        // The arguments are the resource, remote and local frame sources, the downloader, the
        // storage folder, the built-in frame source and the remote group source; the local source
        // and the repository share storageDir.
        repository = new MaskRepositoryImpl(new ResourceMaskRepository(), new RemoteMaskRepository(),
                new LocalMaskRepository(storageDir), new FileDownloaderImpl(context), storageDir,
                new BuiltInMaskRepository(), new RemoteFrameGroupRepository());
    }

    @After
    public void tearDown() {
        LucidApiServer.stop();
        System.clearProperty("lucidpix.api.seed");
        System.clearProperty("lucidpix.database.file");
    }

    @Test
    public void groupsFramesOfEverySourceWithOthersLast() throws Exception {
        // await collects the stream's emissions; the first one is the full list of groups.
        List<? extends MaskGroup<?>> groups = CommunityApi.await(repository.getMaskGroups()).get(0);

        List<String> names = new ArrayList<>();
        for (MaskGroup<?> group : groups) {
            names.add(group.getName());
        }
        // Remote config's display name replaces the group's name once its frames are assigned.
        assertEquals(java.util.Arrays.asList("new", "Winter", "popular", "others"), names);

        MaskGroup<?> newGroup = groups.get(0);
        assertTrue(newGroup.isExpanded());
        assertEquals(java.util.Arrays.asList("waterdrop", "snowman"), maskNames(newGroup));
        // snowman has not been downloaded yet, so the group holds it as a DownloadableMask.
        assertTrue(newGroup.getMasks().get(1) instanceof DownloadableMask);
        assertEquals(java.util.Arrays.asList("snowman", "goldframe"), maskNames(groups.get(1)));
        assertEquals(Uri.parse(baseUrl + "files/snowman_thumb.png"), groups.get(1).getThumbnail());
        assertEquals(Collections.singletonList("boom"), maskNames(groups.get(2)));

        // "others" holds every frame: the ten bundled ones and the two remote ones.
        List<String> others = maskNames(groups.get(3));
        // 12 is the ten bundled frames plus snowman and goldframe; wanted is one of the bundled
        // ones.
        assertEquals(12, others.size());
        assertTrue(others.contains("wanted"));
        assertTrue(others.contains("goldframe"));
    }

    @Test
    public void downloadsARemoteFrameWithProgressIntoStorage() throws Exception {
        DownloadableMask remote = null;
        for (Mask<?> mask : CommunityApi.await(repository.loadMasks()).get(0)) {
            if (mask.getName().equals("goldframe")) {
                remote = (DownloadableMask) mask;
            }
        }
        assertNotNull(remote);
        // The frame starts out not in storage, so the download below has to fetch it.
        assertTrue(remote.needsDownload());

        List<Integer> progress = CommunityApi.await(repository.downloadMask(remote));

        assertFalse(progress.isEmpty());
        // Progress never goes back, starts at 1 or more and ends at exactly 100, so a zero first
        // tick or a missing final 100 fails.
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.get(i) >= progress.get(i - 1));
        }
        assertTrue(progress.get(0) >= 1);
        assertEquals(100, (int) progress.get(progress.size() - 1));
        // The frame's files are stored under its name as frame.png, thumb.png and depth.png,
        // whatever the server called them.
        File dir = new File(storageDir, "goldframe");
        // Equal length shows the whole served frame was written; only length is compared, not
        // content.
        assertEquals(new File(serverFiles, "snowman_frame.png").length(), new File(dir, "frame.png").length());
        assertTrue(new File(dir, "thumb.png").isFile());
        assertTrue(new File(dir, "depth.png").isFile());

        // Read back from storage, the frame keeps its product and premium flag from the metadata.
        Mask<?> stored = CommunityApi.await(repository.getMask("goldframe")).get(0);
        assertTrue(stored instanceof LocalMask);
        assertEquals(new File(dir, "frame.png").getAbsolutePath(), stored.getSource());
        assertEquals("frame_gold", stored.getSku());
        assertTrue(stored.isPremium());
        assertEquals(1500000000000L, stored.getTimestamp());
        // The stored frame reports the same status value, 3, that the premium test expects of
        // goldframe before any download.
        assertEquals(3, stored.getStatus());
    }

    @Test
    public void premiumFrameStaysLockedWhileUnpaid() throws Exception {
        Mask<?> gold = null;
        Mask<?> snowman = null;
        for (Mask<?> mask : CommunityApi.await(repository.loadMasks()).get(0)) {
            if (mask.getName().equals("goldframe")) {
                gold = mask;
            } else if (mask.getName().equals("snowman")) {
                snowman = mask;
            }
        }
        assertNotNull(gold);
        assertEquals(3, gold.getStatus());
        // goldframe is premium and unpaid, so it is locked, while the free snowman is unlocked;
        // both are checked at the current time.
        assertFalse(gold.isUnlocked(new Date()));
        assertTrue(snowman.isUnlocked(new Date()));
    }

    /**
     * Names are listed in the group's order, so the asserts check order as well as membership.
     */
    private static List<String> maskNames(MaskGroup<?> group) {
        List<String> names = new ArrayList<>();
        for (Mask mask : group.getMasks()) {
            names.add(mask.getName());
        }
        return names;
    }
}
