/*
 * Base for the picker's row holders: it keeps the adapter position of the last bind and the
 * OnHolderListener the adapter attaches, through which rows report selection, chosen masks and
 * taps and read the focused position.
 */
package com.selbelor.lucidpix.ui.base.adapter.group;

import android.view.View;

import com.selbelor.lucidpix.model.mask.Mask;
import com.selbelor.lucidpix.ui.base.adapter.BaseViewHolder;

public abstract class BaseGroupViewHolder extends BaseViewHolder {
   OnHolderListener holderListener;

   /**
    * The adapter position of the last bind.
    */
   int position = -1;

   public BaseGroupViewHolder(View itemView) {
      super(itemView);
   }

   void bindPosition(int position) {
      this.position = position;
   }

   public interface OnHolderListener {
      void onPositionSelected(int pos);

      void onMaskChosen(Mask<?> mask, int pos);

      void onItemTapped();

      int getFocusPosition();
   }
}
