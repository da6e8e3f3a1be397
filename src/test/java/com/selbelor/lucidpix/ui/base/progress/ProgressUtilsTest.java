/*
 * Checks two static helpers of ProgressUtils against fixed inputs. filterIds trims the four
 * loading view ids by an int flag and by the two circle ids the caller names. toKickoffPercent
 * turns a flag-and-fraction pair into a whole percent.
 */
package com.selbelor.lucidpix.ui.base.progress;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Pair;

import com.selbelor.lucidpix.R;

import org.junit.Test;

public class ProgressUtilsTest {

    private static final int BAR = R.id.loading_bar_horizontal;
    private static final int CIRCLE = R.id.loading_bar_circle;
    private static final int HIGH = R.id.loading_bar_circle_high_end;
    private static final int TEXT = R.id.loading_percentage;
    private static final int[] ALL = {BAR, CIRCLE, HIGH, TEXT};

    @Test
    public void filterIdsDropsWhatEachFlagExcludes() {
        // Flag 0 keeps only the text, 1 adds the bar, 2 adds the first circle argument, and 4 adds
        // both; the second circle argument is dropped every time, and the kept ids stay in the
        // order of ALL.
        assertArrayEquals(new int[]{TEXT}, ProgressUtils.filterIds(ALL, 0, CIRCLE, HIGH));
        assertArrayEquals(new int[]{BAR, TEXT}, ProgressUtils.filterIds(ALL, 1, CIRCLE, HIGH));
        assertArrayEquals(new int[]{CIRCLE, TEXT}, ProgressUtils.filterIds(ALL, 2, CIRCLE, HIGH));
        assertArrayEquals(new int[]{BAR, CIRCLE, TEXT}, ProgressUtils.filterIds(ALL, 4, CIRCLE, HIGH));
        // The caller picks which circle is excluded, so swapping the two keeps the other one.
        assertArrayEquals(new int[]{HIGH, TEXT}, ProgressUtils.filterIds(ALL, 2, HIGH, CIRCLE));
    }

    @Test
    public void filterIdsKeepsNullAndEmpty() {
        assertNull(ProgressUtils.filterIds(null, 2, CIRCLE, HIGH));
        assertEquals(0, ProgressUtils.filterIds(new int[0], 2, CIRCLE, HIGH).length);
    }

    @Test
    public void kickoffPercentOnlyForAStartingFraction() {
        // Only a true flag with a fraction below one yields a percent, so 0.25 gives 25; false,
        // exactly 1 and null each give 0.
        assertEquals(25, ProgressUtils.toKickoffPercent(new Pair<>(true, 0.25f)));
        assertEquals(0, ProgressUtils.toKickoffPercent(new Pair<>(false, 0.25f)));
        assertEquals(0, ProgressUtils.toKickoffPercent(new Pair<>(true, 1f)));
        assertEquals(0, ProgressUtils.toKickoffPercent(null));
    }
}
