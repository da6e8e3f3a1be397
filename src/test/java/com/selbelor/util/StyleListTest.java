/*
 * Checks the seven font styles of StyleList under Robolectric's native graphics mode. Each style's
 * typeface must be non-null and distinct from the others. Looking that typeface up in a freshly
 * built style list must find the entry with the same id. The second style must also not fall back
 * to Typeface.DEFAULT.
 */
package com.selbelor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.graphics.Typeface;

import org.robolectric.RuntimeEnvironment;

import com.selbelor.util.font.FontEntry;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StyleListTest {

    @Test
    public void aTypefaceLeadsBackToItsStyle() {
        Context context = RuntimeEnvironment.getApplication();
        List<FontEntry> styles = StyleList.getStyles();
        assertEquals(7, styles.size());
        Set<Typeface> seen = new HashSet<>();
        for (FontEntry entry : styles) {
            Typeface typeface = entry.getTypeface(context);
            assertNotNull(entry.name, typeface);
            // The editor matches a text's typeface against a fresh list of styles.
            FontEntry match = null;
            // The first match wins, so if two styles shared a typeface the later one would map
            // back to the earlier id and fail the id check.
            for (FontEntry other : StyleList.getStyles()) {
                if (typeface.equals(other.getTypeface(context))) {
                    match = other;
                    break;
                }
            }
            assertNotNull(entry.name, match);
            assertEquals(entry.id, match.id);
            seen.add(typeface);
        }
        // Seven distinct typefaces across seven styles means no two styles load the same font.
        assertEquals(7, seen.size());
        assertNotEquals(Typeface.DEFAULT, styles.get(1).getTypeface(context));
    }
}
