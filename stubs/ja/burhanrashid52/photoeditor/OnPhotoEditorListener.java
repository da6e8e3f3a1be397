// Stand-in for the PhotoEditor library fork (see ViewType): what the editor tells its host.
package ja.burhanrashid52.photoeditor;

import android.graphics.Typeface;
import android.view.View;

public interface OnPhotoEditorListener {
    void onEditTextChangeListener(View rootView, String text, int colorCode, Typeface typeface);

    void onAddViewListener(ViewType viewType, int numberOfAddedViews);

    void onRemoveViewListener(ViewType viewType, int numberOfAddedViews);

    void onStartViewChangeListener(ViewType viewType);

    void onStopViewChangeListener(ViewType viewType);
}
