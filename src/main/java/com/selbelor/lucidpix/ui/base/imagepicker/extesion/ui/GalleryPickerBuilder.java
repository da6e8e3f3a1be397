package com.selbelor.lucidpix.ui.base.imagepicker.extesion.ui;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Embeds the picker over the app's gallery of saved 3D photos (each picked as an ImageEx with its
 * colour and depth paths) into a container of the host, through ImagePickerExBuilder.
 */
public final class GalleryPickerBuilder {

    private final ImagePickerExBuilder.ImagePickerExBuilderBase builder;

    private GalleryPickerBuilder(ImagePickerExBuilder.ImagePickerExBuilderBase builder) {
        this.builder = builder;
    }

    public static GalleryPickerBuilder with(AppCompatActivity activity, int containerId, String tag) {
        return new GalleryPickerBuilder(ImagePickerExBuilder.create(activity, containerId, tag).setMode());
    }

    /** A pick ends the picking at once. */
    public GalleryPickerBuilder singleSelection() {
        builder.setAllowMultiple(false);
        return this;
    }

    /** The host's own toolbar stands over the picker, so the picker shows none. */
    public GalleryPickerBuilder embedded() {
        builder.config.toolbarVisible = false;
        return this;
    }

    /**
     * The saved photos come as one list without albums (the loader hands no folders), so folder mode
     * stays off whatever is asked: an album grid would be empty.
     */
    public GalleryPickerBuilder showFolders(boolean show) {
        builder.setFolderMode(false);
        return this;
    }

    public GalleryPickerBuilder showCamera(boolean show) {
        builder.config.setShowCamera(show);
        builder.config.cameraEnabled = show;
        return this;
    }

    /** The gallery's photos always come newest first. */
    public GalleryPickerBuilder sortByDate() {
        return this;
    }

    /** The gallery holds only pictures. */
    public GalleryPickerBuilder onlyImages() {
        return this;
    }

    /** The picker clears its selection after each pick; keeping it is not offered. */
    public GalleryPickerBuilder keepSelection(boolean keep) {
        return this;
    }

    /** With single selection the done button never shows. */
    public GalleryPickerBuilder hideDoneButton() {
        return this;
    }

    public void show() {
        builder.show();
    }
}
