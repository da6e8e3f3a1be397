package com.selbelor.lucidpix.ui.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.selbelor.lucidpix.R;
import com.selbelor.lucidpix.billingmodule.billing.BillingClientLifecycle;
import com.selbelor.lucidpix.billingmodule.data.BillingDataHolder;
import com.selbelor.lucidpix.billingmodule.viewmodels.PremiumViewModel;
import com.selbelor.lucidpix.data.preferences.MmkvStore;
import com.selbelor.lucidpix.ui.preview.PreviewScreen;

import java.io.File;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The subscriptions screen on the Play Billing stand-in, which answers unpaid: the offers show with
 * their prices, and buying one ends without payment, which the screen says, and nobody turns
 * premium.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PremiumActivityTest {

    /**
     * Kept so tearDown can run the activity's pause, stop and destroy.
     */
    private ActivityController<PremiumActivity> controller;

    @Before
    public void setUp() {
        // The preference store must be ready before the billing holder reads from it.
        MmkvStore.ensureInitialized();
        BillingClient.clearTestPurchases();
        // An empty subscription list sets the starting state to no subscriptions.
        BillingDataHolder.getInstance().repository.updateSubscriptionStatus(new ArrayList<>());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Only when a test opened the screen; then the lifecycle runs to its end.
            controller.pause().stop().destroy();
        }
        BillingClient.clearTestPurchases();
    }

    private PremiumActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PremiumActivity.class);
        // setup() runs create through resume; the idle lets the price queries' callbacks fill the
        // buttons.
        controller = Robolectric.buildActivity(PremiumActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    @Test
    public void showsTheFourOffersWithTheirPrices() throws Exception {
        PremiumActivity activity = open();

        // The ids and names share an order, so index i pairs each button with its label.
        int[] ids = {R.id.premium_offer_monthly, R.id.premium_offer_quarterly,
                R.id.premium_offer_half_yearly, R.id.premium_offer_yearly};
        String[] names = {"Monthly", "3 months", "6 months", "Yearly"};
        for (int i = 0; i < ids.length; i++) {
            Button offer = activity.findViewById(ids[i]);
            assertEquals(names[i] + " · $0.99", offer.getText().toString());
            assertTrue(offer.isEnabled());
        }
        // Before any purchase the status shows the free text.
        assertEquals(activity.getString(R.string.premium_status_free), status(activity));
        PreviewScreen.screenshot(activity.getWindow().getDecorView(), new File("target/screens/premium-offers.png"));
    }

    @Test
    public void aPurchaseEndsUnpaidAndTheScreenSaysSo() throws Exception {
        PremiumActivity activity = open();

        activity.findViewById(R.id.premium_offer_yearly).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.premium_purchase_unpaid), status(activity));
        PreviewScreen.screenshot(activity.getWindow().getDecorView(), new File("target/screens/premium-unpaid.png"));
        // Nothing was bought: no purchase on the device, and the server state keeps the user free.
        assertTrue(BillingClientLifecycle.getInstance().purchases.getValue().isEmpty());
        assertFalse(BillingDataHolder.getInstance().repository.remoteSource.premiumState.asLiveData().getValue());
        assertFalse(new PremiumViewModel(RuntimeEnvironment.getApplication()).handlePurchaseSuccess());
        // The screen does not report success to its caller.
        assertNotEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    private static String status(Activity activity) {
        return ((TextView) activity.findViewById(R.id.premium_status)).getText().toString();
    }
}
