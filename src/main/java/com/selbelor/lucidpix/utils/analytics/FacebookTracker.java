/*
 * Forwards hub analytics calls to a Facebook AppEventsLogger created once from the application
 * context, packing single parameters into a Bundle. setUserProperty and logScreen keep their empty
 * defaults.
 */
package com.selbelor.lucidpix.utils.analytics;

import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;
import com.selbelor.lucidpix.LucidPixApplication;
import com.selbelor.lucidpix.utils.analytics.AnalyticsHub.AnalyticsDelegate;

import java.math.BigDecimal;
import java.util.Currency;

import timber.log.Timber;

public final class FacebookTracker extends AnalyticsDelegate {
  private AppEventsLogger facebookLogger;

  public FacebookTracker() {
    facebookLogger = AppEventsLogger.newLogger(LucidPixApplication.getAppContext());
  }

  @Override
  public void logEvent(String event) {
    facebookLogger.logEvent(event, null);
  }

  @Override
  public void logEventWithParams(String event, Bundle params) {
    facebookLogger.logEvent(event, params);
  }

  @Override
  public void logEventWithIntParam(String event, String paramName, Integer paramValue) {
    Bundle params = new Bundle();
    // putInt unboxes paramValue, so a null value throws here.
    params.putInt(paramName, paramValue);
    facebookLogger.logEvent(event, params);
  }

  @Override
  public void logEventWithStringParam(String event, String paramName, String paramValue) {
    Bundle params = new Bundle();
    params.putString(paramName, paramValue);
    facebookLogger.logEvent(event, params);
  }

  @Override
  public void logPurchase(String event, Bundle bundle) {
    try {
      // A missing price becomes 0, and a null or unrecognized currency code makes
      // Currency.getInstance throw; the catch logs the event and bundle, so the purchase is
      // dropped and the caller does not crash.
      BigDecimal purchaseAmount = BigDecimal.valueOf(bundle.getDouble("price"));
      Currency currency = Currency.getInstance(bundle.getString("currency"));
      facebookLogger.logPurchase(purchaseAmount, currency, bundle);
    } catch (Exception e) {
      Timber.e(e, "logPurchase error: %s = %s", event == null ? "null" : event, bundle != null ? bundle.toString() : "null");
    }
  }
}
