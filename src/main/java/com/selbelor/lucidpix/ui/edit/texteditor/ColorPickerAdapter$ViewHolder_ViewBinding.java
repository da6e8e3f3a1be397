/*
 * Connects a ColorPickerAdapter.ViewHolder to its item layout. The constructor looks up the circle
 * view and the badge image by id and stores them in the holder. unbind clears both fields, and it
 * works only once.
 */
package com.selbelor.lucidpix.ui.edit.texteditor;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;

import com.selbelor.lucidpix.R;

public class ColorPickerAdapter$ViewHolder_ViewBinding implements Unbinder {
  private ColorPickerAdapter.ViewHolder target;

  public ColorPickerAdapter$ViewHolder_ViewBinding(ColorPickerAdapter.ViewHolder target, View source) {
    this.target = target;

    target.colorPickerView = butterknife.internal.Utils.findRequiredView(source, R.id.color_picker_view, "field 'colorPickerView'");
    target.superBadge = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.color_badge_pill, "field 'superBadge'", ImageView.class);
  }

  @Override
  public void unbind() {
    ColorPickerAdapter.ViewHolder target = this.target;
    // A second unbind call throws here, because the first call nulls target before it clears the
    // fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.colorPickerView = null;
    target.superBadge = null;
  }
}
