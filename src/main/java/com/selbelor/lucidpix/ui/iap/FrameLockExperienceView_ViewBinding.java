/*
 * Connects FrameLockExperienceView's seven annotated fields to the views with matching ids, and
 * clears them again on unbind. Each lookup requires the view to exist, and the typed lookups also
 * check its class. The binder keeps the target until unbind, so a second unbind has no target and
 * throws.
 */
package com.selbelor.lucidpix.ui.iap;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.selbelor.lucidpix.R;

public class FrameLockExperienceView_ViewBinding implements Unbinder {
  private FrameLockExperienceView target;

  /**
   * Lookups search under source. A missing id or wrong type fails here, and the quoted field name
   * appears in the error message.
   */
  @UiThread public FrameLockExperienceView_ViewBinding(FrameLockExperienceView target, View source) {
    this.target = target;

    target.mRoot = Utils.findRequiredView(source, R.id.lockframe_experience_root, "field 'mRoot'");
    target.mEmptyView = Utils.findRequiredView(source, R.id.empty_view, "field 'mEmptyView'");
    target.mMainLayout = Utils.findRequiredView(source, R.id.lockframe_layout, "field 'mMainLayout'");
    target.mFrameImageView = Utils.findRequiredViewAsType(source, R.id.frame_img, "field 'mFrameImageView'", ImageView.class);
    target.mFrameNameView = Utils.findRequiredViewAsType(source, R.id.frame_name, "field 'mFrameNameView'", TextView.class);
    target.mCloseBtn = Utils.findRequiredViewAsType(source, R.id.close_btn, "field 'mCloseBtn'", ImageButton.class);
    target.mCtaBtn = Utils.findRequiredViewAsType(source, R.id.cta_btn, "field 'mCtaBtn'", Button.class);
  }

  @CallSuper @Override public void unbind() {
    FrameLockExperienceView target = this.target;
    // The target is nulled on the first unbind, so any later call throws instead of silently
    // clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRoot = null;
    target.mEmptyView = null;
    target.mMainLayout = null;
    target.mFrameImageView = null;
    target.mFrameNameView = null;
    target.mCloseBtn = null;
    target.mCtaBtn = null;
  }
}
