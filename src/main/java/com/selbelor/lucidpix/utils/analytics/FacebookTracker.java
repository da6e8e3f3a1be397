package com.selbelor.lucidpix.utils.analytics;

import android.os.Bundle;
import android.util.Log;

import com.facebook.appevents.g_2;
import com.facebook.appevents.h_2;
import com.selbelor.lucidpix.LucidPixApplication;
import com.selbelor.lucidpix.utils.analytics.AnalyticsHub.AnalyticsDelegate;

import java.math.BigDecimal;
import java.util.Currency;

import timber.log.Timber;

/**
 * setUserProperty and logScreen keep the base no-op behaviour, so they never reach Facebook.
 */
public final class FacebookTracker extends AnalyticsDelegate {
  private g_2 facebookLogger;

  public FacebookTracker() {
    facebookLogger = g_2.a(LucidPixApplication.getAppContext());
  }

  @Override
  public void logEvent(String event) {
    facebookLogger.a(event, null);
  }

  @Override
  public void logEventWithParams(String event, Bundle params) {
    facebookLogger.a(event, params);
  }

  @Override
  public void logEventWithIntParam(String event, String paramName, Integer paramValue) {
    Bundle params = new Bundle();
    // Unboxing requires a non-null paramValue, or putInt throws.
    params.putInt(paramName, paramValue);
    facebookLogger.a(event, params);
  }

  @Override
  public void logEventWithStringParam(String event, String paramName, String paramValue) {
    Bundle params = new Bundle();
    params.putString(paramName, paramValue);
    facebookLogger.a(event, params);
  }

  /**
   * The event argument is used only in the error log. A missing "price" becomes 0. A null or
   * unrecognised currency code makes Currency.getInstance throw; the outer catch then logs the
   * error and the purchase is dropped.
   */
  @Override
  public void logPurchase(String event, Bundle bundle) {
    try {
      BigDecimal purchaseAmount = BigDecimal.valueOf(bundle.getDouble("price"));
      Currency currency = Currency.getInstance(bundle.getString("currency"));
      h_2 loggerImpl = facebookLogger.a;
      // skipped when the SDK's crash shield has disabled this logger
      if (!com.facebook.internal.a.b.a_2.a(loggerImpl)) {
        try {
          if (com.facebook.appevents.e.d.b()) {
            Log.w(h_2.a, "You are logging purchase events while auto-logging of in-app purchase is enabled in the SDK. Make sure you don't log duplicate events");
          }
          loggerImpl.a(purchaseAmount, currency, bundle, false);
        } catch (Throwable t) {
          com.facebook.internal.a.b.a_2.a(t, loggerImpl);
        }
      }
    } catch (Exception e) {
      Timber.e(e, "logPurchase error: %s = %s", event == null ? "null" : event, bundle != null ? bundle.toString() : "null");
    }
  }
}
