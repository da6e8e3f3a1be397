// Stand-in for com.google.android.filament.Filament (filament-android): there is no native library
// to load, so init() only records that it ran.
package com.google.android.filament;

public class Filament {
    private static boolean sInitialized;

    private Filament() {
    }

    public static void init() {
        sInitialized = true;
    }

    static boolean isInitialized() {
        return sInitialized;
    }
}
