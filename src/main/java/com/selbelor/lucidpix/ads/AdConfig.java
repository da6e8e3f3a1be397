package com.selbelor.lucidpix.ads;

/**
 * The app's ad placements. Each placement type has its own MoPub ad unit and the name its ad
 * events report as "source": 1 is the banner of the local gallery (GalleryActivity), 2 the
 * rewarded video of the preview (PreviewActivity). Any other type has neither.
 */
public final class AdConfig {

  public static final int AD_TYPE_GALLERY_BANNER = 1;
  public static final int AD_TYPE_PREVIEW_REWARDED_VIDEO = 2;

  private static final String GALLERY_BANNER_AD_UNIT_ID = "lucidpix-gallery-banner-50";
  private static final String PREVIEW_REWARDED_VIDEO_AD_UNIT_ID = "lucidpix-preview-rewarded-video";

  private AdConfig() {
  }

  /**
   * The ad unit the given placement requests, or null for an unknown type.
   */
  public static String getAdUnitId(int adType) {
    switch (adType) {
      case AD_TYPE_GALLERY_BANNER:
        return GALLERY_BANNER_AD_UNIT_ID;
      case AD_TYPE_PREVIEW_REWARDED_VIDEO:
        return PREVIEW_REWARDED_VIDEO_AD_UNIT_ID;
      default:
        return null;
    }
  }

  /**
   * The "source" value of the placement's ad events; "unknown" for an unknown type.
   */
  public static String getSourceName(int adType) {
    switch (adType) {
      case AD_TYPE_GALLERY_BANNER:
        return "gallery_banner";
      case AD_TYPE_PREVIEW_REWARDED_VIDEO:
        return "preview_rewarded_video";
      default:
        return "unknown";
    }
  }
}
