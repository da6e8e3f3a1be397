package com.selbelor.lucidpix.ui.community.nav.profile.album.deleteable;

/**
 * An album whose photos can be selected and deleted.
 */
public interface DeletableAlbumContract {

    interface Selectable {

        /**
         * Leaves selection mode, keeping every photo.
         */
        void exitSelection();

        /**
         * Deletes the selected photos and leaves selection mode.
         */
        void deleteSelection();
    }
}
