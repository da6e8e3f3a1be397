/*
 * ButterKnife binding for PhotoFrameHolder. The constructor looks up the group picker and the
 * generate button in the given view and stores them in the holder's fields, failing if either id
 * is missing or has the wrong type. unbind then releases them. Once unbind has run, the binding
 * holds no holder, so a second unbind throws.
 */
package com.selbelor.lucidpix.ui.edit;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.ui.main.view.FrameGroupPicker;

public class PhotoEditFragment$PhotoFrameHolder_ViewBinding implements Unbinder {
    private PhotoEditFragment.PhotoFrameHolder holder;

    public PhotoEditFragment$PhotoFrameHolder_ViewBinding(PhotoEditFragment.PhotoFrameHolder holder, View view) {
        this.holder = holder;
        holder.mGroupPicker = Utils.findRequiredViewAsType(view, R.id.group_picker, "field 'mGroupPicker'", FrameGroupPicker.class);
        holder.mGenerateBtn = Utils.findRequiredViewAsType(view, R.id.generate_btn, "field 'mGenerateBtn'", Button.class);
    }

    @Override
    public void unbind() {
        PhotoEditFragment.PhotoFrameHolder holder = this.holder;
        if (holder == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // The holder reference is cleared before its fields, so any later unbind fails with the
        // exception above.
        this.holder = null;
        holder.mGroupPicker = null;
        holder.mGenerateBtn = null;
    }
}
