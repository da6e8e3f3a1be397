/*
 * Extends the material text input with one optional listener, which onKeyPreIme calls when the
 * back key is released, before the input method sees the key.
 */
package com.selbelor.lucidpix.ui.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputEditText;

/**
 * A text input that tells its listener when the back key closes the keyboard, so the host can take
 * the text as entered.
 */
public class CustomEditText extends TextInputEditText {

    public interface KeyChangedListener {
        void onKeyChanged();
    }

    @Nullable
    private KeyChangedListener keyChangedListener;

    public CustomEditText(Context context) {
        super(context);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setKeyChangedListener(@Nullable KeyChangedListener listener) {
        keyChangedListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the release of back fires the listener, so one press calls it once, not for both
        // down and up.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                && keyChangedListener != null) {
            keyChangedListener.onKeyChanged();
        }
        // The key still goes on to the default handling, so the keyboard closes as usual and the
        // listener cannot consume it.
        return super.onKeyPreIme(keyCode, event);
    }
}
