/*
 * Fills SceneFragment's bound view fields by looking up each id in the given root view and
 * checking its type. Each lookup fails with an exception that names the field if the id is absent
 * or the view has another type. unbind sets every field back to null and drops the target. A
 * second unbind call throws, because the cleared target marks the binding as spent.
 */
package com.selbelor.lucidpix.ui.base.scene;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.constraintlayout.widget.Guideline;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.selbelor.lucidpix.R;

public class SceneFragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which is how a repeated unbind is detected.
   */
  private SceneFragment target;

  public SceneFragment_ViewBinding(SceneFragment target, View source) {
    this.target = target;

    target.mViewerHolderLayout = Utils.findRequiredViewAsType(source, R.id.fragment_container, "field 'mViewerHolderLayout'", ConstraintLayout.class);
    target.mViewerLoadingCoverLayout = Utils.findRequiredViewAsType(source, R.id.loading_container, "field 'mViewerLoadingCoverLayout'", ConstraintLayout.class);
    target.mWarningGroup = Utils.findRequiredViewAsType(source, R.id.group_viewer_error, "field 'mWarningGroup'", Group.class);
    // Bound as a plain View, so no type check applies to the retry button.
    target.mRetry = Utils.findRequiredView(source, R.id.error_retry, "field 'mRetry'");
    target.mWatermark = Utils.findRequiredViewAsType(source, R.id.preview_water_mark, "field 'mWatermark'", ImageView.class);
    target.mMovePhoneGroup = Utils.findRequiredViewAsType(source, R.id.group_viewer_hint, "field 'mMovePhoneGroup'", Group.class);
    target.mMovePhoneText = Utils.findRequiredViewAsType(source, R.id.move_photo_text, "field 'mMovePhoneText'", TextView.class);
    target.mMovePhoneGif = Utils.findRequiredViewAsType(source, R.id.move_photo_gif, "field 'mMovePhoneGif'", ImageView.class);
    target.mEnlarge = Utils.findRequiredViewAsType(source, R.id.icon_enlarge, "field 'mEnlarge'", ImageView.class);
    target.mIconTextEditor = Utils.findRequiredViewAsType(source, R.id.icon_edit_text, "field 'mIconTextEditor'", ImageView.class);
    target.mIconFaceEditor = Utils.findRequiredViewAsType(source, R.id.icon_edit_face, "field 'mIconFaceEditor'", ImageView.class);
    target.mIconFilterEditor = Utils.findRequiredViewAsType(source, R.id.icon_edit_filter, "field 'mIconFilterEditor'", ImageView.class);
    target.mTopVisibleBound = Utils.findRequiredViewAsType(source, R.id.crop_top_line, "field 'mTopVisibleBound'", Guideline.class);
    target.mBotVisibleBound = Utils.findRequiredViewAsType(source, R.id.crop_btm_line, "field 'mBotVisibleBound'", Guideline.class);
  }

  @Override
  public void unbind() {
    SceneFragment target = this.target;
    // A second call finds the target already null and throws rather than clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After unbind, code in SceneFragment that reads these fields without a null check will fail,
    // so unbind must follow the last use of the views.
    target.mViewerHolderLayout = null;
    target.mViewerLoadingCoverLayout = null;
    target.mWarningGroup = null;
    target.mRetry = null;
    target.mWatermark = null;
    target.mMovePhoneGroup = null;
    target.mMovePhoneText = null;
    target.mMovePhoneGif = null;
    target.mEnlarge = null;
    target.mIconTextEditor = null;
    target.mIconFaceEditor = null;
    target.mIconFilterEditor = null;
    target.mTopVisibleBound = null;
    target.mBotVisibleBound = null;
  }
}
