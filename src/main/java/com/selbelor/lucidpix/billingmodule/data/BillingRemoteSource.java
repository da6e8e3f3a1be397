package com.selbelor.lucidpix.billingmodule.data;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.selbelor.lucidpix.billingmodule.billing.PurchaseUtils;
import com.selbelor.lucidpix.data.preferences.MmkvStore;

import logging.core.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>BillingRemoteSource: the subscriptions as the server knows them. They arrive pushed (the
 * "currentStatus" of a push message) or fetched from the user's Firestore document
 * subscriptions/{uid}, whose "currentStatus" field holds the same JSON list.
 */
public class BillingRemoteSource {

  public final MutableLiveData<List<ProductInfo>> subscriptions = new MutableLiveData<>();

  /**
   * true while the server reports a purchased, unconsumed product
   */
  public final PremiumState premiumState = new PremiumState();

  public void fetchSubscriptions() {
    FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
    if (user == null) {
      Logger.warn("fetchSubscriptions: no signed-in user");
      return;
    }
    FirebaseFirestore.getInstance().collection("subscriptions").document(user.getUid()).get()
        .addOnSuccessListener(snapshot -> {
          String json = snapshot.exists() ? snapshot.getString("currentStatus") : null;
          List<ProductInfo> products = json == null ? new ArrayList<>() : ProductInfo.parseList(json);
          if (products == null) {
            Logger.error(new Exception("Invalid subscription data"), "json = %s", json);
          } else {
            updateSubscriptions(products);
          }
        })
        .addOnFailureListener(e -> Logger.error(e, "fetchSubscriptions failed"));
  }

  public void updateSubscriptions(List<ProductInfo> products) {
    subscriptions.postValue(products);
    boolean premium = false;
    // The user category the readers know: "Sub_" and the plan of a purchased subscription
    // ("premium.app.monthly" gives "Sub_monthly"), else "General".
    String category = "General";
    for (ProductInfo product : products) {
      premium |= PurchaseUtils.isPurchasedProduct(product);
      if (PurchaseUtils.isPurchasedProduct(product) && product.token != null) {
        category = "Sub_" + product.token.substring(product.token.lastIndexOf('.') + 1);
      }
    }
    MmkvStore.ensureInitialized();
    MmkvStore.setUserCategory(category);
    premiumState.state.postValue(premium);
  }

  public static final class PremiumState {
    private final MutableLiveData<Boolean> state = new MutableLiveData<>(false);

    public LiveData<Boolean> asLiveData() {
      return state;
    }
  }
}
