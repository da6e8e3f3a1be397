/*
 * Checks formatCount: counts under 1000 print unchanged, and larger ones use k, m, b and u. One
 * decimal is shown only below ten of a unit, and it is cut rather than rounded, so 1299 gives 1.2k
 * and 999999 gives 999k.
 */
package com.selbelor.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FormatUtilsTest {

    @Test
    public void countsAreShortenedWithTruncatedDecimals() {
        assertEquals("999", FormatUtils.formatCount(999L));
        assertEquals("1k", FormatUtils.formatCount(1_000L));
        assertEquals("1.2k", FormatUtils.formatCount(1_299L));
        assertEquals("12k", FormatUtils.formatCount(12_500L));
        assertEquals("999k", FormatUtils.formatCount(999_999L));
        assertEquals("3.4m", FormatUtils.formatCount(3_456_789L));
        assertEquals("1b", FormatUtils.formatCount(1_000_000_000L));
        assertEquals("9.2u", FormatUtils.formatCount(Long.MAX_VALUE));
    }
}
