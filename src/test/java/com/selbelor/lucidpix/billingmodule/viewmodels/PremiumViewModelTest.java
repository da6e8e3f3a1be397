/*
 * Checks when PremiumViewModel grants premium: handlePurchaseSuccess is true and premiumStatus is
 * set only once the shared subscription repository lists a purchased, unconsumed subscription. The
 * stored success bundle is kept until then and cleared after. Because BillingDataHolder is a
 * singleton, setUp empties its subscription status before building the view model.
 */
package com.selbelor.lucidpix.billingmodule.viewmodels;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import androidx.lifecycle.Observer;

import com.selbelor.lucidpix.billingmodule.data.BillingDataHolder;
import com.selbelor.lucidpix.billingmodule.data.ProductInfo;
import com.selbelor.lucidpix.data.preferences.MmkvStore;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PremiumViewModelTest {

    private PremiumViewModel viewModel;
    /**
     * A no-op observer whose only job is to keep subscriptions active through observeForever while
     * the tests run; tearDown removes it so the next test's view model starts without it.
     */
    private final Observer<List<ProductInfo>> observer = products -> { };

    @Before
    public void setUp() {
        MmkvStore.ensureInitialized();
        BillingDataHolder.getInstance().repository.updateSubscriptionStatus(new ArrayList<>());
        viewModel = new PremiumViewModel(RuntimeEnvironment.getApplication());
        viewModel.subscriptions.observeForever(observer);
        // Runs the main-looper work queued by the empty status update and the new observer before
        // any test acts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        viewModel.subscriptions.removeObserver(observer);
    }

    private static Bundle successBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("item_name", "premium.app.monthly");
        return bundle;
    }

    @Test
    public void notPremiumWithoutASubscription() {
        MmkvStore.setSubsPurchaseSuccessBundle(successBundle());

        assertFalse(viewModel.handlePurchaseSuccess());
        // premiumStatus must hold a value by now: assertFalse takes a boolean, so a null would
        // throw while unboxing.
        assertFalse(viewModel.premiumStatus.getValue());
        // The success event waits for a real subscription.
        assertTrue(MmkvStore.getIabStore().containsKey("key_subs_purchase_success_bundle"));
    }

    @Test
    public void notPremiumWhenTheServerReportsTheSubscriptionConsumed() {
        // Purchased but consumed, so this subscription must not count even though it is the only
        // one listed.
        List<ProductInfo> products = ProductInfo.parseList(
                "[{\"token\":\"premium.app.yearly\",\"purchased\":true,\"consumed\":true}]");
        BillingDataHolder.getInstance().repository.updateSubscriptionStatus(products);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(viewModel.handlePurchaseSuccess());
    }

    @Test
    public void premiumOnceTheServerReportsASubscription() {
        MmkvStore.setSubsPurchaseSuccessBundle(successBundle());
        List<ProductInfo> products = ProductInfo.parseList(
                "[{\"token\":\"premium.app.monthly\",\"purchased\":true,\"consumed\":false}]");
        BillingDataHolder.getInstance().repository.updateSubscriptionStatus(products);
        // Lets the repository's update reach the observed subscriptions LiveData before the view
        // model is asked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(viewModel.handlePurchaseSuccess());
        assertTrue(viewModel.premiumStatus.getValue());
        // The stored success event is logged once and cleared.
        assertNull(MmkvStore.getIabStore().decodeParcelable("key_subs_purchase_success_bundle", Bundle.class));
    }
}
