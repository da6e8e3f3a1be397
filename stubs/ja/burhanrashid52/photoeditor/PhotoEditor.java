// Stand-in for the PhotoEditor library fork (see ViewType): the editor over a PhotoEditorView. The app adds and edits
// its text views itself through these fields (as the library's own code did), so the editor keeps them in the open;
// it removes a view on request (viewUndo). No default typeface is set here, so both stay null.
package ja.burhanrashid52.photoeditor;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class PhotoEditor {
    public final LayoutInflater mLayoutInflater;
    public final PhotoEditorView parentView;
    public final ImageView imageView;
    public final View deleteView;
    public final BrushDrawingView brushDrawingView;
    public final List<View> addedViews = new ArrayList<>();
    public final List<View> redoViews = new ArrayList<>();
    public OnPhotoEditorListener mOnPhotoEditorListener;
    public final boolean isTextPinchZoomable;
    public Typeface mDefaultTextTypeface;
    public Typeface mDefaultEmojiTypeface;

    public PhotoEditor(Builder builder) {
        this.mLayoutInflater = LayoutInflater.from(builder.context);
        this.parentView = builder.parentView;
        this.imageView = builder.imageView;
        this.deleteView = builder.deleteView;
        this.brushDrawingView = builder.brushDrawingView;
        this.isTextPinchZoomable = builder.isTextPinchZoomable;
    }

    /** Takes an added view off the surface, keeps it for redo and tells the listener. */
    public void viewUndo(View removedView, ViewType viewType) {
        if (addedViews.remove(removedView)) {
            parentView.removeView(removedView);
            redoViews.add(removedView);
            if (mOnPhotoEditorListener != null) {
                mOnPhotoEditorListener.onRemoveViewListener(viewType, addedViews.size());
            }
        }
    }

    public static class Builder {
        public final Context context;
        public final PhotoEditorView parentView;
        public final ImageView imageView;
        public View deleteView;
        public final BrushDrawingView brushDrawingView;
        public boolean isTextPinchZoomable = true;

        public Builder(Context context, PhotoEditorView photoEditorView) {
            this.context = context;
            this.parentView = photoEditorView;
            this.imageView = photoEditorView.getSource();
            this.brushDrawingView = photoEditorView.getBrushDrawingView();
        }
    }
}
