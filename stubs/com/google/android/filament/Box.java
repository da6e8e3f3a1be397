// Stand-in for com.google.android.filament.Box (filament-android): an axis-aligned bounding box,
// empty when built without arguments.
package com.google.android.filament;

public class Box {
    public Box() {
    }
}
