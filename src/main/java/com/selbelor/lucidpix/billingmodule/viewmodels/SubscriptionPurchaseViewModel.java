package com.selbelor.lucidpix.billingmodule.viewmodels;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.selbelor.lucidpix.billingmodule.billing.BillingClientLifecycle;
import com.selbelor.lucidpix.billingmodule.billing.ProductIds;
import com.selbelor.lucidpix.billingmodule.billing.PurchaseUtils;
import com.selbelor.lucidpix.billingmodule.data.BillingDataHolder;
import com.selbelor.lucidpix.billingmodule.data.ProductInfo;

import logging.core.Logger;

import java.util.List;
import java.util.Map;

/**
 * <p>SubscriptionPurchaseViewModel: The {@link AndroidViewModel} for interacting with subscription purchases.
 */
public class SubscriptionPurchaseViewModel extends AndroidViewModel {

  //1. Store data that should be accessed by the UI
  public SingleEvent<BillingFlowParams> purchaseFlowParams = new SingleEvent<>();
  public SingleEvent<String> purchaseMessage = new SingleEvent<>();

  //2. Have a reference to a data source
  public MutableLiveData<List<Purchase>> purchases = BillingClientLifecycle.getInstance().purchases;
  /**
   * These come from shared singletons, so every instance of this view model observes the same
   * data.
   */
  private MutableLiveData<Map<String, SkuDetails>> skuDetailsMap = BillingClientLifecycle.getInstance().skuDetailsMap;
  private MediatorLiveData<List<ProductInfo>> serverPurchases = BillingDataHolder.getInstance().repository.subscriptions;

  public SubscriptionPurchaseViewModel(@NonNull Application application) {
    super(application);
  }

  private void buySubscription(String sku) {
    // Look for a purchase that matches the SKU we are trying to purchase, if one is found, we should
    // NOT attempt to re-purhcase. If the purchase is not found, attempt to purchase and complete the
    // flow.
    boolean alreadyOwned = PurchaseUtils.containsPurchase(purchases.getValue(), sku);

    if (alreadyOwned) {
      Logger.log("buySubscription: already has: %s", sku);
      // When the SKU is already owned, this posts the SKU itself as the message and no billing
      // flow is started.
      purchaseMessage.postValue(sku);
      return;
    }

    String oldSku = null;
    // Takes the first owned subscription in ProductIds order as the one to replace. The requested
    // SKU is not owned at this point, so oldSku never equals it here.
    for (String sub : ProductIds.getSubscriptionSkus()) {
      if (PurchaseUtils.containsPurchase(purchases.getValue(), sub)) {
        oldSku = sub;
        break;
      }
    }

    if (oldSku != null) {
      Logger.log("buySubscription: old: %s, new: %s", oldSku, sku);
      launchBillingFlow(sku, oldSku);
    } else {
      launchBillingFlow(sku, null);
    }
  }

  /**
   * Stops with only a log, and posts nothing, if the SKU is owned on the device, on the server, or
   * on both. The flow continues only when neither side owns it.
   */
  private void launchBillingFlow(String sku, @Nullable String oldSku) {
    boolean alreadyOwnedOnServer = PurchaseUtils.containsProduct(serverPurchases.getValue(), sku);
    boolean alreadyOwnedOnDevice = PurchaseUtils.containsPurchase(purchases.getValue(), sku);
    Logger.log("buy: %s, onServer: %b, onDevice: %b", sku, alreadyOwnedOnServer, alreadyOwnedOnDevice);
    if (alreadyOwnedOnDevice && alreadyOwnedOnServer) {
      Logger.log("Buy SKU %s that is already owned.", sku);
      return;
    } else if (alreadyOwnedOnDevice && !alreadyOwnedOnServer) {
      Logger.log("Buy SKU %s is already owned, but the purchase token is not registered with the server. There might be an issue registering the purchase token.", sku);
      return;
    } else if (!alreadyOwnedOnDevice && alreadyOwnedOnServer) {
      Logger.log("Buy SKU %s is already owned on server, This could be from another Google account.", sku);
      return;
    }

    // If an old SKU was passed in, verify the old SKU can be replaced, if not clear the SKU.
    if (!canReplaceSku(serverPurchases.getValue(), purchases.getValue(), oldSku)) {
      // If replacement is refused, the purchase goes ahead as a plain new subscription rather than
      // an upgrade.
      oldSku = null;
    }

    // A null map or a missing entry ends the flow without posting anything to the UI.
    SkuDetails skuDetails = skuDetailsMap.getValue() != null ? skuDetailsMap.getValue().get(sku) : null;
    if (skuDetails == null) {
      // SkuDetails was not found with the specified ID.
      Logger.log("Could not find SkuDetails to make purchase.");
      return;
    }

    // Build the billing flow params with the details that were found.
    BillingFlowParams.Builder paramsBuilder = BillingFlowParams.newBuilder()
        .setSkuDetails(skuDetails);

    // If an old SKU was passed in, then we should setup the purchase to be an upgrade.
    if (oldSku != null && !oldSku.equals(sku)) {
      Purchase oldPurchase = PurchaseUtils.findPurchaseBySku(purchases.getValue(), oldSku);
      // If no device purchase matches oldSku, no old SKU is set and the flow stays a new purchase.
      if (oldPurchase != null) {
        paramsBuilder.setOldSku(oldSku, oldPurchase.getPurchaseToken());
      }
    }
    BillingFlowParams billingParams = paramsBuilder.build();
    purchaseFlowParams.postValue(billingParams);
  }

  /**
   * Returns {@code true} if the old SKU is owned on the device, the server has confirmed ownership
   * of it, and it is not confirmed to belong to another app account.
   *
   * @param oldSku Original SKU to confirm exists.
   * @return {@code true} if the old SKU may be replaced.
   */
  private static boolean canReplaceSku(
      List<ProductInfo> serverProducts, List<Purchase> devicePurchases, @Nullable String oldSku) {
    // No old SKU means there is nothing to replace.
    if (oldSku == null) {
      return false;
    }

    // The old SKU has to be owned on the device and on the server to be replaced.
    boolean oldOwnedOnServer = PurchaseUtils.containsProduct(serverProducts, oldSku);
    // The server lookup is done first, but device ownership is checked first, so a SKU missing on
    // the device is refused before the server result matters.
    if (!PurchaseUtils.containsPurchase(devicePurchases, oldSku)) {
      Logger.log(
          "You cannot replace a SKU that is NOT already owned: " + oldSku
              + "This is an error in the application trying to use Google Play Billing.");
      return false;
    }

    if (!oldOwnedOnServer) {
      Logger.warn(
          "Refusing to replace the old SKU because it is not registered with the server. "
              + "Instead just buy the new SKU as an original purchase. "
              + "The old SKU might already be owned by a different app account, "
              + "and we should not transfer the subscription without user permission."
      );
      return false;
    }

    // Refuse when the old subscription is used by another app account.
    ProductInfo oldSubscription = PurchaseUtils.findProductByToken(serverProducts, oldSku);
    if (oldSubscription != null && oldSubscription.usedByOtherAccount) {
      Logger.warn(
          "The old subscription is used by a different app account. "
              + "However, it was paid for by the same Google account that is on this device."
      );
      return false;
    }

    return true;
  }

  public void buyMonthly() {
    // These SKU strings must match ProductIds and the checks in
    // PremiumViewModel.handlePurchaseSuccess.
    String skuToBuy = "premium.app.monthly";
    buySubscription(skuToBuy);
  }

  public void buyYearly() {
    String skuToBuy = "premium.app.yearly";
    buySubscription(skuToBuy);
  }

  public void buyQuarterly() {
    String skuToBuy = "premium.app.quarterly";
    buySubscription(skuToBuy);
  }

  public void buyHalfYearly() {
    String skuToBuy = "premium.app.half_yearly";
    buySubscription(skuToBuy);
  }

}
