/*
 * Shows four subscription offers and relays each purchase through the shared billing client.
 * onCreate builds two sku-keyed maps (buttons and name resources), then wires observers. SKU
 * details fill in prices and enable buttons, and flow params from the purchase view model launch
 * the billing flow. Purchase updates and the server's subscriptions set the status line. The
 * premium field is written only by showPremiumStatus and read by showPurchaseResult, so a late
 * flow result cannot overwrite the active status.
 */
package com.selbelor.lucidpix.ui.premium;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.billingmodule.billing.BillingClientLifecycle;
import com.selbelor.lucidpix.billingmodule.viewmodels.PremiumViewModel;
import com.selbelor.lucidpix.billingmodule.viewmodels.SubscriptionPurchaseViewModel;
import com.selbelor.lucidpix.ui.base.BaseActivity;

import logging.core.Logger;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The subscriptions screen: the four subscription offers with their prices, each starting the
 * billing flow through SubscriptionPurchaseViewModel. Whether the user is premium comes only from
 * the server's subscription state (PremiumViewModel); the screen says how a flow ended and whether
 * the user is subscribed. It answers RESULT_OK once the user is premium.
 */
public class PremiumActivity extends BaseActivity {

    /**
     * Keyed by SKU; the LinkedHashMap keeps the order addOffer was called in, so showOffers visits
     * buttons monthly to yearly.
     */
    private final Map<String, Button> offerButtons = new LinkedHashMap<>();
    private final Map<String, Integer> offerNames = new LinkedHashMap<>();

    private BillingClientLifecycle billingLifecycle;
    private SubscriptionPurchaseViewModel purchaseViewModel;
    private PremiumViewModel premiumViewModel;
    private TextView statusView;
    /**
     * Last value from handlePurchaseSuccess; false until the first subscriptions update arrives.
     */
    private boolean premium;

    public static void start(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, PremiumActivity.class), requestCode);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium);
        statusView = findViewById(R.id.premium_status);
        statusView.setText(R.string.premium_status_free);
        findViewById(R.id.premium_close_btn).setOnClickListener(v -> finish());

        // The billing client is connected while this screen exists.
        billingLifecycle = BillingClientLifecycle.getInstance();
        // billingLifecycle comes from getInstance, so the same client is shared beyond this
        // screen; observing ties its connection to this activity's lifecycle events.
        getLifecycle().addObserver(billingLifecycle);
        purchaseViewModel = new ViewModelProvider(this).get(SubscriptionPurchaseViewModel.class);
        premiumViewModel = new ViewModelProvider(this).get(PremiumViewModel.class);

        addOffer(R.id.premium_offer_monthly, "premium.app.monthly", R.string.premium_offer_monthly);
        addOffer(R.id.premium_offer_quarterly, "premium.app.quarterly", R.string.premium_offer_quarterly);
        addOffer(R.id.premium_offer_half_yearly, "premium.app.half_yearly", R.string.premium_offer_half_yearly);
        addOffer(R.id.premium_offer_yearly, "premium.app.yearly", R.string.premium_offer_yearly);
        // These lookups need the addOffer calls above to have run first; a SKU not yet put in the
        // map would return null here and throw.
        offerButtons.get("premium.app.monthly").setOnClickListener(v -> purchaseViewModel.buyMonthly());
        offerButtons.get("premium.app.quarterly").setOnClickListener(v -> purchaseViewModel.buyQuarterly());
        offerButtons.get("premium.app.half_yearly").setOnClickListener(v -> purchaseViewModel.buyHalfYearly());
        offerButtons.get("premium.app.yearly").setOnClickListener(v -> purchaseViewModel.buyYearly());

        // Each source is observed with this activity as owner, so callbacks stop once it is
        // destroyed.
        billingLifecycle.skuDetailsMap.observe(this, this::showOffers);
        purchaseViewModel.purchaseFlowParams.observe(this, this::launchPurchase);
        purchaseViewModel.purchaseMessage.observe(this, this::showAlreadyOwned);
        billingLifecycle.purchaseUpdate.observe(this, this::showPurchaseResult);
        premiumViewModel.subscriptions.observe(this, products -> showPremiumStatus());
        // The answer arrives through the subscriptions observer above, which then calls
        // showPremiumStatus.
        premiumViewModel.refreshSubscriptions();
    }

    /**
     * An offer can be bought only once its details (and price) are known.
     */
    private void addOffer(int buttonId, String sku, int nameId) {
        Button button = findViewById(buttonId);
        button.setText(nameId);
        // Disabled until showOffers finds details for this SKU.
        button.setEnabled(false);
        offerButtons.put(sku, button);
        offerNames.put(sku, nameId);
    }

    private void showOffers(Map<String, SkuDetails> details) {
        for (Map.Entry<String, Button> offer : offerButtons.entrySet()) {
            // A null map disables every button. A map holding only "premium.app.monthly" enables
            // monthly and disables the other three.
            SkuDetails skuDetails = details != null ? details.get(offer.getKey()) : null;
            Button button = offer.getValue();
            if (skuDetails != null) {
                button.setText(getString(R.string.premium_offer_price,
                        getString(offerNames.get(offer.getKey())), skuDetails.getPrice()));
            }
            // A SKU dropped from a later map is disabled but keeps its last price label, since the
            // text is set only when details exist.
            button.setEnabled(skuDetails != null);
        }
    }

    private void launchPurchase(BillingFlowParams params) {
        statusView.setText(R.string.premium_status_purchasing);
        // Status shows purchasing before the launch. An OK launch reports its outcome later
        // through purchaseUpdate, not here.
        int code = billingLifecycle.launchBillingFlow(this, params);
        if (code != BillingClient.BillingResponseCode.OK) {
            Logger.warn("launchBillingFlow failed: %d", code);
            statusView.setText(R.string.premium_purchase_failed);
        }
    }

    private void showAlreadyOwned(String sku) {
        // An unknown SKU is shown as its raw string.
        Integer nameId = offerNames.get(sku);
        statusView.setText(getString(R.string.premium_already_owned,
                nameId != null ? getString(nameId) : sku));
    }

    /**
     * A flow that ends OK still makes no one premium here: that waits for the server's state.
     */
    private void showPurchaseResult(BillingResult result) {
        // Once premium, flow results are ignored, so "pending" or "canceled" never replaces the
        // active status.
        if (premium) {
            return;
        }
        switch (result.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK:
                statusView.setText(R.string.premium_purchase_pending);
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                statusView.setText(R.string.premium_purchase_unpaid);
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                statusView.setText(R.string.premium_purchase_owned_elsewhere);
                break;
            default:
                statusView.setText(R.string.premium_purchase_failed);
                break;
        }
    }

    /**
     * A change of the server's state replaces any message about the last flow.
     */
    private void showPremiumStatus() {
        // Overwrites any message showPurchaseResult set.
        premium = premiumViewModel.handlePurchaseSuccess();
        statusView.setText(premium ? R.string.premium_status_active : R.string.premium_status_free);
        if (premium) {
            // RESULT_OK is only ever set, never cleared, so a later non-premium update leaves it
            // in place.
            setResult(RESULT_OK);
        }
    }
}
