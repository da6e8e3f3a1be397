/*
 * Checks that the consume-failed token set written straight through getStore() under
 * key_consume_failed is what getConsumeFailedSkus returns and what removeConsumeFailedSku edits.
 * Also checks that popEditorInvokeBokeh yields a set flag once, then false.
 */
package com.selbelor.lucidpix.data.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
    public void consumeFailedTokensAddedThroughGetStoreAreReadAndRemoved() {
        Set<String> tokens = new HashSet<>();
        tokens.add("token-1");
        tokens.add("token-2");
        // Writing through the raw store rather than a setter checks that the accessors use this
        // exact key.
        MmkvStore.getStore().putStringSet("key_consume_failed", tokens);

        assertEquals(tokens, MmkvStore.getConsumeFailedSkus());

        MmkvStore.removeConsumeFailedSku("token-1");

        Set<String> left = MmkvStore.getConsumeFailedSkus();
        assertEquals(1, left.size());
        assertTrue(left.contains("token-2"));
    }

    @Test
    public void popEditorInvokeBokehClearsTheFlag() {
        MmkvStore.setEditorInvokeBokeh(true);

        // The second pop returns false, so the first one also reset the flag.
        assertTrue(MmkvStore.popEditorInvokeBokeh());
        assertFalse(MmkvStore.popEditorInvokeBokeh());
    }
}
