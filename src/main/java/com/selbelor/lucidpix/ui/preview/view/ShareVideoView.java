package com.selbelor.lucidpix.ui.preview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.selbelor.lucidpix.R;

/**
 * Bottom panel shown while a video of the 3D photo is rendered, with its progress in percent.
 */
public class ShareVideoView extends FrameLayout {

    private final ProgressBar progressBar;

    public ShareVideoView(Context context) {
        this(context, null);
    }

    public ShareVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_share_video_preview, this, true);
        progressBar = findViewById(R.id.share_video_progress);
        progressBar.setMax(100);
    }

    public void setProgress(int percent) {
        progressBar.setProgress(percent);
    }
}
