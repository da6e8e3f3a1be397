package com.selbelor.lucidpix.billingmodule.billing;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Defines the lists of products for which details are requested from Google Play.
 * When adding one-time purchase SKUs or subscriptions to your app, be sure to add the
 * SKU to the right set.
 */
public final class ProductIds {

  /**
   * This list should contain the product IDs for all products that the app sells.
   */
  private static final String[] inAppSkus = {
      "remove_watermark"
  };

  /**
   * This list should contain the SKUs of all the products that can only be bought once.
   */
  public static final Set<String> oneTimeSkus = new HashSet<>(Arrays.asList("remove_watermark.times.1"));

  /**
   * This list should contain the product IDs for all the subscriptions that the app sells,
   * including monthly and yearly plans.
   */
  private static final String[] subscriptionSkus = {
      "premium.app.monthly",
      "premium.app.yearly",
      "premium.app.quarterly",
      "premium.app.half_yearly"
  };

  /**
   * Returns the product ID for all subscriptions that the app needs details for.
   */
  public static List<String> getSubscriptionSkus() {
    // Arrays.asList returns a fixed-size view backed by the array, so add throws and set writes
    // through. The order decides which owned subscription buySubscription treats as the old one.
    return Arrays.asList(subscriptionSkus);
  }
}
