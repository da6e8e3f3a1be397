// Stand-in for com.google.android.filament.TextureSampler (filament-android): the default sampler.
package com.google.android.filament;

public class TextureSampler {
    public TextureSampler() {
    }
}
