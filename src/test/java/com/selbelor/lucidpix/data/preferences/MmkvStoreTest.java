package com.selbelor.lucidpix.data.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.tencent.mmkv.MMKV;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MmkvStoreTest {

    @Before
    public void setUp() {
        MmkvStore.ensureInitialized();
    }

    @Test
    public void watermarkFlagWrittenByStoreIsReadThroughGetStore() {
        MmkvStore.setWatermarkPurchased(true);

        assertTrue(MmkvStore.getStore().decodeBool("key_watermark_purchased"));
        assertFalse(MmkvStore.getDefaultStore().decodeBool("key_watermark_purchased"));
    }

    @Test
    public void consumeFailedTokensAddedThroughGetStoreAreReadAndRemoved() {
        Set<String> tokens = new HashSet<>();
        tokens.add("token-1");
        tokens.add("token-2");
        MmkvStore.getStore().putStringSet("key_consume_failed", tokens);

        assertEquals(tokens, MmkvStore.getConsumeFailedSkus());

        MmkvStore.removeConsumeFailedSku("token-1");

        Set<String> left = MmkvStore.getConsumeFailedSkus();
        assertEquals(1, left.size());
        assertTrue(left.contains("token-2"));
    }

    @Test
    public void purchaseBundleIsReadBackAsParcelableAndClearedByNull() {
        Bundle bundle = new Bundle();
        bundle.putString("sku", "premium.app.yearly");
        MmkvStore.setSubsPurchaseSuccessBundle(bundle);

        Bundle read = MmkvStore.getIabStore()
                .decodeParcelable("key_subs_purchase_success_bundle", Bundle.class);
        assertNotNull(read);
        assertEquals("premium.app.yearly", read.getString("sku"));

        MmkvStore.setSubsPurchaseSuccessBundle(null);
        assertNull(MmkvStore.getIabStore()
                .decodeParcelable("key_subs_purchase_success_bundle", Bundle.class));
    }

    @Test
    public void valuesAreKeptAcrossStoreObjects() {
        MmkvStore.setProfilePostTs("uid-1", 42L);
        MMKV.defaultMMKV().encode("key_mesh_api_max_depth", 2.5f);

        assertEquals(42L, MMKV.defaultMMKV().decodeLong("KEY_PROFILE_POST_uid-1"));
        assertEquals(2.5f, MmkvStore.getMeshApiMaxDepth(), 0f);
    }

    @Test
    public void popEditorInvokeBokehClearsTheFlag() {
        MmkvStore.setEditorInvokeBokeh(true);

        assertTrue(MmkvStore.popEditorInvokeBokeh());
        assertFalse(MmkvStore.popEditorInvokeBokeh());
    }
}
