package com.selbelor.lucidpix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppResourcesTest {
    @Test
    public void applicationStartsWithItsResources() {
        LucidPixApplication app = LucidPixApplication.getInstance();
        assertEquals("LucidPix", app.getString(R.string.app_name));
        assertTrue(app.getResources().getDisplayMetrics().density > 0);
    }
}
