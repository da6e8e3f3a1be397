// Stand-in for com.google.android.filament.android.DisplayHelper (filament-android), which gives a
// Renderer the refresh rate of its display. Nothing is drawn here, so there is nothing to pace:
// attach and detach keep nothing.
package com.google.android.filament.android;

import android.content.Context;
import android.view.Display;

import com.google.android.filament.Renderer;

public class DisplayHelper {

    public DisplayHelper(Context context) {
    }

    public void attach(Renderer renderer, Display display) {
    }

    public void detach() {
    }
}
