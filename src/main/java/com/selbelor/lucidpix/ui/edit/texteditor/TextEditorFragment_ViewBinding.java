/*
 * Binds the text editor dialog's toolbar, kickMeToDone view and font button from the inflated
 * layout into its fields, throwing when an id is missing or has the wrong type. unbind nulls all
 * three fields and works only once.
 */
package com.selbelor.lucidpix.ui.edit.texteditor;

import android.view.View;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;

import com.selbelor.lucidpix.R;

public class TextEditorFragment_ViewBinding implements Unbinder {
  private TextEditorFragment target;

  public TextEditorFragment_ViewBinding(TextEditorFragment target, View source) {
    this.target = target;

    target.mToolbar = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.tool_bar, "field 'mToolbar'", Toolbar.class);
    target.kickMeToDone = butterknife.internal.Utils.findRequiredView(source, R.id.kickMeToDone, "field 'kickMeToDone'");
    target.mFontSelectBtn = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.font_select_btn, "field 'mFontSelectBtn'", AppCompatButton.class);
  }

  @Override
  public void unbind() {
    TextEditorFragment target = this.target;
    // target is nulled before the fields, so a repeated unbind is detected and rejected with an
    // exception.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mToolbar = null;
    target.kickMeToDone = null;
    target.mFontSelectBtn = null;
  }
}
