// Stand-in for com.google.android.filament.android.DisplayHelper (filament-android): gives a
// Renderer the refresh rate of the display it presents to and follows that display's changes.
package com.google.android.filament.android;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;

import com.google.android.filament.Renderer;

public class DisplayHelper {
    private final Handler mHandler;
    private final DisplayManager mDisplayManager;
    private Display mDisplay;
    private Renderer mRenderer;
    private DisplayManager.DisplayListener mListener;

    public DisplayHelper(Context context) {
        mHandler = new Handler(Looper.getMainLooper());
        mDisplayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
    }

    public void attach(Renderer renderer, Display display) {
        if (renderer == mRenderer && display == mDisplay) {
            return;
        }
        detach();
        mRenderer = renderer;
        mDisplay = display;
        mListener = new DisplayManager.DisplayListener() {
            @Override
            public void onDisplayAdded(int displayId) {
            }

            @Override
            public void onDisplayRemoved(int displayId) {
            }

            @Override
            public void onDisplayChanged(int displayId) {
                if (mDisplay != null && displayId == mDisplay.getDisplayId()) {
                    updateDisplayInfo();
                }
            }
        };
        mDisplayManager.registerDisplayListener(mListener, mHandler);
        updateDisplayInfo();
    }

    public void detach() {
        if (mListener != null) {
            mDisplayManager.unregisterDisplayListener(mListener);
            mListener = null;
        }
        mDisplay = null;
        mRenderer = null;
    }

    private void updateDisplayInfo() {
        Renderer.DisplayInfo info = new Renderer.DisplayInfo();
        info.refreshRate = mDisplay.getRefreshRate();
        mRenderer.setDisplayInfo(info);
    }
}
