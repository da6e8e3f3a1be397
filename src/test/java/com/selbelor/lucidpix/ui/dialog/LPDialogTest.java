/*
 * Robolectric tests of LPDialog. The first clicks a button and checks that its listener receives
 * the dialog and that the dialog closes. The second draws three dialogs, built the way the app
 * builds them, into a bitmap and checks that each visible button's text contrasts clearly with its
 * background and fits on one line. inkPixels measures that contrast against the colour just inside
 * a button's top-left corner.
 */
package com.selbelor.lucidpix.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selbelor.lucidpix.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LPDialogTest {

    @Test
    public void aButtonClickReachesItsListenerAndClosesTheDialog() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<LPDialog> clicked = new ArrayList<>();
        // Callers' cancel listeners only log, so the dialog itself has to close.
        LPDialog dialog = new LPDialog(activity)
                .withPositiveButton(R.string.fui_cancel, clicked::add)
                .withNegativeButton(R.string.fui_cancel, clicked::add);
        dialog.show();
        assertTrue(dialog.isShowing());

        // Both listeners add to the same list, but only the negative button is clicked, and the
        // dialog must close even though its listener does nothing but record.
        dialog.findViewById(R.id.dialog_negative_button).performClick();

        assertSame(dialog, clicked.get(0));
        assertFalse(dialog.isShowing());
    }

    /**
     * NATIVE graphics mode makes decor.draw produce real pixels, which inkPixels needs.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void eachButtonsWordStandsOutOnOneLine() {
        // The app's screens are AppCompat activities, whose dialogs inflate Material buttons.
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // As the rate dialog asks first (a filled positive button), as the submit form confirms and
        // as it reports success (an icon and one button).
        LPDialog rate = new LottieHeaderDialog(activity)
                .positiveButton(R.string.dialog_ratefivestar_posi_btn, null)
                .negativeButton(R.string.dialog_ratefivestar_nega_btn, null);
        rate.positiveButtonColor = R.color.lucid_bright_blue;
        rate.buttonStyle = 1;
        LPDialog confirm = new LPDialogBuilder(activity)
                .withPositiveButton(R.string.confirm, null)
                .withNegativeButton(R.string.dialog_negative, null);
        LPDialog success = new LPDialogBuilder(activity).setTitle(activity.getString(R.string.submit_succeed_title))
                .setMessage(activity.getString(R.string.submit_succeed_message))
                .withPositiveButton(R.string.retry_permission_ok, null);
        success.iconRes = R.drawable.ic_check_success;
        for (LPDialog dialog : new LPDialog[]{rate, confirm, success}) {
            dialog.show();
            // Runs the queued main-thread work so the window is laid out and has a size before it
            // is drawn.
            ShadowLooper.idleMainLooper();
            View decor = dialog.getWindow().getDecorView();
            Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(screen));
            for (int id : new int[]{R.id.dialog_positive_button, R.id.dialog_negative_button}) {
                TextView button = dialog.findViewById(id);
                // Buttons that aren't visible, as a dialog with a single button may leave one, are
                // skipped.
                if (button.getVisibility() == View.VISIBLE) {
                    // More than 30 contrasting pixels counts as readable text, while text drawn in
                    // its background's colour scores close to zero.
                    assertTrue(button.getText() + " unreadable", inkPixels(screen, button) > 30);
                    // A line count of 1 catches a label that wraps onto a second line within the
                    // button's width.
                    assertEquals(button.getText() + " wraps", 1, button.getLineCount());
                }
            }
            dialog.dismiss();
        }
    }

    /** Pixels of the view's area that differ clearly from the colour at its corner (its background). */
    private static int inkPixels(Bitmap screen, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The pixel one in from the top-left corner of the view's own area is taken as the
        // background.
        int back = screen.getPixel(at[0] + 1, at[1] + 1);
        int ink = 0;
        for (int x = at[0]; x < at[0] + view.getWidth(); x++) {
            for (int y = at[1]; y < at[1] + view.getHeight(); y++) {
                int p = screen.getPixel(x, y);
                // This sums the three channel differences, which can reach at most 765, and counts
                // a pixel as ink above 200. Black on white gives 765 and counts, while a grey of
                // 200 on white gives 55 × 3 = 165 and doesn't.
                if (Math.abs(Color.red(p) - Color.red(back)) + Math.abs(Color.green(p) - Color.green(back))
                        + Math.abs(Color.blue(p) - Color.blue(back)) > 200) {
                    ink++;
                }
            }
        }
        return ink;
    }
}
