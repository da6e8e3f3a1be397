/*
 * Connects PhotoEditFragment's eight view fields to views in the inflated layout and clears them
 * on unbind. The lookups run in the constructor, and a missing id or a view of another type throws
 * there, naming the field. Unbind nulls every field and can run only once.
 */
package com.selbelor.lucidpix.ui.edit;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.ui.base.photoview.PhotoLayout;

/**
 * Binds the views both photo-edit layouts hold; every one is required.
 */
public class PhotoEditFragment_ViewBinding implements Unbinder {
    private PhotoEditFragment target;

    public PhotoEditFragment_ViewBinding(PhotoEditFragment target, View source) {
        this.target = target;
        target.mPhotoHolder = Utils.findRequiredViewAsType(source, R.id.photo_holder, "field 'mPhotoHolder'", ConstraintLayout.class);
        target.mPhotoLayout = Utils.findRequiredViewAsType(source, R.id.photo_layout, "field 'mPhotoLayout'", PhotoLayout.class);
        target.mConvertBtn = Utils.findRequiredViewAsType(source, R.id.convert_btn, "field 'mConvertBtn'", Button.class);
        target.mRoot = Utils.findRequiredViewAsType(source, R.id.root, "field 'mRoot'", ConstraintLayout.class);
        // These two are looked up without a type check and kept as plain View.
        target.mConvertBottomLayout = Utils.findRequiredView(source, R.id.convert_bottom_layout, "field 'mConvertBottomLayout'");
        target.mEditBottomLayout = Utils.findRequiredView(source, R.id.edit_bottom_layout, "field 'mEditBottomLayout'");
        target.mMaskView = Utils.findRequiredViewAsType(source, R.id.mask_view, "field 'mMaskView'", ImageView.class);
        target.mNoFaceLayout = Utils.findRequiredViewAsType(source, R.id.no_face_layout, "field 'mNoFaceLayout'", ConstraintLayout.class);
    }

    @Override
    public void unbind() {
        PhotoEditFragment target = this.target;
        // A second unbind throws, because the first one cleared target.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // target is cleared before the fields, so the check above catches any later call.
        this.target = null;
        target.mPhotoHolder = null;
        target.mPhotoLayout = null;
        target.mConvertBtn = null;
        target.mRoot = null;
        target.mConvertBottomLayout = null;
        target.mEditBottomLayout = null;
        target.mMaskView = null;
        target.mNoFaceLayout = null;
    }
}
