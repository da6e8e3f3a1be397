package com.selbelor.lucidpix.ui.anim;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * The "drag with your finger" hint: the finger image swings left and right by its own width once
 * per cycle (right, back, left, back), as a finger dragging the photo would.
 */
public class FingerMoveAnimation extends Animation {

    private final View finger;

    public FingerMoveAnimation(View finger) {
        this.finger = finger;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float dx = (float) Math.sin(interpolatedTime * 2 * Math.PI) * finger.getWidth();
        t.getMatrix().setTranslate(dx, 0);
    }
}
