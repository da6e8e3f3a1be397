// Stand-in for com.google.android.filament.Filament (filament-android): there is no native library
// to load, so init() does nothing.
package com.google.android.filament;

public class Filament {

    private Filament() {
    }

    public static void init() {
    }
}
