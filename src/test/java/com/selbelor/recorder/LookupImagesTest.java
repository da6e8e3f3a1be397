package com.selbelor.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LookupImagesTest {

    /** Where the lookup shader samples a colour: blue picks one of 8x8 tiles, red and green the cell. */
    private static int lookup(Bitmap table, int r, int g, int b) {
        int blue = b * 63 / 255;
        int x = (blue % 8) * 64 + r * 63 / 255;
        int y = (blue / 8) * 64 + g * 63 / 255;
        return table.getPixel(x, y);
    }

    @Test
    public void lookupTablesDecodeAsFullSizeColourTables() {
        Context context = RuntimeEnvironment.getApplication();
        int[] ids = {R.Images.LOOKUP_0, R.Images.LOOKUP_1, R.Images.LOOKUP_2, R.Images.LOOKUP_3,
                R.Images.LOOKUP_4, R.Images.LOOKUP_5, R.Images.LOOKUP_6};
        for (int id : ids) {
            Bitmap table = BitmapFactory.decodeResource(context.getResources(), id);
            assertNotNull(table);
            assertEquals(512, table.getWidth());
            assertEquals(512, table.getHeight());
            assertEquals(Color.rgb(255, 0, 0), lookup(table, 255, 0, 0));
            assertEquals(Color.rgb(0, 255, 255), lookup(table, 0, 255, 255));
            assertEquals(Color.rgb(0, 0, 0), lookup(table, 0, 0, 0));
        }
    }
}
