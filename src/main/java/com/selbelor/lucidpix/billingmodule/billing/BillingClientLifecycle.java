package com.selbelor.lucidpix.billingmodule.billing;

import android.app.Activity;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.selbelor.lucidpix.LucidPixApplication;
import com.selbelor.lucidpix.billingmodule.viewmodels.SingleEvent;

import logging.core.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>BillingClientLifecycle: the subscriptions' billing client, connected while an observed
 * lifecycle is created. It publishes the subscription purchases owned on the device and the details
 * of the subscriptions on sale. Whether the user is premium is not decided here but by the server
 * state in BillingRepository.
 */
public class BillingClientLifecycle implements LifecycleObserver, PurchasesUpdatedListener,
    BillingClientStateListener {

  private static volatile BillingClientLifecycle instance;

  /**
   * The subscription purchases owned on the device.
   */
  public MutableLiveData<List<Purchase>> purchases = new MutableLiveData<>();

  /**
   * The details of the subscriptions on sale, by SKU.
   */
  public MutableLiveData<Map<String, SkuDetails>> skuDetailsMap = new MutableLiveData<>();

  /**
   * How the last purchase flow ended, as the billing client told it, for the screen that launched
   * it.
   */
  public SingleEvent<BillingResult> purchaseUpdate = new SingleEvent<>();

  private BillingClient billingClient;

  private BillingClientLifecycle() {
  }

  public static BillingClientLifecycle getInstance() {
    if (instance == null) {
      synchronized (BillingClientLifecycle.class) {
        if (instance == null) {
          instance = new BillingClientLifecycle();
        }
      }
    }
    return instance;
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
  public void create() {
    if (billingClient == null) {
      billingClient = BillingClient.newBuilder(LucidPixApplication.getAppContext())
          .setListener(this)
          .enablePendingPurchases()
          .build();
    }
    if (!billingClient.isReady()) {
      Logger.debug("BillingClient: Start connection...");
      billingClient.startConnection(this);
    }
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
  public void destroy() {
    if (billingClient != null && billingClient.isReady()) {
      Logger.debug("BillingClient can only be used once -- closing connection");
      billingClient.endConnection();
    }
    billingClient = null;
  }

  @Override
  public void onBillingSetupFinished(BillingResult billingResult) {
    int code = billingResult.getResponseCode();
    Logger.debug("onBillingSetupFinished: %d %s", code, billingResult.getDebugMessage());
    if (code == BillingClient.BillingResponseCode.OK) {
      querySkuDetails();
      queryPurchases();
    }
  }

  @Override
  public void onBillingServiceDisconnected() {
    Logger.debug("onBillingServiceDisconnected");
  }

  private void querySkuDetails() {
    if (billingClient == null) {
      return;
    }
    SkuDetailsParams params = SkuDetailsParams.newBuilder()
        .setType(BillingClient.SkuType.SUBS)
        .setSkusList(ProductIds.getSubscriptionSkus())
        .build();
    billingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
      if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK
          || skuDetailsList == null) {
        Logger.warn("querySkuDetails: %d %s", billingResult.getResponseCode(),
            billingResult.getDebugMessage());
        return;
      }
      Map<String, SkuDetails> details = new HashMap<>();
      for (SkuDetails skuDetails : skuDetailsList) {
        details.put(skuDetails.getSku(), skuDetails);
      }
      skuDetailsMap.postValue(details);
    });
  }

  private void queryPurchases() {
    if (billingClient == null) {
      return;
    }
    Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
      purchases.postValue(result.getPurchasesList());
    } else {
      Logger.warn("queryPurchases: %d", result.getResponseCode());
    }
  }

  /**
   * Starts the purchase flow of the given params; the flow's end comes to onPurchasesUpdated.
   * Returns the billing client's response code for the launch.
   */
  public int launchBillingFlow(Activity activity, BillingFlowParams params) {
    if (billingClient == null || !billingClient.isReady()) {
      Logger.warn("launchBillingFlow: BillingClient is not ready");
      return BillingClient.BillingResponseCode.SERVICE_DISCONNECTED;
    }
    BillingResult billingResult = billingClient.launchBillingFlow(activity, params);
    Logger.debug("launchBillingFlow: %d %s", billingResult.getResponseCode(),
        billingResult.getDebugMessage());
    return billingResult.getResponseCode();
  }

  /**
   * A finished flow is answered by querying the owned subscriptions again, so the purchases come
   * only from the billing client's own records.
   */
  @Override
  public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchaseList) {
    int code = billingResult.getResponseCode();
    Logger.debug("onPurchasesUpdated: %d %s", code, billingResult.getDebugMessage());
    purchaseUpdate.postValue(billingResult);
    if (code == BillingClient.BillingResponseCode.OK
        || code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
      queryPurchases();
    } else if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
      Logger.info("onPurchasesUpdated: User canceled the purchase");
    }
  }
}
