package com.selbelor.lucidpix.ui.edit.texteditor;

import com.selbelor.lucidpix.ui.base.BaseView;
import com.selbelor.lucidpix.ui.base.MvpPresenter;

import ja.burhanrashid52.photoeditor.PhotoEditorView;

import java.io.File;
import java.util.List;

/**
 * Contract of the text editor: the presenter renders the added texts onto the colour image and
 * hands the new colour file back with the unchanged depth file.
 */
public interface TextEditorContract {

    /**
     * What the text dialog asks its host to decide whether premium colours are free.
     */
    interface PremiumStatusView {
        boolean isPremiumUser();
    }

    interface View extends BaseView, PremiumStatusView {
        /**
         * Both files, or nulls when the edited image could not be written.
         */
        void onEditedFileComplete(File rgbFile, File depthFile);
    }

    interface Presenter<V extends View> extends MvpPresenter<V> {
        void onAttach(V view);

        void onDetach();

        void saveEditedImage(PhotoEditorView photoEditorView, String depthPath, List<android.view.View> addedViews);
    }
}
