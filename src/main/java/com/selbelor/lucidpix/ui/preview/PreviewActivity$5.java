package com.selbelor.lucidpix.ui.preview;

import com.selbelor.lucidpix.R;

import java.util.ArrayList;

final class PreviewActivity$5 extends ArrayList<Integer> {
    final PreviewActivity previewActivity;

    PreviewActivity$5(final PreviewActivity previewActivity) {
        this.previewActivity = previewActivity;
        // mSimpleFlowPicker must already be bound when this list is built, because its id is read
        // in the constructor.
        this.add(this.previewActivity.mSimpleFlowPicker.getId());
        this.add(R.id.rm_watermark);
        this.add(R.id.face_adjust_bottom_layout);
    }
}
