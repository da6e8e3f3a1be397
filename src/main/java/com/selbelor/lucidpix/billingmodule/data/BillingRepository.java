package com.selbelor.lucidpix.billingmodule.data;

import androidx.lifecycle.MediatorLiveData;

import java.util.List;

/**
 * <p>BillingRepository: the server-side subscription state the premium screens observe.
 */
public class BillingRepository {

  public final BillingRemoteSource remoteSource;

  public final MediatorLiveData<List<ProductInfo>> subscriptions = new MediatorLiveData<>();

  public BillingRepository(BillingRemoteSource remoteSource) {
    this.remoteSource = remoteSource;
    subscriptions.addSource(remoteSource.subscriptions, subscriptions::setValue);
  }

  /**
   * Takes the subscription state the server pushed.
   */
  public void updateSubscriptionStatus(List<ProductInfo> products) {
    remoteSource.updateSubscriptions(products);
  }
}
