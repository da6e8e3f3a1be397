package com.selbelor.lucidpix.ui.dialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.selbelor.lucidpix.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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

        dialog.findViewById(R.id.dialog_negative_button).performClick();

        assertSame(dialog, clicked.get(0));
        assertFalse(dialog.isShowing());
    }
}
