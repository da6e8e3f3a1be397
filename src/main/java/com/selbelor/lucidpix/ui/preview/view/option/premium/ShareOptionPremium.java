/*
 * Answers whether a share option type is premium. The integer type becomes a key string, which is
 * looked up in a map of flags from remote config; a key missing from a non-empty map means not
 * premium. When the map is empty, or any step throws, the answer comes from a fixed built-in set
 * instead, and the failure is logged.
 */
package com.selbelor.lucidpix.ui.preview.view.option.premium;

import timber.log.Timber;

import com.selbelor.lucidpix.data.config.RemoteConfigManager;

import java.util.Map;

public final class ShareOptionPremium {


    public static boolean isPremiumFeature(int feature) {
        try {
            Map<String, Boolean> premiumCfg = RemoteConfigManager.getInstance().getImPremiumSheet();
            if (premiumCfg.isEmpty()) {
                Timber.d("remoteCfg.premiumSheet dic is null/empty");
                return isDefaultPremium(feature);
            }

            String featureKey;
            switch (feature) {
                case 3:
                    featureKey = "TYPE_SHARE_AS_VIDEO";
                    break;
                case 4:
                    featureKey = "TYPE_SHARE_AS_GIF";
                    break;
                case 1:
                    featureKey = "TYPE_SHARE_GALLERY";
                    break;
                case 5:
                    featureKey = "TYPE_SAVE_AS_FILE";
                    break;
                case 6:
                    featureKey = "TYPE_SAVE_AS_DEPTH";
                    break;
                case 9:
                    featureKey = "TYPE_SET_WALLPAPER";
                    break;
                case 2:
                    featureKey = "TYPE_FB_POST_3D_PHOTO";
                    break;
                case 7:
                    featureKey = "TYPE_SHARE_AS_3D_PHOTO_LINK";
                    break;
                case 10:
                    featureKey = "TYPE_MORE_OPTIONS_AS_3D_PHOTO_LINK";
                    break;
                case 8:
                    featureKey = "TYPE_MORE_OPTIONS";
                    break;
                // Every code not listed, 0 or 11 for example, looks up the shortcut key.
                default:
                    featureKey = "TYPE_APP_SHORTCUT";
            }

            if (premiumCfg.containsKey(featureKey)) {
                // The Boolean is unboxed on return, so a key mapped to null throws here and the
                // catch answers with the default.
                return premiumCfg.get(featureKey);
            }

            return false;

        } catch (Exception e) {
            // A null map also ends up here, since isEmpty is called on it unchecked.
            Timber.e(e, "error on ImConfig.isPremiumFeature()");
            return isDefaultPremium(feature);
        }
    }

    /**
     * Built-in set: 6, 9, 7 and 10 are premium, so 6 gives true and 3 gives false.
     */
    private static boolean isDefaultPremium(int shareType) {
        return shareType == 6
                || shareType == 9
                || shareType == 7
                || shareType == 10
                ;
    }
}
