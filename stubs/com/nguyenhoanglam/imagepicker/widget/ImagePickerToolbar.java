// Stand-in for the image-picker library (com.github.nguyenhoanglam:ImagePicker), which no registry here serves:
// the picker's bar: back button, title, camera button (when the config shows the camera) and a done button shown
// on request.
package com.nguyenhoanglam.imagepicker.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nguyenhoanglam.imagepicker.model.Config;

public class ImagePickerToolbar extends LinearLayout {
    private TextView titleText;
    private TextView doneText;
    private ImageView backImage;
    private ImageView cameraImage;

    public ImagePickerToolbar(Context context) {
        super(context);
        init(context);
    }

    public ImagePickerToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int size = (int) (48 * context.getResources().getDisplayMetrics().density);
        backImage = new ImageView(context);
        backImage.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        addView(backImage, new LayoutParams(size, size));
        titleText = new TextView(context);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleText.setTextColor(Color.WHITE);
        addView(titleText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        cameraImage = new ImageView(context);
        cameraImage.setImageResource(android.R.drawable.ic_menu_camera);
        addView(cameraImage, new LayoutParams(size, size));
        doneText = new TextView(context);
        doneText.setText(com.selbelor.lucidpix.R.string.imagepicker_action_done);
        doneText.setTextColor(Color.WHITE);
        doneText.setPadding(size / 4, 0, size / 4, 0);
        doneText.setVisibility(GONE);
        addView(doneText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * This stub takes only the background colour, the title and the camera button's visibility
     * from the config, and keeps white text and untinted icons. The library's toolbar also takes
     * its text and icon colours from the config.
     */
    public void config(Config config) {
        setBackgroundColor(config.getToolbarColor());
        titleText.setText(config.isFolderMode() ? config.getFolderTitle() : config.getImageTitle());
        cameraImage.setVisibility(config.isShowCamera() ? VISIBLE : GONE);
        doneText.setVisibility(GONE);
    }

    public void setTitle(String title) {
        titleText.setText(title);
    }

    public void showDoneButton(boolean isShow) {
        doneText.setVisibility(isShow ? VISIBLE : GONE);
    }

    public void setOnBackClickListener(OnClickListener clickListener) {
        backImage.setOnClickListener(clickListener);
    }

    public void setOnCameraClickListener(OnClickListener clickListener) {
        cameraImage.setOnClickListener(clickListener);
    }

    public void setOnDoneClickListener(OnClickListener clickListener) {
        doneText.setOnClickListener(clickListener);
    }
}
