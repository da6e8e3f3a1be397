/*
 * Answers whether a simple-flow action type is premium by looking up its key in the simple-flow
 * premium map from remote config; a key missing from a non-empty map means not premium. An empty
 * map, or any exception, falls back to treating only type 6 as premium.
 */
package com.selbelor.lucidpix.ui.preview.view.simpleflow;

import timber.log.Timber;

import com.selbelor.lucidpix.data.config.RemoteConfigManager;

import java.util.Map;

public final class SimpleFlowPremium {

    public static boolean isPremiumFeature(int feature) {
        try {
            Map<String, Boolean> premiumCfg = RemoteConfigManager.getInstance().getSimpleFlowPremiumSheet();
            if (premiumCfg.isEmpty()) {
                Timber.d("remoteCfg.premiumSheet dic is null/empty");
                return isDefaultPremium(feature);
            }

            String featureKey;
            switch (feature) {
                case 1:
                    featureKey = "filter";
                    break;
                case 2:
                    featureKey = "editor_text";
                    break;
                case 6:
                    featureKey = "realtime_bokeh";
                    break;
                case 3:
                    featureKey = "editor_frame";
                    break;
                case 4:
                    featureKey = "editor_depth";
                    break;
                case 5:
                    featureKey = "share";
                    break;
                // Codes outside 1 to 6 look up "none", so they count as premium only if the map
                // holds that key set to true.
                default:
                    featureKey = "none";
            }

            if (premiumCfg.containsKey(featureKey)) {
                // The Boolean is unboxed on return; a null stored value throws here, and the catch
                // returns the default.
                return premiumCfg.get(featureKey);
            }

            return false;

        } catch (Exception e) {
            Timber.e(e, "error on SimpleFlowConfig.isPremiumFeature()");
            return isDefaultPremium(feature);
        }
    }

    private static boolean isDefaultPremium(int feature) {
        return feature == 6;
    }
}
