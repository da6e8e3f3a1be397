/*
 * Sends hub analytics calls to Firebase Analytics and, at construction, records a fixed set of
 * user properties about the build and device. The constructor reads the device ID from
 * ActivityLauncher, checks for a rotation-vector sensor, fills properties from AppBuildInfo and
 * DeviceMemoryUtils, and sets the Firebase user ID when the user is signed in. logPurchase keeps
 * its empty default, so purchases are not sent to Firebase.
 */
package com.selbelor.lucidpix.utils.analytics;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.selbelor.lucidpix.utils.ActivityLauncher;
import com.selbelor.lucidpix.utils.DeviceMemoryUtils;
import com.selbelor.lucidpix.utils.analytics.AnalyticsHub.AnalyticsDelegate;

import java.util.List;
import java.util.Objects;

public final class FirebaseTracker extends AnalyticsDelegate {
  private FirebaseAnalytics firebaseAnalytics;
  private String installSource;
  private boolean hasRotationSensor;

  public FirebaseTracker(Context context) {
    firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    installSource = ActivityLauncher.getDeviceId(context);
    SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    // Throws NullPointerException if the sensor service is unavailable, so construction fails
    // instead of reporting that there is no sensor.
    Objects.requireNonNull(sensorManager);
    List<Sensor> listOfSensors = sensorManager.getSensorList(Sensor.TYPE_ROTATION_VECTOR);
    // A null or empty sensor list means there is no rotation-vector sensor.
    hasRotationSensor = listOfSensors != null && !listOfSensors.isEmpty();

    AppBuildInfo appBuildInfo = new AppBuildInfo();
    firebaseAnalytics.setUserProperty("android_app_version", AppBuildInfo.getAppVersion());
    firebaseAnalytics.setUserProperty("android_app_version_code", AppBuildInfo.getAppVersionCode());
    firebaseAnalytics.setUserProperty("lucidpix_camera_depth", AppBuildInfo.getCameraFlags());
    firebaseAnalytics.setUserProperty("dev_production_user", AppBuildInfo.getEnvironmentLabel());
    // The device ID counts as internal only when it exactly matches an entry in AppBuildInfo's
    // hash list.
    firebaseAnalytics.setUserProperty("internal_external_user", AppBuildInfo.isKnownHash(installSource) ? "Internal users" : "External users");
    firebaseAnalytics.setUserProperty("rotation_sensor", hasRotationSensor ? "true" : "false");
    firebaseAnalytics.setUserProperty("opengl_version", AppBuildInfo.getOpenGlVersion());
    firebaseAnalytics.setUserProperty("user_group", AppBuildInfo.getUserGroup());
    firebaseAnalytics.setUserProperty("user_category", AppBuildInfo.getUserCategory());
    firebaseAnalytics.setUserProperty("low_end_memory", DeviceMemoryUtils.isLowMemoryDevice() ? "true" : "false");
    if (ActivityLauncher.isSignedIn()) {
      // getCurrentUser is checked before use because the signed-in state comes from
      // ActivityLauncher, and the user ID is set only when a non-empty uid is found.
      String uid = FirebaseAuth.getInstance().getCurrentUser() != null ? FirebaseAuth.getInstance().getCurrentUser().getUid() : "";
      if (!TextUtils.isEmpty(uid)) {
        firebaseAnalytics.setUserId(uid);
      }
    }
  }

  @Override
  public void logEvent(String event) {
    firebaseAnalytics.logEvent(event, null);
  }

  @Override
  public void logEventWithParams(String event, Bundle bundle) {
    firebaseAnalytics.logEvent(event, bundle);
  }

  @Override
  public void setUserProperty(String propertyName, String propertyValue) {
    firebaseAnalytics.setUserProperty(propertyName, propertyValue);
  }

  @Override
  public void logEventWithIntParam(String event, String paramName, Integer paramValue) {
    Bundle params = new Bundle();
    // putInt unboxes paramValue, so a null value throws here.
    params.putInt(paramName, paramValue);
    firebaseAnalytics.logEvent(event, params);
  }

  @Override
  public void logEventWithStringParam(String event, String paramName, String paramValue) {
    Bundle params = new Bundle();
    params.putString(paramName, paramValue);
    firebaseAnalytics.logEvent(event, params);
  }

  @Override
  public void logScreen(String screenName, String screenClass) {
    Bundle bundle = new Bundle();
    bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
    bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, screenClass);
    firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    // Each logScreen sends two events: the standard screen_view, then a second event named by the
    // SCREEN_NAME parameter constant that carries the screen name under "name".
    this.logEventWithStringParam(FirebaseAnalytics.Param.SCREEN_NAME, "name", screenName);
  }
}
