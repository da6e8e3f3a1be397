// Stand-in for the PhotoEditor library fork (see ViewType): the layer free-hand strokes are drawn on. The app only
// turns brush mode off and clears the layer, so no stroke is ever drawn here; the view keeps its strokes (none) and
// the canvas they are drawn to.
package ja.burhanrashid52.photoeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.Stack;

public class BrushDrawingView extends View {

    public static final class LinePath {
        final Path path;
        final Paint paint;

        LinePath(Path path, Paint paint) {
            this.path = path;
            this.paint = paint;
        }
    }

    public final Stack<LinePath> mDrawnPaths = new Stack<>();
    public final Stack<LinePath> mRedoPaths = new Stack<>();
    public Canvas mDrawCanvas;
    private Bitmap canvasBitmap;

    public BrushDrawingView(Context context) {
        this(context, null);
    }

    public BrushDrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(View.GONE);
    }

    public void setBrushDrawingMode(boolean brushDrawMode) {
        if (brushDrawMode) {
            setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            canvasBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            mDrawCanvas = new Canvas(canvasBitmap);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (LinePath linePath : mDrawnPaths) {
            canvas.drawPath(linePath.path, linePath.paint);
        }
    }
}
