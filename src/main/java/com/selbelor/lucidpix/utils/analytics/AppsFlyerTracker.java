/*
 * Forwards hub analytics calls to AppsFlyer. Each call's parameters become a string-to-object map
 * that trackEvent sends with the application context. setUserProperty and logScreen are not
 * overridden, so they are ignored here.
 */
package com.selbelor.lucidpix.utils.analytics;

import android.content.Context;
import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerTrackingRequestListener;
import com.selbelor.lucidpix.LucidPixApplication;
import com.selbelor.lucidpix.utils.analytics.AnalyticsHub.AnalyticsDelegate;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import timber.log.Timber;

public final class AppsFlyerTracker extends AnalyticsDelegate {
  private AppsFlyerLib appsFlyer;
  private Context appContext;

  public AppsFlyerTracker() {
    appsFlyer = AppsFlyerLib.getInstance();
    appContext = LucidPixApplication.getAppContext();
  }

  private void trackEvent(String str, Map<String, Object> eventValue) {
    try {
      // Any exception from the SDK call is caught and logged, and a failed request only logs its
      // description, so tracking errors do not reach the caller.
      appsFlyer.trackEvent(appContext, str, eventValue, new AppsFlyerTrackingRequestListener() {
        @Override
        public void onTrackingRequestSuccess() {
        }

        @Override
        public void onTrackingRequestFailure(String description) {
          Timber.d("onTrackingRequestFailure: " + description);
        }
      });
    } catch (Exception e) {
      Timber.e(e);
    }
  }

  @Override
  public void logEvent(String s) {
    trackEvent(s, null);
  }

  @Override
  public void logEventWithParams(String s, Bundle bundle) {
    Map<String, Object> eventValue = new HashMap<>();
    // Copies every Bundle entry under its own key; bundle must not be null, because keySet is
    // called on it directly.
    Iterator<String> iterator = bundle.keySet().iterator();
    if (iterator != null) {
      while (iterator.hasNext()) {
        String key = iterator.next();
        eventValue.put(key, bundle.get(key));
      }
    }
    trackEvent(s, eventValue);
  }

  @Override
  public void logEventWithIntParam(String event, String paramName, Integer level) {
    Map<String, Object> eventValue = new HashMap<>();
    eventValue.put(paramName, level);
    trackEvent(event, eventValue);
  }

  @Override
  public void logEventWithStringParam(String event, String paramName, String paramValue) {
    Map<String, Object> eventValue = new HashMap<>();
    eventValue.put(paramName, paramValue);
    trackEvent(event, eventValue);
  }

  @Override
  public void logPurchase(String event, Bundle extras) {
    Map<String, Object> eventValue = new HashMap<>();
    // The incoming event name is ignored and purchases are always sent as af_purchase; a missing
    // price is read as 0.0 and missing strings as null.
    eventValue.put("af_revenue", extras.getDouble("price"));
    eventValue.put("af_content_type", extras.getString("type"));
    eventValue.put("af_content_id", extras.getString("item_name"));
    eventValue.put("af_currency", extras.getString("currency"));
    trackEvent("af_purchase", eventValue);
  }
}
