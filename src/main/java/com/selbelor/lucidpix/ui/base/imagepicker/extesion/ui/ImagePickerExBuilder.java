/*
 * Configures an image picker and embeds it as a fragment in a container view of an activity.
 * create returns a builder that holds the activity weakly, together with the container id and the
 * fragment tag. The chained setters change a ConfigEx copied from the library builder's config,
 * and show puts that config into the fragment's arguments under "ImagePickerConfig". show reuses a
 * picker fragment found by the tag, replaces another picker already in the container, or adds a
 * new one. It commits the transaction only while the activity is a resumed BaseActivity that is
 * neither finishing nor destroyed.
 */
package com.selbelor.lucidpix.ui.base.imagepicker.extesion.ui;

import android.os.Bundle;
import android.os.Parcel;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.ui.base.BaseActivity;
import com.selbelor.lucidpix.ui.base.imagepicker.extesion.model.ConfigEx;

import java.lang.ref.WeakReference;

import timber.log.Timber;

/**
 * Extension to builder
 */
public final class ImagePickerExBuilder {

    /**
     * The imgPickerEx string becomes the fragment tag that show uses to find and reuse an earlier
     * picker.
     */
    public static ImagePickerExBuilderBase create(AppCompatActivity activity, int container, String imgPickerEx) {
        return new ImagePickerExFragmentBuilder(activity,container,imgPickerEx);
    }

    public abstract static class ImagePickerExBuilderBase extends com.nguyenhoanglam.imagepicker.ui.imagepicker.ImagePicker.BaseBuilder {

        protected ConfigEx config;

        ImagePickerExBuilderBase(AppCompatActivity activity) {
            super(activity);

            // Copies the builder's config into a ConfigEx through a parcel
            Parcel parcel = Parcel.obtain();
            // The inherited config is written into a parcel and read back as a ConfigEx, so setters
            // below change this config, not the inherited one.
            super.config.writeToParcel(parcel, 0);
            // Rewinding to the start is required because writing left the position at the end,
            // where ConfigEx would read past the written data.
            parcel.setDataPosition(0);
            this.config = new ConfigEx(parcel);
            // The parcel goes back to the pool here, after ConfigEx has read it, and must not be
            // touched again.
            parcel.recycle();

        }

        public final ImagePickerExBuilderBase setLimit(int value) {
            config.setMaxSize(value);
            return this;
        }

        /**
         * Writes the cameraEnabled field directly; this is separate from the showCamera flag that
         * disableCamera clears.
         */
        public final ImagePickerExBuilderBase setCameraOnly(boolean value) {
            config.cameraEnabled = value;
            return this;
        }

        public abstract void show();

        public final ImagePickerExBuilderBase disableCamera() {
            config.setShowCamera(false);
            return this;
        }

        public final ImagePickerExBuilderBase setFolderMode(boolean value) {
            config.setFolderMode(value);
            return this;
        }

        /**
         * Same effect as setAllowMultiple(false): only multiple mode is switched off.
         */
        public final ImagePickerExBuilderBase disableCount() {
            config.setMultipleMode(false);
            return this;
        }

        public final ImagePickerExBuilderBase setAllowMultiple(boolean value) {
            config.setMultipleMode(value);
            return this;
        }



        public final ImagePickerExBuilderBase setSecondaryColor() {
            config.barColorRes = R.color.secondaryColor;
            return this;
        }

        /**
         * Mode 1 makes ImagePickerExPresenter.loadImages query the photo repository instead of
         * scanning device images.
         */
        public final ImagePickerExBuilderBase setMode(){
            config.modeType = 1;
            return this;
        }
    }


    final static class ImagePickerExFragmentBuilder extends ImagePickerExBuilderBase {

        private final int containerId;
        private final String tag;
        /**
         * Held weakly so a builder kept after the activity dies doesn't keep it alive; show checks
         * it and logs an error when it has been cleared.
         */
        private WeakReference<AppCompatActivity> activityRef;

        /**
         * @param aContext the FragmentContext of the parent
         * @see AppCompatActivity
         */
        ImagePickerExFragmentBuilder(
                AppCompatActivity aContext,
                int containerId,
                String tag) {
            super(aContext);
            activityRef = new WeakReference<AppCompatActivity>(aContext);
            this.containerId = containerId;
            this.tag = tag;
        }

        @Override
        public final void show() {
            if (activityRef != null && activityRef.get() != null) {
                final AppCompatActivity activity = activityRef.get();
                Bundle args = new Bundle();
                args.putParcelable("ImagePickerConfig", config);

                // The container has to be in the activity's current layout; if it isn't, show
                // returns before any fragment lookup happens.
                final View inflateContainer = activity.findViewById(containerId);
                if (inflateContainer == null) {
                    Timber.d("imagePickerEx inflateContainer is null");
                    return;
                }

                final FragmentManager m = activity.getSupportFragmentManager();
                final FragmentTransaction ft = m.beginTransaction();

                Fragment f = m.findFragmentByTag(tag);
                final boolean commitable;
                // A picker found by tag keeps its instance: its arguments are emptied and refilled
                // with the new config, then it is put back in the container with replace.
                if (f instanceof ImagePickerFragment) {
                    if (f.getArguments() == null) {
                        f.setArguments(args);
                    } else {
                        f.getArguments().clear();
                        f.getArguments().putAll(args);
                    }

                    ft.replace(containerId, f, tag);
                    Timber.d("ImgPickerEx replace");

                } else {
                    final ImagePickerFragment pickerFragment = ImagePickerFragment.newInstance(args);

                    //To check if there is old image picker, we need to replace it
                    Fragment containedFragment = m.findFragmentById(containerId);
                    // A picker in the container under another tag is swapped out; any other
                    // fragment there stays, and the new picker is added alongside it.
                    if (containedFragment instanceof ImagePickerFragment) {
                        ft.replace(containerId, pickerFragment, tag);
                        Timber.d("ImgPickerEx replace2 ");
                    } else {
                        ft.add(containerId, pickerFragment, tag);
                        Timber.d("ImgPickerEx add");
                    }
                }

                // When not commitable, the transaction is simply dropped with a debug log, so show
                // called while the activity isn't resumed shows nothing.
                if (!activity.isFinishing() && !activity.isDestroyed()
                        && activity instanceof BaseActivity && ((BaseActivity) activity).isResumed) {
                    commitable = true;
                } else {
                    commitable = false;
                }

                if (commitable) {
                    ft.commit();
                } else {
                    Timber.d("%s.start() transaction.notCommit();", "FragmentEmbeddedBuilder");
                }

            } else {
                Timber.e(new Exception("ImagePickerEx start activity ref null"));
            }
        }
    }

}
