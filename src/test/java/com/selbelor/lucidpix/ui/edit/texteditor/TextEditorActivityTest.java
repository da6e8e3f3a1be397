/*
 * Robolectric tests that drive the text editor end to end. setUp writes a flat-coloured 600x800
 * picture and a vertical-ramp depth image. open() launches the editor through its static start
 * method and waits for the text dialog, and addText and drag then act as a user would. inPicture
 * maps the on-screen text view back into picture pixels, so changedPixels can count what the saved
 * image drew there. Because setUp runs the io scheduler on the calling thread, saving ends before
 * the result is read; tearDown puts the scheduler back.
 */
package com.selbelor.lucidpix.ui.edit.texteditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.model.photo.IPhoto;
import com.selbelor.lucidpix.ui.preview.PreviewScreen;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * Native graphics makes bitmaps really render, so pixel checks are meaningful, and the fixed
 * screen size and density keep layout and the view-to-picture mapping repeatable between runs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class TextEditorActivityTest {

    /**
     * Fills the whole test picture, so changedPixels can treat any pixel far from this colour as
     * drawn by the text.
     */
    private static final int PHOTO_COLOR = Color.rgb(30, 60, 110);

    private File rgbFile;
    private File depthFile;

    @Before
    public void setUp() throws Exception {
        // The edited image is written on the io scheduler; here it runs on the calling thread.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pair");
        // mkdirs returns false when the folder already exists, so isDirectory accepts a folder
        // left from an earlier test.
        assertTrue(dir.mkdirs() || dir.isDirectory());
        rgbFile = new File(dir, "photo.png");
        depthFile = new File(dir, "photo_depth.png");
        // A plain colour picture, so any changed pixel comes from the text; the depth is a vertical ramp.
        Bitmap rgb = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        rgb.eraseColor(PHOTO_COLOR);
        Bitmap depth = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(depth);
        for (int y = 0; y < 800; y++) {
            // Runs from 0 on the top row to 255 on the bottom one, e.g. y = 400 gives 255 * 400 /
            // 799 = 127 by integer division.
            int g = 255 * y / 799;
            android.graphics.Paint paint = new android.graphics.Paint();
            paint.setColor(Color.rgb(g, g, g));
            canvas.drawLine(0, y, 600, y, paint);
        }
        try (FileOutputStream out = new FileOutputStream(rgbFile)) {
            // PNG is lossless, so every pixel of the saved picture is exactly PHOTO_COLOR.
            rgb.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (FileOutputStream out = new FileOutputStream(depthFile)) {
            depth.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @After
    public void tearDown() {
        // Clears the trampoline handler so it does not carry over into other test classes.
        RxJavaPlugins.reset();
    }

    /** Starts the editor the way a caller does, waits for the picture and for the text dialog it opens. */
    private TextEditorActivity open() throws Exception {
        // A plain activity acts as the caller, so the intent that start issues can be read back
        // from its shadow instead of being launched.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        TextEditorActivity.start(caller, 3, rgbFile.getAbsolutePath(), depthFile.getAbsolutePath());
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        // The editor must be started for a result under this request code, which is how the caller
        // gets the edited photo back.
        assertEquals(1450, started.requestCode);
        ActivityController<TextEditorActivity> controller = Robolectric.buildActivity(TextEditorActivity.class, started.intent);
        TextEditorActivity activity = controller.setup().get();
        // Each round advances the main looper by 50 ms of virtual time and then sleeps 20 ms of
        // real time, so work outside the main looper also gets to finish. There are at most 200
        // rounds, about four seconds of real time.
        for (int i = 0; i < 200 && activity.getSupportFragmentManager().findFragmentByTag("TextEditorFragment") == null; i++) {
            idle();
            Thread.sleep(20);
        }
        // The loop itself never fails; if the picture or the dialog did not appear in time, these
        // asserts report which one.
        assertNotNull("picture shown", activity.mPhotoEditorView.getSource().getDrawable());
        assertNotNull("the text dialog opens once the picture is shown", dialog(activity));
        // One more idle lets the dialog finish laying out before addText reads its views.
        idle();
        return activity;
    }

    private static void idle() {
        // The main looper is paused under Robolectric; idleFor moves its clock forward 50 ms and
        // runs everything due by then, including delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Returns null while the dialog is not shown, which is what open() polls for.
     */
    private static TextEditorFragment dialog(TextEditorActivity activity) {
        return (TextEditorFragment) activity.getSupportFragmentManager().findFragmentByTag("TextEditorFragment");
    }

    /** Types the text in the open dialog, optionally picks a palette colour, and presses done. */
    private static View addText(TextEditorActivity activity, String text, int colorPosition) {
        TextEditorFragment fragment = dialog(activity);
        View root = fragment.getView();
        ((EditText) root.findViewById(R.id.add_text_edit_text)).setText(text);
        // A negative position keeps the dialog's default text colour.
        if (colorPosition >= 0) {
            RecyclerView colors = root.findViewById(R.id.add_text_color_picker_recycler_view);
            // findViewHolderForAdapterPosition returns null for a position that has no bound
            // holder, so the list is scrolled and idled first.
            colors.scrollToPosition(colorPosition);
            idle();
            colors.findViewHolderForAdapterPosition(colorPosition).itemView.performClick();
        }
        // The view count is taken before pressing done, so the new view is at index before, and
        // the assert checks that exactly one was added.
        int before = activity.textEditorManager.addedViews.size();
        root.findViewById(R.id.add_text_done_tv).performClick();
        idle();
        assertEquals(before + 1, activity.textEditorManager.addedViews.size());
        return activity.textEditorManager.addedViews.get(before);
    }

    private static void drag(View view, float dx, float dy) {
        // The touches go straight to the view, so they are in its own coordinates: a press at
        // (100,100), four evenly spaced moves 20 ms apart, then a release. For dx = -150 the moves
        // land at x = 62.5, 25, -12.5 and -50.
        long t = SystemClock.uptimeMillis();
        float x = 100;
        float y = 100;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    /** The view's bounds (after its move) in the pixels of the picture as the editor shows it, scaled to w x h. */
    private static RectF inPicture(TextEditorActivity activity, View view, int w, int h) {
        ImageView source = activity.mPhotoEditorView.getSource();
        // Takes the view's own rectangle through its matrix (translation, scale, rotation), then
        // shifts it by left/top into the parent. It then applies the inverse of the ImageView's
        // image matrix, shifted by the ImageView's position, to reach drawable pixels. Both
        // left/top offsets are added as they are, so the two views must share one parent's
        // coordinates.
        RectF r = new RectF(0, 0, view.getWidth(), view.getHeight());
        view.getMatrix().mapRect(r);
        r.offset(view.getLeft(), view.getTop());
        Matrix toEditor = new Matrix(source.getImageMatrix());
        toEditor.postTranslate(source.getLeft(), source.getTop());
        Matrix toPicture = new Matrix();
        toEditor.invert(toPicture);
        toPicture.mapRect(r);
        // Converts from the drawable's intrinsic size to the requested w x h. With w = h = 1 the
        // result is a fraction of the picture, which the test later scales to the saved file's
        // size.
        float sx = (float) w / source.getDrawable().getIntrinsicWidth();
        float sy = (float) h / source.getDrawable().getIntrinsicHeight();
        return new RectF(r.left * sx, r.top * sy, r.right * sx, r.bottom * sy);
    }

    /**
     * Counts pixels inside r, clipped to the bitmap, whose summed channel distance from
     * PHOTO_COLOR exceeds 60. White text gives 225 + 195 + 145 = 565 and counts, while small
     * changes from compression or edge blending stay under the limit.
     */
    private static int changedPixels(Bitmap bitmap, RectF r) {
        int n = 0;
        // The int casts truncate the bounds, and the clipping makes a rectangle outside the
        // picture count 0 instead of throwing.
        for (int y = Math.max(0, (int) r.top); y < Math.min(bitmap.getHeight(), (int) r.bottom); y++) {
            for (int x = Math.max(0, (int) r.left); x < Math.min(bitmap.getWidth(), (int) r.right); x++) {
                int c = bitmap.getPixel(x, y);
                if (Math.abs(Color.red(c) - Color.red(PHOTO_COLOR)) + Math.abs(Color.green(c) - Color.green(PHOTO_COLOR))
                        + Math.abs(Color.blue(c) - Color.blue(PHOTO_COLOR)) > 60) {
                    n++;
                }
            }
        }
        return n;
    }

    @Test
    public void textAddedAndMovedIsSavedIntoANewColourFileBesideTheDepth() throws Exception {
        // The depth bytes are read before editing so they can be compared byte for byte after the
        // save.
        byte[] depthBefore = Files.readAllBytes(depthFile.toPath());
        TextEditorActivity activity = open();
        View text = addText(activity, "HI", -1);
        idle();
        // The text's start area is taken as picture fractions before the drag, because the saved
        // file's size is not known yet.
        RectF atCentre = inPicture(activity, text, 1, 1);
        // Drags the text 150 px left and 450 px down; the translation checks allow half a pixel of
        // rounding.
        drag(text, -150, 450);
        idle();
        assertEquals(-150f, text.getTranslationX(), 0.5f);
        assertEquals(450f, text.getTranslationY(), 0.5f);

        PreviewScreen.screenshot(activity.getWindow().getDecorView(), new File("target/screens/texteditor-text-moved.png"));
        // Pressing the done control saves the picture, and the idle lets the result be set and the
        // activity finish.
        activity.textEditCompleted.performClick();
        idle();

        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        IPhoto photo = shadow.getResultIntent().getParcelableExtra("photo");
        assertNotNull(photo);
        // The depth path is returned as it was and the depth file is left untouched; only a new
        // colour file is written, in the depth file's folder.
        assertEquals(depthFile.getAbsolutePath(), photo.getDepthPath());
        assertArrayEquals("depth file unchanged", depthBefore, Files.readAllBytes(depthFile.toPath()));
        File edited = new File(photo.getRgbPath());
        assertNotEquals(rgbFile.getAbsolutePath(), edited.getAbsolutePath());
        assertEquals(depthFile.getParentFile(), edited.getParentFile());
        assertTrue(edited.isFile());

        Bitmap out = BitmapFactory.decodeFile(edited.getAbsolutePath());
        // The moved area is mapped straight to the saved file's pixel size, while the start area
        // is scaled up from its fractions.
        RectF moved = inPicture(activity, text, out.getWidth(), out.getHeight());
        RectF centre = new RectF(atCentre.left * out.getWidth(), atCentre.top * out.getHeight(),
                atCentre.right * out.getWidth(), atCentre.bottom * out.getHeight());
        // The two areas must be apart, or the text-count and zero-count checks below could
        // contradict each other.
        assertFalse("moved clear of the centre: " + moved + " " + centre, RectF.intersects(moved, centre));
        int inText = changedPixels(out, moved);
        assertTrue("text pixels where the text was moved to: " + inText, inText > 30);
        assertEquals("nothing drawn where the text no longer is", 0, changedPixels(out, centre));
        // The top quarter of the picture is a control area: the text starts at the centre and is
        // moved down, so no pixel there may change.
        assertEquals("outside the text the picture is kept", 0,
                changedPixels(out, new RectF(0, 0, out.getWidth(), out.getHeight() / 4f)));
    }

    @Test
    public void aPaletteColourColoursTheTextAndMarksNoPremium() throws Exception {
        TextEditorActivity activity = open();
        PreviewScreen.screenshot(dialog(activity).getDialog().getWindow().getDecorView(), new File("target/screens/texteditor-dialog.png"));
        RecyclerView colors = dialog(activity).getView().findViewById(R.id.add_text_color_picker_recycler_view);
        // Scrolling and idling binds the holder at position 10 before it is read.
        colors.scrollToPosition(10);
        idle();
        ColorPickerAdapter.ViewHolder holder = (ColorPickerAdapter.ViewHolder) colors.findViewHolderForAdapterPosition(10);
        // The palette entry at this position shows no premium badge.
        assertEquals(View.INVISIBLE, holder.superBadge.getVisibility());

        View text = addText(activity, "colour", 10);
        // The expected colour is read from the colorPalette array resource at the same index as
        // the tapped entry.
        int expected = Color.parseColor(activity.getResources().getStringArray(R.array.colorPalette)[10]);
        assertEquals(expected, ((TextView) text.findViewById(R.id.tvPhotoEditorPlainText)).getCurrentTextColor());
        // Picking this colour leaves the premium subscription prompt hidden.
        assertEquals(View.GONE, activity.mPremiumSubscribeView.getVisibility());
    }
}
