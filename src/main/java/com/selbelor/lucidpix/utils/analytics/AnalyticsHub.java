/*
 * Fans analytics calls out to every registered backend. The static methods forward to a private
 * dispatcher that loops over the shared delegate list in registration order, so code logs an event
 * once and each backend added through addDelegate receives it. With no delegates registered, every
 * call does nothing. Backends extend AnalyticsDelegate and override only the calls they handle.
 */
package com.selbelor.lucidpix.utils.analytics;

import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AnalyticsHub {
  /**
   * CopyOnWriteArrayList lets a delegate be added while another thread is looping in the
   * dispatcher; a loop already running keeps seeing the list as it was when the loop began.
   */
  private static final List<AnalyticsDelegate> delegates = new CopyOnWriteArrayList<>();
  private static final AnalyticsDelegate dispatcher = new AnalyticsDelegate() {
    @Override
    public void logEvent(String event) {
      // An exception thrown by one delegate ends the loop, so delegates later in the list miss
      // that call.
      for (AnalyticsDelegate delegate : delegates) {
        delegate.logEvent(event);
      }
    }

    @Override
    public void logEventWithParams(String event, Bundle extras) {
      for (AnalyticsDelegate delegate : delegates) {
        delegate.logEventWithParams(event, extras);
      }
    }

    @Override
    public void setUserProperty(String propertyName, String propertyValue) {
      for (AnalyticsDelegate delegate : delegates) {
        delegate.setUserProperty(propertyName, propertyValue);
      }
    }

    @Override
    public void logEventWithIntParam(String event, String paramName, Integer paramValue) {
      for (AnalyticsDelegate delegate : delegates) {
        delegate.logEventWithIntParam(event, paramName, paramValue);
      }
    }

    @Override
    public void logEventWithStringParam(String event, String paramName, String paramValue) {
      for (AnalyticsDelegate delegate : delegates) {
        delegate.logEventWithStringParam(event, paramName, paramValue);
      }
    }

    @Override
    public void logPurchase(String event, Bundle extras) {
      for (AnalyticsDelegate delegate : delegates) {
        delegate.logPurchase(event, extras);
      }
    }

    @Override
    public void logScreen(String screenName, String screenClass) {
      for (AnalyticsDelegate delegate : delegates) {
        delegate.logScreen(screenName, screenClass);
      }
    }
  };

  public static void addDelegate(AnalyticsDelegate delegate) {
    // Registering the dispatcher would make every call loop back into itself without end.
    if (delegate == dispatcher) {
      throw new IllegalArgumentException("Cannot use delegate itself");
    }
    synchronized (delegates) {
      // Duplicates are not checked, so a delegate added twice receives every call twice.
      delegates.add(delegate);
    }
  }

  public static void logEvent(String event) {
    dispatcher.logEvent(event);
  }

  public static void logEventWithParams(String event, Bundle params) {
    dispatcher.logEventWithParams(event, params);
  }

  public static void setUserProperty(String propertyName, String propertyValue) {
    dispatcher.setUserProperty(propertyName, propertyValue);
  }

  public static void logEventWithIntParam(String event, String paramName, Integer paramValue) {
    dispatcher.logEventWithIntParam(event, paramName, paramValue);
  }

  public static void logEventWithStringParam(String event, String paramName, String paramValue) {
    dispatcher.logEventWithStringParam(event, paramName, paramValue);
  }

  public static void logPurchase(String event, Bundle extras) {
    dispatcher.logPurchase(event, extras);
  }

  public static void logScreen(String screenName, String screenClass) {
    dispatcher.logScreen(screenName, screenClass);
  }

  /**
   * Every default body is empty, so a call a backend does not override is silently dropped for
   * that backend; for example AppsFlyerTracker leaves setUserProperty and logScreen unhandled.
   */
  public abstract static class AnalyticsDelegate {
    public void logEvent(String name) {
    }

    public void logEventWithParams(String name, Bundle extra) {
    }

    public void setUserProperty(String propertyName, String propertyValue) {
    }

    public void logEventWithIntParam(String event, String paramName, Integer paramValue) {
    }

    public void logEventWithStringParam(String event, String paramName, String paramValue) {
    }

    public void logPurchase(String event, Bundle bundle) {
    }

    public void logScreen(String screenName, String screenClass) {
    }
  }
}
