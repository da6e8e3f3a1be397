/*
 * Inflates its panel layout into itself and routes the slider and the two buttons to one Listener.
 * Each callback is skipped while no listener is set. While the thumb is dragged, each user-made
 * progress value goes out as a preview. On release, the current value goes out as the chosen
 * strength, so a host can render cheaply during the drag and commit once at the end. setStrength
 * moves the slider without producing a preview.
 */
package com.selbelor.lucidpix.ui.preview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.selbelor.lucidpix.R;

/**
 * Face strength panel: a 0..100 slider that previews while dragged and sets the strength when let
 * go, with cancel and confirm.
 */
public class FaceAdjustView extends FrameLayout {

    public interface Listener {
        void onFaceAdjustCancelled();

        void onFaceAdjustConfirmed();

        void onFaceStrengthChanged(int strength);

        void onFaceStrengthPreview(int strength);
    }

    private Listener listener;
    private final SeekBar strengthBar;

    public FaceAdjustView(Context context) {
        this(context, null);
    }

    public FaceAdjustView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_face_adjust_preview, this, true);
        strengthBar = findViewById(R.id.face_strength_bar);
        // SeekBar's minimum defaults to 0, so after this call the range is 0..100.
        strengthBar.setMax(100);
        strengthBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is false for changes made through setStrength or by setMax clamping, so
                // only the user's own dragging produces previews.
                if (fromUser && listener != null) {
                    listener.onFaceStrengthPreview(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (listener != null) {
                    // The value is read from the bar at release, not taken from the last preview,
                    // so the committed strength is always where the thumb ended.
                    listener.onFaceStrengthChanged(seekBar.getProgress());
                }
            }
        });
        findViewById(R.id.face_adjust_cancel).setOnClickListener(v -> {
            if (listener != null) {
                listener.onFaceAdjustCancelled();
            }
        });
        findViewById(R.id.face_adjust_confirm).setOnClickListener(v -> {
            if (listener != null) {
                listener.onFaceAdjustConfirmed();
            }
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * SeekBar clamps values outside 0..100. This change is not from the user, so no preview
     * callback follows.
     */
    public void setStrength(int strength) {
        strengthBar.setProgress(strength);
    }
}
