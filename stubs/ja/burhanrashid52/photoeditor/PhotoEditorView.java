// Stand-in for the PhotoEditor library fork (see ViewType): the editing surface, the source picture with the brush
// layer over it; added text views become its children. The library's GL filter layer is left out (no caller uses it).
package ja.burhanrashid52.photoeditor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class PhotoEditorView extends RelativeLayout {
    private ImageView sourceImage;
    private BrushDrawingView brushDrawingView;

    public PhotoEditorView(Context context) {
        super(context);
        init();
    }

    public PhotoEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PhotoEditorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        sourceImage = new ImageView(getContext());
        sourceImage.setId(generateViewId());
        sourceImage.setAdjustViewBounds(true);
        LayoutParams imageParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        imageParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        addView(sourceImage, imageParams);

        // The brush layer covers exactly the source picture.
        brushDrawingView = new BrushDrawingView(getContext());
        LayoutParams brushParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        brushParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        brushParams.addRule(RelativeLayout.ALIGN_TOP, sourceImage.getId());
        brushParams.addRule(RelativeLayout.ALIGN_BOTTOM, sourceImage.getId());
        addView(brushDrawingView, brushParams);
    }

    public ImageView getSource() {
        return sourceImage;
    }

    BrushDrawingView getBrushDrawingView() {
        return brushDrawingView;
    }
}
