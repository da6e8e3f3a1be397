package com.selbelor.lucidpix.ui.preview;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.selbelor.lucidpix.LucidPixApplication;
import com.selbelor.lucidpix.R;

/**
 * Horizontal spacing for the picker items. The first item gets the outer margin on its left. Every
 * later item gets the inner padding on its left. Only the last item gets the outer margin on its
 * right.
 */
final class PreviewActivity$14 extends RecyclerView.ItemDecoration {
    final PreviewActivity previewActivity;

    PreviewActivity$14(final PreviewActivity previewActivity) {
        this.previewActivity = previewActivity;
    }

    @Override
    public final void getItemOffsets(final Rect rect, final View view, final RecyclerView recyclerView, final RecyclerView.State state) {
        final int dimensionPixelSize = LucidPixApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.padding_simple_flow_picker_start_end);
        final int dimensionPixelOffset = this.previewActivity.getResources().getDimensionPixelOffset(R.dimen.margin_simple_flow_picker_start_end);
        final int childAdapterPosition = recyclerView.getChildAdapterPosition(view);
        final boolean isFirst = childAdapterPosition == 0;
        // With a null adapter, nothing counts as last. A single item is first, so it gets no right
        // margin. Position -1 (view not bound) is treated as a middle item.
        final boolean isLast = recyclerView.getAdapter() != null && childAdapterPosition == recyclerView.getAdapter().getItemCount() - 1;
        if (isFirst) {
            rect.left = dimensionPixelOffset;
            rect.right = 0;
        }
        else if (isLast) {
            rect.left = dimensionPixelSize;
            rect.right = dimensionPixelOffset;
        }
        else {
            rect.left = dimensionPixelSize;
            rect.right = 0;
        }
    }
}
