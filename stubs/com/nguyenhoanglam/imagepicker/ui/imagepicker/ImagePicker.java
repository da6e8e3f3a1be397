// Stand-in for the image-picker library (com.github.nguyenhoanglam:ImagePicker), which no registry here serves:
// the builder that starts the picking screen (ImagePickerActivity) for a result with request code 100; the result
// Intent holds the picked pictures under "ImagePickerImages".
package com.nguyenhoanglam.imagepicker.ui.imagepicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.nguyenhoanglam.imagepicker.model.Config;

public class ImagePicker {

    public static Builder with(Activity activity) {
        return new ActivityBuilder(activity);
    }

    public static Builder with(Fragment fragment) {
        return new FragmentBuilder(fragment);
    }

    static final class ActivityBuilder extends Builder {
        private final Activity activity;

        ActivityBuilder(Activity activity) {
            super(activity);
            this.activity = activity;
        }

        @Override
        public void start() {
            activity.startActivityForResult(getIntent(activity), Config.RC_PICK_IMAGES);
        }
    }

    static final class FragmentBuilder extends Builder {
        private final Fragment fragment;

        FragmentBuilder(Fragment fragment) {
            super(fragment.requireContext());
            this.fragment = fragment;
        }

        @Override
        public void start() {
            fragment.startActivityForResult(getIntent(fragment.requireContext()), Config.RC_PICK_IMAGES);
        }
    }

    public abstract static class Builder extends BaseBuilder {

        Builder(Context context) {
            super(context);
        }

        public Builder setToolbarColor(String toolbarColor) {
            config.setToolbarColor(toolbarColor);
            return this;
        }

        public Builder setStatusBarColor(String statusBarColor) {
            config.setStatusBarColor(statusBarColor);
            return this;
        }

        public Builder setProgressBarColor(String progressBarColor) {
            config.setProgressBarColor(progressBarColor);
            return this;
        }

        public Builder setBackgroundColor(String backgroundColor) {
            config.setBackgroundColor(backgroundColor);
            return this;
        }

        public Builder setMultipleMode(boolean isMultipleMode) {
            config.setMultipleMode(isMultipleMode);
            return this;
        }

        public Builder setFolderMode(boolean isFolderMode) {
            config.setFolderMode(isFolderMode);
            return this;
        }

        public Builder setShowCamera(boolean isShowCamera) {
            config.setShowCamera(isShowCamera);
            return this;
        }

        public abstract void start();

        Intent getIntent(Context context) {
            Intent intent = new Intent(context, ImagePickerActivity.class);
            intent.putExtra(Config.EXTRA_CONFIG, config);
            return intent;
        }
    }

    /** Holds the settings, starting from the picker's defaults. */
    public abstract static class BaseBuilder {
        protected Config config;

        public BaseBuilder(Context context) {
            config = new Config();
            config.setMultipleMode(true);
            config.setFolderMode(true);
            config.setShowCamera(true);
            config.setMaxSize(Integer.MAX_VALUE);
            config.setFolderTitle(context.getString(com.selbelor.lucidpix.R.string.imagepicker_title_folder));
            config.setImageTitle(context.getString(com.selbelor.lucidpix.R.string.imagepicker_title_image));
            config.setKeepScreenOn(false);
        }
    }
}
