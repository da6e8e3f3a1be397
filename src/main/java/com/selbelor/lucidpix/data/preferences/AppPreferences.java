/*
 * Declares the app's settings contract: counters, one-time flags, timestamps, mask values and mesh
 * timing figures that screens read and update, plus client details sent with API calls.
 * getInstance builds a fresh SharedPrefsAppPreferences over the application context on each call,
 * so callers share state only through the preference files those objects open, not through one
 * common object.
 */
package com.selbelor.lucidpix.data.preferences;

import android.content.Context;

import com.selbelor.lucidpix.LucidPixApplication;

import java.util.Map;

public interface AppPreferences {
  /**
   * No caching: every call allocates a new implementation, whose constructor looks up all of its
   * preference files again.
   */
  static AppPreferences getInstance() {
    return new SharedPrefsAppPreferences(LucidPixApplication.getAppContext());
  }

  /**
   * The REST API's base URL setting; null or empty means the default host.
   */
  String getApiBaseUrl();

  /**
   * Who is calling the API: platform, OS version, device model and app version.
   */
  Map<String, String> getClientInfo();

  void markCloudUploadAgreed();
  boolean isCloudUploadAgreed();
  int getRateFiveStarDialogShowTimes();
  void setRateFiveStarNextShowTime(long time);
  long getRateFiveStarNextShowTime();
  int getThreeDPhotoSaveTimes();
  int getThreeDVideoSaveTimes();
  int getBackFromViewerTimes();
  int getAppUpdateDialogShowTimes();
  int getMaskValue(String maskName);
  void setMeshGenerateImageWidth(int imageWidth);
  void setMeshGenerateTime(long millis);
  void setMaskValue(String maskName, int value);
  /**
   * A picker value is kept under a different key from the mask value of the same name, so setting
   * one does not change the other.
   */
  int getMaskPickerValue(String maskName);
  void setMeshGenerateDepthWidth(int depthWidth);
  void setMaskPickerValue(String maskName, int value);
  void markPrivacyAgreementAccepted();
  void setAppUpdateDialogShowTimes(int times);
  void setDiwaliDailyNotiNextTs(long ts);

  void incrementThreeDPhotoSaveTimes();
  void incrementThreeDVideoSaveTimes();
  void incrementBackFromViewerTimes();
  void disableRateFiveStarDialog();
  void setAuthProvider(int provider);
  void incrementRateFiveStarDialogShowTimes();

  String getAppUpdateDialogShowRound();
  void setAppUpdateDialogShowRound(String round);
  long getMeshGenerateTime();

  int getMeshGenerateImageWidth();
  int getMeshGenerateDepthWidth();

  boolean isDiwaliFrameDialogAutoShow();

  void enableDiwaliFrameDialogAutoShow();

  boolean isDiwaliFrameDialogSavedShared();

  String getLoginBeginSrc();

  long getDiwaliDailyNotiNextTs();

  void recordLastShowcaseDisplayed();

  void markShowcaseDisplayed(String showcaseId);

  void markThreeDPhotoSavedManually();

  /**
   * True once markThreeDPhotoSavedManually() has run.
   */
  boolean isRateGatePassed();

  void incrementAccumulateShowTimes();

  boolean isCameraBeautyFilterEnabled(Context context);
  void setLoginBeginSrc(String source);

  boolean isRateFiveStarDialogShow();
  boolean isPrivacyAgreementAccepted();
  /**
   * True when the stored provider differs from the argument, which includes the case where
   * setAuthProvider has never run.
   */
  boolean isAuthProviderChanged(int provider);
  boolean isThreeDConversionRedDot();
  void markThreeDConversionRedDot();
}
