package com.selbelor.lucidpix.ui.base.imagepicker.extesion.ui;

import android.content.Context;
import android.content.res.Configuration;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.ui.base.imagepicker.extesion.holder.CameraImageAdapter;
import com.selbelor.lucidpix.ui.base.imagepicker.extesion.model.ConfigEx;
import com.nguyenhoanglam.imagepicker.listener.OnFolderClickListener;
import com.nguyenhoanglam.imagepicker.listener.OnImageClickListener;
import com.nguyenhoanglam.imagepicker.model.Config;
import com.nguyenhoanglam.imagepicker.model.Folder;
import com.nguyenhoanglam.imagepicker.ui.imagepicker.FolderPickerAdapter;
import com.nguyenhoanglam.imagepicker.ui.imagepicker.ImageLoader;
import com.nguyenhoanglam.imagepicker.widget.GridSpacingItemDecoration;

import java.util.List;

/**
 * Lays out the embedded picker's grid: the albums, or one album's images in the CameraImageAdapter (camera tile
 * first when the ConfigEx enables it). Columns follow the orientation; the title and the done button follow what
 * is shown and selected.
 */
public final class ImagePickerPresenter {

    final RecyclerView recyclerView;
    final Config config;
    private final Context context;
    CameraImageAdapter cameraImageAdapter;
    private FolderPickerAdapter folderAdapter;
    private GridLayoutManager layoutManager;
    private GridSpacingItemDecoration itemDecoration;
    int imageColumns;
    private int folderColumns;
    String folderTitle;
    boolean showingFolders;

    public ImagePickerPresenter(RecyclerView recyclerView, Config config, int orientation) {
        this.recyclerView = recyclerView;
        this.config = config;
        this.context = recyclerView.getContext();
        setOrientation(orientation);
    }

    /**
     * Three image columns (two album columns) in portrait, five (four) in landscape.
     */
    public void setOrientation(int orientation) {
        boolean portrait = orientation != Configuration.ORIENTATION_LANDSCAPE;
        imageColumns = portrait ? 3 : 5;
        folderColumns = portrait ? 2 : 4;
        if (layoutManager != null) {
            setColumns(showingFolders ? folderColumns : imageColumns);
        }
    }

    public void setupAdapters(OnImageClickListener imageClickListener, OnFolderClickListener folderClickListener) {
        ImageLoader imageLoader = new ImageLoader();
        cameraImageAdapter = new CameraImageAdapter(context, imageLoader, null, imageClickListener);
        folderAdapter = new FolderPickerAdapter(context, imageLoader, folderClickListener);
        layoutManager = new GridLayoutManager(context, imageColumns);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        setColumns(imageColumns);
    }

    public void setColumns(int columns) {
        layoutManager.setSpanCount(columns);
        if (itemDecoration != null) {
            recyclerView.removeItemDecoration(itemDecoration);
        }
        itemDecoration = new GridSpacingItemDecoration(columns,
                context.getResources().getDimensionPixelSize(R.dimen.imagepicker_item_padding), false);
        recyclerView.addItemDecoration(itemDecoration);
    }

    /**
     * Shows the albums; null shows the albums already given (going back from an album's images).
     */
    public void setFolders(List<Folder> folders) {
        if (folders != null) {
            folderAdapter.setData(folders);
        }
        setColumns(folderColumns);
        recyclerView.setAdapter(folderAdapter);
        showingFolders = true;
    }

    /**
     * Takes the camera tile setting from the config and redraws what is shown.
     */
    public void refresh() {
        cameraImageAdapter.cameraEnabled = config instanceof ConfigEx && ((ConfigEx) config).cameraEnabled;
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * In single mode a pick is always allowed; in multiple mode while the selection is under the limit.
     */
    public boolean canSelect() {
        return !config.isMultipleMode() || cameraImageAdapter.selectedImages.size() < config.getMaxSize();
    }

    public String getTitle() {
        return showingFolders ? config.getFolderTitle() : folderTitle;
    }

    /**
     * Whether the done button shows: in multiple mode once something is selected.
     */
    public boolean getSubtitle() {
        return config.isMultipleMode() && !cameraImageAdapter.selectedImages.isEmpty();
    }
}
