/*
 * Finds each view of the post preview screen by resource id inside the source view and stores it
 * in the matching field of the activity, then clears those fields again on unbind. The constructor
 * must run before the activity reads any of these fields, and unbind works only once per binding
 * object.
 */
package com.selbelor.lucidpix.ui.post2Gallery.post.preview;

import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputLayout;
import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.ui.base.widget.CustomEditText;

public class PostPreviewActivity_ViewBinding implements Unbinder {
    private PostPreviewActivity target;

    public PostPreviewActivity_ViewBinding(PostPreviewActivity target, View source) {
        // Kept so unbind can later reach the same activity; it is the only state this object
        // holds.
        this.target = target;

        // Each required lookup fails at once with an exception that names the field if the id is
        // absent from the source layout or the view is not of the given class.
        target.mPostPreviewRoot = Utils.findRequiredViewAsType(source, R.id.post_preview_root,
                "field 'mPostPreviewRoot'", ConstraintLayout.class);
        target.mToolbar = Utils.findRequiredViewAsType(source, R.id.tool_bar,
                "field 'mToolbar'", Toolbar.class);
        target.mToolbarTitle = Utils.findRequiredViewAsType(source, R.id.toolbar_title,
                "field 'mToolbarTitle'", TextView.class);
        target.mContentLayout = Utils.findRequiredViewAsType(source, R.id.post_preview_content,
                        "field 'mContentLayout'", ConstraintLayout.class);
        // Uses the untyped lookup because the field is a plain View, so only presence is checked,
        // not class.
        target.mPreviewBottomLayout = Utils.findRequiredView(source, R.id.post_bottom_layout,
                "field 'mPreviewBottomLayout'");
        target.mSubmit = Utils.findRequiredViewAsType(source, R.id.post_btn,
                "field 'mSubmit'", AppCompatButton.class);
        target.mTextInputLayout = Utils.findRequiredViewAsType(source, R.id.post_caption_layout,
                "field 'mTextInputLayout'", TextInputLayout.class);
        target.mCaptionInput = Utils.findRequiredViewAsType(source, R.id.caption_input,
                "field 'mCaptionInput'", CustomEditText.class);
        target.mPrivacySwitch = Utils.findRequiredViewAsType(source, R.id.switch_public,
                "field 'mPrivacySwitch'", Switch.class);
        target.mSaveSwitch = Utils.findRequiredViewAsType(source, R.id.switch_save,
                "field 'mSaveSwitch'", Switch.class);
        // Like the bottom layout, this cover is bound as a plain View with no type check.
        target.mBottomLoadingCover = Utils.findRequiredView(source, R.id.bottom_loading_cover,
                "field 'mBottomLoadingCover'");
    }

    @Override
    public void unbind() {
        PostPreviewActivity target = this.target;
        // A second unbind call, or one after the target is cleared, throws instead of silently
        // doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Cleared before the fields so that any later unbind hits the guard above.
        this.target = null;

        // Nulling every field drops the activity's references to the bound views once the screen
        // is torn down.
        target.mPostPreviewRoot = null;
        target.mToolbar = null;
        target.mToolbarTitle = null;
        target.mContentLayout = null;
        target.mPreviewBottomLayout = null;
        target.mSubmit = null;
        target.mTextInputLayout = null;
        target.mCaptionInput = null;
        target.mPrivacySwitch = null;
        target.mSaveSwitch = null;
        target.mBottomLoadingCover = null;
    }
}
