/*
 * Tests for the two modes of AndroidUtils.ternaryEquals. When the flag is true, a null on either
 * side matches anything. When it is false, null matches only null. Non-null strings compare by
 * equality in both modes.
 */
package com.calvezo.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AndroidUtilsTest {

    @Test
    public void ternaryEqualsWithNullsEqualMatchesNullToAnything() {
        assertTrue(AndroidUtils.ternaryEquals(null, "a", true));
        assertTrue(AndroidUtils.ternaryEquals("a", null, true));
        assertTrue(AndroidUtils.ternaryEquals("a", "a", true));
        assertFalse(AndroidUtils.ternaryEquals("a", "b", true));
    }

    @Test
    public void ternaryEqualsOtherwiseMatchesNullOnlyToNull() {
        assertTrue(AndroidUtils.ternaryEquals(null, null, false));
        assertFalse(AndroidUtils.ternaryEquals(null, "a", false));
        assertFalse(AndroidUtils.ternaryEquals("a", null, false));
        assertTrue(AndroidUtils.ternaryEquals("a", "a", false));
    }
}
