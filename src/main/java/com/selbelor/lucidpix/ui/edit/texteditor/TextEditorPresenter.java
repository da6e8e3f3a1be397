package com.selbelor.lucidpix.ui.edit.texteditor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.selbelor.lucidpix.ui.base.BasePresenter;
import com.selbelor.lucidpix.utils.BitmapUtils;
import com.selbelor.lucidpix.utils.rx.SchedulerProvider;
import com.selbelor.util.FileUtils;

import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;

import ja.burhanrashid52.photoeditor.PhotoEditorView;

import java.io.File;
import java.io.IOException;
import java.util.List;

import logging.core.Logger;

/**
 * Renders the texts added in the editor onto the colour image shown under them and writes the
 * result as a new colour file in the depth file's folder. The depth file is left as it is and
 * handed back with the new colour file.
 */
public class TextEditorPresenter<V extends TextEditorContract.View> extends BasePresenter<V>
        implements TextEditorContract.Presenter<V> {

    public TextEditorPresenter(CompositeDisposable disposables, SchedulerProvider helper) {
        super(disposables, helper);
    }

    @Override
    public void onAttach(V view) {
        attachView(view);
    }

    @Override
    public void onDetach() {
        detachView();
    }

    @Override
    public void saveEditedImage(PhotoEditorView photoEditorView, String depthPath, List<View> addedViews) {
        // Views are drawn here, on the main thread; only the file is written on the io thread.
        final Bitmap edited = renderTexts(photoEditorView, addedViews);
        final File depthFile = new File(depthPath);
        final File rgbFile = new File(depthFile.getParentFile(), editedRgbName(depthFile));
        disposables.add(Single.fromCallable(() -> {
                    BitmapUtils.saveBitmap(edited, rgbFile);
                    if (!rgbFile.isFile() || rgbFile.length() == 0) {
                        throw new IOException("edited image not written: " + rgbFile);
                    }
                    return rgbFile;
                })
                .subscribeOn(helper.io())
                .observeOn(helper.ui())
                .subscribe(file -> {
                    if (isViewAttached2()) {
                        view.onEditedFileComplete(file, depthFile);
                    }
                }, throwable -> {
                    Logger.error(throwable);
                    if (isViewAttached2()) {
                        view.onEditedFileComplete(null, null);
                    }
                }));
    }

    /**
     * The picture at the size it is shown in, with each added view drawn over it where it stands
     * (moved, scaled and rotated as the user left it).
     */
    static Bitmap renderTexts(PhotoEditorView photoEditorView, List<View> addedViews) {
        ImageView source = photoEditorView.getSource();
        Drawable drawable = source.getDrawable();
        // Maps picture pixels to the editor's coordinates, where the added views are laid out.
        Matrix pictureToEditor = new Matrix();
        Bitmap result;
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            result = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            pictureToEditor.set(source.getImageMatrix());
        } else {
            result = Bitmap.createBitmap(Math.max(1, source.getWidth()), Math.max(1, source.getHeight()), Bitmap.Config.ARGB_8888);
        }
        pictureToEditor.postTranslate(source.getLeft(), source.getTop());
        Canvas canvas = new Canvas(result);
        Rect bounds = new Rect(0, 0, result.getWidth(), result.getHeight());
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            canvas.drawBitmap(((BitmapDrawable) drawable).getBitmap(), null, bounds, new Paint(Paint.FILTER_BITMAP_FLAG));
        } else if (drawable != null) {
            Rect oldBounds = new Rect(drawable.getBounds());
            drawable.setBounds(bounds);
            drawable.draw(canvas);
            drawable.setBounds(oldBounds);
        }
        Matrix editorToPicture = new Matrix();
        pictureToEditor.invert(editorToPicture);
        canvas.concat(editorToPicture);
        for (View added : addedViews) {
            if (added.getVisibility() != View.VISIBLE) {
                continue;
            }
            int save = canvas.save();
            canvas.translate(added.getLeft(), added.getTop());
            canvas.concat(added.getMatrix());
            added.draw(canvas);
            canvas.restoreToCount(save);
        }
        return result;
    }

    /**
     * "a_depth.jpg" gives "a_text_<time>.jpg": a new name, so the original colour file stays.
     */
    static String editedRgbName(File depthFile) {
        String baseName = FileUtils.getBaseName(depthFile.getName());
        if (baseName.endsWith("_depth")) {
            baseName = baseName.substring(0, baseName.length() - "_depth".length());
        }
        return baseName + "_text_" + System.currentTimeMillis() + ".jpg";
    }
}
