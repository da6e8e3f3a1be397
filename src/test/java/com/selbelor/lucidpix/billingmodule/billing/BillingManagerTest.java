/*
 * Drives BillingManager against the BillingClient on the test classpath, whose owned purchases the
 * tests add and clear through static calls. Each test gets a new manager, reached by resetting the
 * private static instance through reflection and initialised with a RecordingListener. Each test
 * drains the main looper before asserting, because the outcomes arrive there through the listener,
 * the Rx results and the toast.
 */
package com.selbelor.lucidpix.billingmodule.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.selbelor.lucidpix.data.preferences.MmkvStore;

import io.reactivex.observers.TestObserver;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {

    /** Records what the manager tells its listener. */
    private static final class RecordingListener implements PurchaseListener {
        /**
         * Status of each onPurchaseFinished call in order; the tests only look at whether true or
         * false occurred, not at how many times.
         */
        final List<Boolean> finished = new ArrayList<>();
        final List<Purchase> succeeded = new ArrayList<>();
        /**
         * consumedTokens and consumeCodes grow together, so index i in both describes the same
         * consume result.
         */
        final List<String> consumedTokens = new ArrayList<>();
        final List<Integer> consumeCodes = new ArrayList<>();

        @Override
        public void onBillingConnected() {
        }

        @Override
        public void onConsumeResult(String purchaseToken, int resultCode) {
            consumedTokens.add(purchaseToken);
            consumeCodes.add(resultCode);
        }

        @Override
        public void onPurchaseFinished(boolean status) {
            finished.add(status);
        }

        @Override
        public void onPurchaseSuccess(Purchase purchase, boolean manual, SkuDetails skuDetails) {
            succeeded.add(purchase);
        }

        @Override
        public void onRetry() {
        }
    }

    private BillingManager manager;
    private RecordingListener listener;

    @Before
    public void setUp() throws Exception {
        // MMKV is initialised before the manager is built, since the tests read and write flags
        // through MmkvStore.
        MmkvStore.ensureInitialized();
        BillingClient.clearTestPurchases();
        // Without clearing the singleton, getInstance would hand back the previous test's manager,
        // already destroyed in tearDown and bound to the previous listener.
        Field instance = BillingManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        manager = BillingManager.getInstance();
        listener = new RecordingListener();
        // initialize attaches the listener whose lists every assertion below reads.
        manager.initialize(listener);
    }

    @After
    public void tearDown() {
        manager.destroy();
        BillingClient.clearTestPurchases();
    }

    /**
     * Drains the main looper twenty times in a row so callbacks that post further work get room to
     * finish; it is a fixed count, not a wait for any condition.
     */
    private static void idle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void purchaseFlowOnTheStandInEndsUnpaid() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        TestObserver<List<Purchase>> flow =
                manager.purchase(activity, "remove_watermark", BillingClient.SkuType.INAPP).test();
        idle();

        // The flow ends cancelled: completed with the (empty) cached purchases, no error.
        flow.assertNoErrors();
        flow.assertComplete();
        // Exactly one emission, the cached purchase list, and it is empty because nothing was
        // paid.
        flow.assertValueCount(1);
        assertTrue(flow.values().get(0).isEmpty());
        assertEquals("Purchase cancelled", ShadowToast.getTextOfLatestToast());

        assertTrue(listener.finished.contains(false));
        assertFalse(listener.finished.contains(true));
        assertTrue(listener.succeeded.isEmpty());
        // purchaseCache is read directly; the test can reach it because it shares the manager's
        // package.
        assertTrue(manager.purchaseCache.getPurchases().isEmpty());
        assertFalse(manager.isPurchased("remove_watermark"));
        assertFalse(manager.hasWatermarkRemoval());
    }

    @Test
    public void purchaseAddedByTheTestIsNotVerifiedAndDropped() {
        // A flag left from before does not outlive the unverified purchase.
        MmkvStore.setWatermarkPurchased(true);
        // The client now reports the SKU as owned, yet the assertions expect the manager to reject
        // it, keep it out of its cache and drop the earlier watermark flag.
        BillingClient.addTestPurchase(BillingClient.SkuType.INAPP, "remove_watermark");

        TestObserver<List<Purchase>> query = manager.observePurchases().test();
        idle();

        query.assertNoErrors();
        assertTrue(listener.succeeded.isEmpty());
        assertTrue(listener.finished.contains(false));
        assertTrue(manager.purchaseCache.getPurchases().isEmpty());
        assertFalse(manager.isPurchased("remove_watermark"));
        assertFalse(manager.hasWatermarkRemoval());
    }

    @Test
    public void consumingTheOneTimeWatermarkPurchaseTakesItOffTheAccount() {
        // The returned Purchase carries the token that the listener must later report back.
        Purchase once = BillingClient.addTestPurchase(BillingClient.SkuType.INAPP, "remove_watermark.times.1");

        manager.ensureConsumed(once);
        idle();

        assertEquals(1, listener.consumedTokens.size());
        assertEquals(once.getPurchaseToken(), listener.consumedTokens.get(0));
        assertEquals(BillingClient.BillingResponseCode.OK, (int) listener.consumeCodes.get(0));
        // The retry set may be null when no consume has ever failed, so both null and a set
        // without this token pass.
        Set<String> retryTokens = MmkvStore.getConsumeFailedSkus();
        assertTrue(retryTokens == null || !retryTokens.contains(once.getPurchaseToken()));

        // The account no longer owns it, so it can be bought again.
        TestObserver<List<Purchase>> query = manager.observePurchases().test();
        idle();
        query.assertNoErrors();
        query.assertValueCount(1);
        assertTrue(query.values().get(0).isEmpty());
        assertFalse(manager.hasWatermarkRemoval());
    }
}
