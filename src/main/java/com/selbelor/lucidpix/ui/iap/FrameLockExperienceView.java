/*
 * Bottom panel that shows one locked frame (image plus "Comic <name>" label) with a close button
 * and a call-to-action button. Tapping the call-to-action opens a confirmation dialog, and its
 * positive button launches a text share chooser. A local broadcast with the chooser action then
 * tells the listener the share happened. onFinishInflate binds the views, subscribes to clicks and
 * registers the receiver; release undoes all of that. show and hide slide the inner layout, and
 * every user step logs an analytics event tagged with the current source.
 */
package com.selbelor.lucidpix.ui.iap;

import timber.log.Timber;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bumptech.glide.Glide;
import com.jakewharton.rxbinding3.view.RxView;
import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.data.config.RemoteConfigManager;
import com.selbelor.lucidpix.data.repository.FrameLockRepository;
import com.selbelor.lucidpix.data.repository.FrameLockRepositoryImpl;
import com.selbelor.lucidpix.receiver.ShareBroadcastReceiver;
import com.selbelor.lucidpix.utils.ShareUtils;
import com.selbelor.lucidpix.utils.analytics.AnalyticsHub;

import io.reactivex.disposables.CompositeDisposable;

import java.util.concurrent.TimeUnit;

import kotlin.Unit;

public class FrameLockExperienceView extends ConstraintLayout {
  private Unbinder unbinder;
  /**
   * Registered in onFinishInflate and unregistered and nulled in release, so it exists only
   * between those two calls.
   */
  private ShareReceiver shareReceiver;
  /**
   * At most one dialog is held; dismissDialog closes it and sets this back to null.
   */
  private AlertDialog dialog;
  private Listener listener;
  private FrameLockRepository frameLockRepository;
  private CompositeDisposable disposables;

  @BindView(R.id.lockframe_experience_root) View mRoot;
  @BindView(R.id.empty_view) View mEmptyView;
  @BindView(R.id.lockframe_layout) View mMainLayout;
  @BindView(R.id.frame_img) ImageView mFrameImageView;
  @BindView(R.id.frame_name) TextView mFrameNameView;
  @BindView(R.id.close_btn) ImageButton mCloseBtn;
  @BindView(R.id.cta_btn) Button mCtaBtn;

  /**
   * Keeps the last Integer passed to setFrame; release resets it to 0.
   */
  @DrawableRes private int frameResId;
  private String frameName;
  /**
   * Maps to the analytics source: 0 is capture, 1 generate3D, 2 save, anything else unknown.
   */
  private int source = 0;

  public FrameLockExperienceView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Of the repository, only isFrameLockExperienceEnabled is read, in dismissIfShown.
    frameLockRepository = new FrameLockRepositoryImpl(getContext());
    disposables = new CompositeDisposable();
  }

  @Override protected void onFinishInflate() {
    super.onFinishInflate();
    // Binding must run first, because the subscriptions below read the bound button and empty
    // views.
    unbinder = ButterKnife.bind(this);
    // Empty-area clicks are subscribed only so they are consumed. Close and call-to-action use
    // throttleFirst(600 ms): taps at 0 ms and 400 ms give one event, while taps at 0 ms and 700 ms
    // give two.
    disposables.addAll(RxView.clicks(mEmptyView).subscribe(FrameLockExperienceView::onEmptyViewClicked),
        RxView.clicks(mCloseBtn)
            .throttleFirst(600L, TimeUnit.MILLISECONDS)
            .subscribe(this::onCloseClicked),
        RxView.clicks(mCtaBtn)
            .throttleFirst(600L, TimeUnit.MILLISECONDS)
            .subscribe(this::onCtaClicked));

    // The receiver fires only for this action, and only through LocalBroadcastManager, not
    // system-wide broadcasts.
    shareReceiver = new FrameLockExperienceView.ShareReceiver();
    LocalBroadcastManager.getInstance(getContext())
        .registerReceiver(shareReceiver,
            new IntentFilter("lucidpix.intent.action.CLICKED_CHOOSER_APP"));
  }

  public final void dismissIfShown() {
    // Acts only when the feature is enabled and the view is VISIBLE; the view becomes GONE only
    // when the slide-out animation ends.
    if (frameLockRepository.isFrameLockExperienceEnabled() && isExperienceShown()) {
      hide();
      if (null != listener) {
        listener.onDismissed();
      }
    }
  }

  // Swallows clicks on the empty area.
  private static void onEmptyViewClicked(Unit unit) {
  }

  /**
   * Close does not hide the panel itself; the listener decides what happens.
   */
  private void onCloseClicked(Unit unit) {
    if (null != listener) {
      listener.onClose();
    }
    logEvent("iap_experi_cancel");
  }

  private void onCtaClicked(Unit unit) {
    // Any earlier dialog is closed and dropped before a new one replaces it.
    if (this.dialog != null) {
      dismissDialog();
    }
    dialog = new AlertDialog.Builder(getContext()).setView(R.layout.dialog_message_lock_frame_experience)
        .setPositiveButton(R.string.share_title, (dialogInterface, which) -> onShareClicked(dialogInterface, which))
        .setNegativeButton(R.string.share_cancel, (dialogInterface, which) ->  onCancelClicked(dialogInterface, which))
        .setCancelable(false)
        .create();
    // Button colors are set on show because the dialog buttons exist only after it is shown.
    dialog.setOnShowListener(dialogInterface ->  onDialogShown(dialogInterface));
    if (dialog != null) {
      dialog.show();
    }
    logEvent("iap_experi_cta");
  }

  private void onShareClicked(DialogInterface dialogInterface, int i) {
    dismissDialog();

    Context context = getContext();
    String title = getShareTitle();

    Intent shareIntent = new Intent(Intent.ACTION_SEND);
    // The shared text is the two remote-config strings joined with no separator.
    shareIntent.putExtra(Intent.EXTRA_TEXT,
        RemoteConfigManager.getInstance().remoteConfig.getString("iap_experiment_lock_frame_share_content")
            + RemoteConfigManager.getInstance().remoteConfig.getString("iap_experiment_lock_frame_share_downloadlink"));
    shareIntent.setType("text/*");
    // The chooser receives this PendingIntent. Request code 0 with FLAG_UPDATE_CURRENT makes every
    // share reuse the same one.
    PendingIntent pendingIntent =
        PendingIntent.getBroadcast(context, 0, new Intent(context, ShareBroadcastReceiver.class),
            PendingIntent.FLAG_UPDATE_CURRENT);
    Intent chooser = ShareUtils.createChooserIntent(title, shareIntent, pendingIntent);
    if (shareIntent.resolveActivity(context.getPackageManager()) != null) {
      try {
        context.startActivity(chooser);
      } catch (Exception e) {
        // A failure to start the chooser is logged at info level and swallowed.
        Timber.i(e);
      }
    }
    logEvent("iap_experi_dialog_posi");
  }

  private void onCancelClicked(DialogInterface dialogInterface, int i) {
    dismissDialog();
    logEvent("iap_experi_dialog_nega");
  }

  private void onDialogShown(DialogInterface dialogInterface) {
    dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        .setTextColor(ResourcesCompat.getColor(getResources(), R.color.lucid_deep_blue, null));
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
        .setTextColor(ResourcesCompat.getColor(getResources(), R.color.lucid_deep_blue, null));
    logEvent("iap_experi_dialog");
  }

  public final void show() {
    logEvent("iap_experi_bottom_view");
    // The whole view must be visible before the inner layout can slide in.
    setVisibility(VISIBLE);
    slideIn(mMainLayout);
  }

  public final void hide() {
    slideOut(mMainLayout);
  }

  private void slideOut(View view) {
    // Moves the layout down by its own height over 150 ms. fillAfter keeps it at the end position.
    TranslateAnimation animation =
        new TranslateAnimation(0.0f, 0.0f, 0.0f, view.getHeight());
    animation.setDuration(150);
    animation.setInterpolator(new AccelerateInterpolator());
    animation.setFillAfter(true);
    animation.setAnimationListener(new Animation.AnimationListener() {
      @Override public void onAnimationStart(Animation animation) {
        // The dimmed backdrop is cleared as soon as the slide-out starts.
        mEmptyView.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.transparentColor, null));
      }

      @Override public void onAnimationEnd(Animation animation) {
        // The outer view turns GONE only here, so isExperienceShown stays true until the animation
        // ends.
        setVisibility(GONE);
      }

      @Override public void onAnimationRepeat(Animation animation) {
      }
    });
    view.startAnimation(animation);
    view.setVisibility(GONE);
  }

  private void slideIn(View view) {
    TranslateAnimation animation =
        new TranslateAnimation(0.0f, 0.0f, view.getHeight(), 0.0f);
    animation.setDuration(150);
    animation.setInterpolator(new DecelerateInterpolator());
    animation.setFillAfter(true);
    animation.setAnimationListener(new Animation.AnimationListener() {
      @Override public void onAnimationStart(Animation animation) {
      }

      @Override public void onAnimationEnd(Animation animation) {
        // The gray backdrop appears only after the layout has finished sliding in.
        mEmptyView.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.download_bg_gray, null));
      }

      @Override public void onAnimationRepeat(Animation animation) {
      }
    });
    view.startAnimation(animation);
    view.setVisibility(VISIBLE);
  }

  /**
   * Unregisters the receiver, closes any dialog, unbinds the views and clears the click
   * subscriptions. After this, the bound view fields are null.
   */
  public final void release() {
    LocalBroadcastManager.getInstance(getContext())
        .unregisterReceiver(shareReceiver);
    shareReceiver = null;
    if (dialog != null) {
      dismissDialog();
    }
    if (null != unbinder) {
      unbinder.unbind();
    }
    frameResId = 0;
    // clear disposes every subscription but leaves the container usable for new additions.
    disposables.clear();
  }

  public final boolean isExperienceShown() {
    return getVisibility() == VISIBLE;
  }

  /**
   * A non-Integer res keeps the previous frameResId, and that id is still loaded into the image
   * view.
   */
  public final void setFrame(Object res, String name) {
    if (res instanceof Integer) {
      frameResId = (int) res;
    }
    frameName = name;
    Glide.with(getContext()).load(Integer.valueOf(frameResId))
        .into(mFrameImageView);
    mFrameNameView.setText(getDesc());
  }

  private String getDesc() {
    return "Comic " + frameName;
  }

  private String getShareTitle() {
    return getResources().getString(R.string.share_via);
  }
  
  /**
   * Can be called with no dialog; it only nulls the field when one exists.
   */
  private void dismissDialog() {
    if (dialog != null) {
      if (dialog.isShowing()) {
        dialog.dismiss();
      }
      this.dialog = null;
    }
  }

  public void setListener(@NonNull final Listener listener) {
    this.listener = listener;
  }

  private String getSourceString() {
    if (source == 0) {
      return "capture";
    } else if (1 == source) {
      return "generate3D";
    } else if (2 == source) {
      return "save";
    } else {
      return "unknown";
    }
  }

  public void setSource(final int type) {
    source = type;
  }

  private void logEvent(final String action) {
    Bundle bundle = new Bundle();
    bundle.putString("source", getSourceString());
    // Every event carries this same fixed item name.
    bundle.putString("item_name", "lakshmipuja2");
    AnalyticsHub.logEventWithParams(action, bundle);
  }
  
  /**
   * onClose comes from the close button, onShared from ShareReceiver, and onDismissed from
   * dismissIfShown.
   */
  public interface Listener {
    void onClose();
    void onShared();
    void onDismissed();
  }

  /**
   * An inner class, so it can reach the enclosing view's listener. The share event is logged only
   * when a listener is set, and unlike logEvent it carries no source parameter.
   */
  public final class ShareReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(final Context context, final Intent intent) {
      if (listener != null) {
        listener.onShared();
        Bundle bundle = new Bundle();
        bundle.putString("item_name", "lakshmipuja2");
        AnalyticsHub.logEventWithParams("iap_experi_share", bundle);
      }
    }
  }
}
