package com.selbelor.recorder;

/**
 * Resources of the recorder: the colour lookup tables of LOOKUP_MAT, one per lookup type. Each is
 * a 512x512 table in drawable-nodpi (8x8 tiles of 64x64, blue picks the tile, red and green the
 * cell), so it is decoded at its own size.
 */
public final class R {
    public static final class Images {
        public static final int LOOKUP_0 = com.selbelor.lucidpix.R.drawable.lookup_0;
        public static final int LOOKUP_1 = com.selbelor.lucidpix.R.drawable.lookup_1;
        public static final int LOOKUP_2 = com.selbelor.lucidpix.R.drawable.lookup_2;
        public static final int LOOKUP_3 = com.selbelor.lucidpix.R.drawable.lookup_3;
        public static final int LOOKUP_4 = com.selbelor.lucidpix.R.drawable.lookup_4;
        public static final int LOOKUP_5 = com.selbelor.lucidpix.R.drawable.lookup_5;
        public static final int LOOKUP_6 = com.selbelor.lucidpix.R.drawable.lookup_6;
    }
}
