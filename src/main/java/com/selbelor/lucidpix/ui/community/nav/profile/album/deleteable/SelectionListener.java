package com.selbelor.lucidpix.ui.community.nav.profile.album.deleteable;

/**
 * The host of an album: told when the album's selection changes and when its content changed.
 */
public interface SelectionListener {

    void onSelectionChanged(DeletableAlbumContract.Selectable callback, int selected);

    void onSelectionCleared();

    void onAlbumUpdated();
}
