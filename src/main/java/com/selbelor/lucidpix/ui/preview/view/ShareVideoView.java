package com.selbelor.lucidpix.ui.preview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.selbelor.lucidpix.R;

/**
 * Bottom panel shown while a video of the 3D photo is rendered.
 */
public class ShareVideoView extends FrameLayout {

    public ShareVideoView(Context context) {
        this(context, null);
    }

    public ShareVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_share_video_preview, this, true);
    }
}
