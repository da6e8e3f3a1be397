/*
 * Connects each view field of Share2GalleryActivity to its view in the activity layout and later
 * releases them. The constructor looks up every id in the given source view and casts it to the
 * field's type; unbind clears the same fields and may run only once.
 */
package com.selbelor.lucidpix.ui.share2gallery;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;

import butterknife.Unbinder;

import com.google.android.material.textfield.TextInputLayout;
import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.ui.base.widget.CustomEditText;

/**
 * Holds the activity until unbind; a null target marks the binding as already released.
 */
public class Share2GalleryActivity_ViewBinding implements Unbinder {
  private Share2GalleryActivity target;

  /**
   * Every lookup is required: a missing id or a view of another type throws, naming the quoted
   * field, so the layout must contain all thirteen views.
   */
  public Share2GalleryActivity_ViewBinding(Share2GalleryActivity target, View source) {
    this.target = target;

    target.mRootLayout = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.activity_container, "field 'mRootLayout'", ConstraintLayout.class);
    target.mToolBar = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolBar'", Toolbar.class);
    target.mAlternativeGroup = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.block_alternative, "field 'mAlternativeGroup'", Group.class);
    target.mInputGroup = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.block_input, "field 'mInputGroup'", Group.class);
    target.mFetchPhoto = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.fetch_3d_photo, "field 'mFetchPhoto'", AppCompatButton.class);
    target.mSubmit = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.submit, "field 'mSubmit'", AppCompatButton.class);
    target.mTextInputLayout = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.post_name_root, "field 'mTextInputLayout'", TextInputLayout.class);
    target.mTitleH1 = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.title_h1, "field 'mTitleH1'", TextView.class);
    target.mTitleH2 = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.title_h2, "field 'mTitleH2'", TextView.class);
    target.mOrText = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.or_divider_text, "field 'mOrText'", TextView.class);
    target.mTitleInput = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.post_name, "field 'mTitleInput'", CustomEditText.class);
    target.mColorLayout = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.post_color_image, "field 'mColorLayout'", ConstraintLayout.class);
    target.mDepthLayout = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.post_depth_image, "field 'mDepthLayout'", ConstraintLayout.class);
  }

  @Override
  public void unbind() {
    Share2GalleryActivity target = this.target;
    // A second unbind throws instead of clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields drops the activity's references to its views, so code that reads them
    // after unbinding must allow for null, as onDestroy's check on mTitleInput does.
    target.mRootLayout = null;
    target.mToolBar = null;
    target.mAlternativeGroup = null;
    target.mInputGroup = null;
    target.mFetchPhoto = null;
    target.mSubmit = null;
    target.mTextInputLayout = null;
    target.mTitleH1 = null;
    target.mTitleH2 = null;
    target.mOrText = null;
    target.mTitleInput = null;
    target.mColorLayout = null;
    target.mDepthLayout = null;
  }
}
