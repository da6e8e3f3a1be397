package com.selbelor.lucidpix.ui.share2gallery.nextsheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.view.ContextThemeWrapper;

import com.selbelor.lucidpix.data.preferences.MmkvStore;
import com.selbelor.lucidpix.model.photo.BasicPhoto;
import com.selbelor.lucidpix.ui.preview.view.option.item.OptionItem;
import com.selbelor.lucidpix.ui.preview.view.option.shortcut.AppOption;
import com.selbelor.util.AppStorage;
import com.selbelor.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NextSheetTest {

    private final List<Integer> selected = new ArrayList<>();
    private Context context;

    private final ANextAdapter.AdapterListener host = new ANextAdapter.AdapterListener() {
        public void onOptionSelected(int type) { selected.add(type); }
        public void onMoreOptionsSelected(List<OptionItem> options) { }
        public void onAppSelected(AppOption<ApplicationInfo> app) { }
        public boolean isSubscribed() { return false; }
        public boolean isVideoSaveUnlocked() { return false; }
        public boolean isVideoSavePremium() { return false; }
        public int getVideoSaveState() { return 0; }
        public boolean isDepthSaveUnlocked() { return false; }
        public int getDepthSaveState() { return 0; }
    };

    @Before
    public void setUp() {
        AppStorage.getInstance().context = RuntimeEnvironment.getApplication();
        context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                com.google.android.material.R.style.Theme_MaterialComponents_Light);
    }

    @Test
    public void wallpaperActionStoresThePhotoUnderTheServiceKeys() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File rgb = new File(dir, "p.jpg");
        File depth = new File(dir, "p_depth.jpg");
        try (FileOutputStream out = new FileOutputStream(rgb)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        try (FileOutputStream out = new FileOutputStream(depth)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        NextSheet sheet = new NextSheet(context, new BasicPhoto(rgb.getPath(), depth.getPath(), 1L), host);

        sheet.onOptionSelected(NextSheet.TYPE_SET_WALLPAPER);

        String image = MmkvStore.getDefaultStore().getString("key_wallpaper_image", "");
        String depthPath = MmkvStore.getDefaultStore().getString("key_wallpaper_depth", "");
        assertTrue(FileUtils.fileExists(image));
        assertTrue(FileUtils.fileExists(depthPath));
        assertEquals(rgb.length(), new File(image).length());
        assertEquals(depth.length(), new File(depthPath).length());
        assertEquals("", MmkvStore.getDefaultStore().getString("key_wallpaper_gltf", ""));
        assertTrue(selected.isEmpty());
        assertEquals("android.service.wallpaper.CHANGE_LIVE_WALLPAPER",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }
}
