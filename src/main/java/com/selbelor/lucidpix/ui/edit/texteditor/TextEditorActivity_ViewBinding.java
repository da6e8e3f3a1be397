/*
 * Wires the text editor activity's views into its fields. The constructor looks up nine views by
 * id under the source view and casts each to its expected type: the root layout, toolbar, photo
 * editor view, two containers, delete icon, add-hint view, completion button and subscribe view.
 * unbind nulls the same nine fields and may run only once.
 */
package com.selbelor.lucidpix.ui.edit.texteditor;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;

import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.ui.preview.view.PremiumSubscribeView;

import ja.burhanrashid52.photoeditor.PhotoEditorView;

public class TextEditorActivity_ViewBinding implements Unbinder {
  private TextEditorActivity target;

  /**
   * Each findRequiredView call throws, naming the field in its message, when the id is absent or
   * the view has the wrong type. The source layout must therefore contain all nine ids.
   */
  public TextEditorActivity_ViewBinding(TextEditorActivity target, View source) {
    this.target = target;

    target.mLayoutRoot = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.photo_edit_txt_root, "field 'mLayoutRoot'", ConstraintLayout.class);
    target.mToolbar = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.tool_bar, "field 'mToolbar'", Toolbar.class);
    target.mPhotoEditorView = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.text_editor_holder, "field 'mPhotoEditorView'", PhotoEditorView.class);
    target.mBottomLayout = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.edit_text_bottom_layout, "field 'mBottomLayout'", ViewGroup.class);
    target.deleteTextRoot = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.deleteTextRoot, "field 'deleteTextRoot'", ViewGroup.class);
    target.deleteTextIcon = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.deleteTextIcon, "field 'deleteTextIcon'", ImageView.class);
    target.mTextAddHint = butterknife.internal.Utils.findRequiredView(source, R.id.text_editor_add_hint_layout, "field 'mTextAddHint'");
    target.textEditCompleted = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.textEditCompleted, "field 'textEditCompleted'", Button.class);
    target.mPremiumSubscribeView = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.premium_subscribe_bottom_layout, "field 'mPremiumSubscribeView'", PremiumSubscribeView.class);
  }

  @Override
  public void unbind() {
    TextEditorActivity target = this.target;
    // A second unbind throws because target is cleared first. Nulling the fields afterwards
    // releases the activity's references to these views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLayoutRoot = null;
    target.mToolbar = null;
    target.mPhotoEditorView = null;
    target.mBottomLayout = null;
    target.deleteTextRoot = null;
    target.deleteTextIcon = null;
    target.mTextAddHint = null;
    target.textEditCompleted = null;
    target.mPremiumSubscribeView = null;
  }
}
