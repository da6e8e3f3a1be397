/*
 * The constructor builds one ShareOptionsStore over the image share API and registers this sheet
 * as its listener. It then builds two ShareGridAdapters over that store, one for each list id.
 * onViewReady attaches the adapters to two horizontal RecyclerViews. setOptions hands the list to
 * the store, and both store callbacks redraw both adapters in full. Cell callbacks arrive here;
 * the state queries and all choices except a wallpaper that may be used are forwarded to the host.
 * setAsWallpaper copies files, writes the paths to MmkvStore and launches the system picker.
 */
package com.selbelor.lucidpix.ui.share2gallery.nextsheet;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selbelor.lucidpix.LucidPixApplication;
import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.data.preferences.MmkvStore;
import com.selbelor.lucidpix.data.repository.RepositoryFactory;
import com.selbelor.lucidpix.model.photo.GltfPhoto;
import com.selbelor.lucidpix.model.photo.IPhoto;
import com.selbelor.lucidpix.ui.base.BaseBottomSheetDialog;
import com.selbelor.lucidpix.ui.preview.view.option.item.OptionItem;
import com.selbelor.lucidpix.ui.preview.view.option.premium.ShareOptionPremium;
import com.selbelor.lucidpix.ui.preview.view.option.shortcut.AppOption;
import com.selbelor.lucidpix.utils.ActivityLauncher;
import com.selbelor.lucidpix.utils.rx.SchedulerProvider;
import com.selbelor.util.AppStorage;
import com.selbelor.util.FileUtils;

import java.io.File;
import java.util.List;

import logging.core.Logger;

/**
 * The share sheet shown after "next" in the preview: a row of share-to targets and a grid of the
 * other options, both served by one ShareOptionsStore. Choices go to the host; the wallpaper
 * action (type 9), when free or unlocked, is carried out here, handing the photo to the live
 * wallpaper service (otherwise the host's premium check answers it).
 */
public class NextSheet extends BaseBottomSheetDialog implements NextSheetContract.SheetListener, ANextAdapter.AdapterListener {

    /** The option type of the wallpaper action. */
    public static final int TYPE_SET_WALLPAPER = 9;
    /**
     * Joined with this app's package name to build the ComponentName handed to the live wallpaper
     * picker.
     */
    private static final String WALLPAPER_SERVICE = "com.selbelor.lucidpix.wallpaper.LucidPixWallpaperService";

    private final ShareOptionsStore<NextSheetContract.SheetListener> store;
    private final ShareGridAdapter shareToAdapter;
    private final ShareGridAdapter moreAdapter;
    private final ANextAdapter.AdapterListener host;
    private final IPhoto photo;

    /**
     * The adapters receive this sheet, not the host, as their listener, so every cell choice
     * passes through onOptionSelected first. The adapters exist before the view does and are
     * attached later in onViewReady.
     */
    public NextSheet(IPhoto photo, ANextAdapter.AdapterListener host) {
        this.photo = photo;
        this.host = host;
        store = new ShareOptionsStore<>(disposables, SchedulerProvider.getInstance(),
                RepositoryFactory.getInstance(LucidPixApplication.getAppContext()).getImageShareApi());
        store.setListener(this);
        shareToAdapter = new ShareGridAdapter(disposables, this, store, R.id.split_vg_share_to);
        moreAdapter = new ShareGridAdapter(disposables, this, store, R.id.vg_share_more);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sheet_next_preview, container, false);
    }

    @Override
    protected void onViewReady() {
        Context context = getContext();
        View root = getView();
        // getView() is expected to be non-null here, since the view was inflated in onCreateView.
        RecyclerView shareTo = root.findViewById(R.id.split_vg_share_to);
        shareTo.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        shareTo.setAdapter(shareToAdapter);
        RecyclerView more = root.findViewById(R.id.vg_share_more);
        more.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        more.setAdapter(moreAdapter);
    }

    /**
     * The options to list; the options inside groups go to the lower grid.
     */
    public void setOptions(List<OptionItem> options) {
        store.setItems(options);
    }

    @Override
    public void onSheetChanged() {
        // Both grids are redrawn because either one may show items from the changed list.
        shareToAdapter.notifyDataSetChanged();
        moreAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemsLoaded() {
        onSheetChanged();
    }

    @Override
    public void onOptionSelected(int type) {
        // Handled here only when the user is subscribed or the type is not a premium feature.
        // Otherwise the type falls through to the host like any other option.
        if (type == TYPE_SET_WALLPAPER && (isSubscribed() || !ShareOptionPremium.isPremiumFeature(type))) {
            // On a failed copy the sheet stays open. The return on the next line applies in both
            // cases, so the host never receives this type once the check has passed.
            if (setAsWallpaper(getContext(), photo)) {
                dismiss();
            }
            return;
        }
        host.onOptionSelected(type);
    }

    /**
     * Copies the photo into the wallpaper folder and stores its paths under the keys the wallpaper
     * service reads (a glTF photo under key_wallpaper_gltf, otherwise the image and depth pair), then
     * opens the live wallpaper picker on the app's wallpaper service.
     */
    public static boolean setAsWallpaper(Context context, IPhoto photo) {
        // Without a photo there is nothing to copy, and the stored keys stay as they were.
        if (photo == null) {
            return false;
        }
        // This is a base path. A glTF photo is copied to that path plus ".gltf": a base P becomes
        // P.gltf. An image photo uses the base itself plus its sibling depth file.
        File wallpaper = AppStorage.getInstance().newWallpaperFile();
        if (photo instanceof GltfPhoto) {
            File gltf = new File(wallpaper.getPath() + ".gltf");
            // On a failed copy the method returns before any key is written, so the previously
            // stored wallpaper paths stay unchanged.
            if (!FileUtils.copyFile(new File(((GltfPhoto) photo).gltfPath), gltf)) {
                Logger.error(new Exception("setAsWallpaper: gltf copy failed"));
                return false;
            }
            MmkvStore.getDefaultStore().encode("key_wallpaper_gltf", gltf.getPath());
            // The image and depth keys are emptied, so only the glTF source stays stored.
            MmkvStore.getDefaultStore().encode("key_wallpaper_image", "");
            MmkvStore.getDefaultStore().encode("key_wallpaper_depth", "");
        } else {
            File depth = FileUtils.getSiblingDepthFile(wallpaper);
            // The || short-circuits: the depth copy is not tried when the RGB copy fails. Either
            // failure returns before the keys change.
            if (!FileUtils.copyFile(new File(photo.getRgbPath()), wallpaper)
                    || !FileUtils.copyFile(new File(photo.getDepthPath()), depth)) {
                Logger.error(new Exception("setAsWallpaper: image copy failed"));
                return false;
            }
            // The glTF key is emptied, so only the image and depth pair stays stored.
            MmkvStore.getDefaultStore().encode("key_wallpaper_gltf", "");
            MmkvStore.getDefaultStore().encode("key_wallpaper_image", wallpaper.getPath());
            MmkvStore.getDefaultStore().encode("key_wallpaper_depth", depth.getPath());
        }
        Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
        intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                new ComponentName(context.getPackageName(), WALLPAPER_SERVICE));
        // NEW_TASK allows the picker to start from a context that is not an activity, since this
        // static method takes any Context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityLauncher.launch(intent);
        // true means the picker was asked to open; it does not mean the user chose the wallpaper.
        // The caller dismisses the sheet on true.
        return true;
    }

    @Override
    public void onMoreOptionsSelected(List<OptionItem> options) {
        // Opening a group is left to the host, as are app choices and every state query below.
        host.onMoreOptionsSelected(options);
    }

    @Override
    public void onAppSelected(AppOption<ApplicationInfo> app) {
        host.onAppSelected(app);
    }

    @Override
    public boolean isSubscribed() {
        return host.isSubscribed();
    }

    @Override
    public boolean isVideoSaveUnlocked() {
        return host.isVideoSaveUnlocked();
    }

    @Override
    public boolean isVideoSavePremium() {
        return host.isVideoSavePremium();
    }

    @Override
    public int getVideoSaveState() {
        return host.getVideoSaveState();
    }

    @Override
    public boolean isDepthSaveUnlocked() {
        return host.isDepthSaveUnlocked();
    }

    @Override
    public int getDepthSaveState() {
        return host.getDepthSaveState();
    }
}
