/*
 * Plain JUnit tests, with no Android runtime, for static engine-side helpers: frequency-to-channel
 * mapping, capitalisation and MAC validation.
 */
package com.braderel.coreplayer;

import static org.junit.Assert.*;

import org.junit.Test;

/** Wi-Fi channel, MAC and name rules of the engine-side PlayerUtils. */
public class CorePlayerUtilsTest {

    @Test
    public void channelFromFrequency() {
        // 2484 MHz is channel 14, which is 12 MHz past channel 13 instead of the usual 5.
        assertEquals(1, PlayerUtils.channelFromFrequency(2412));
        assertEquals(13, PlayerUtils.channelFromFrequency(2472));
        assertEquals(14, PlayerUtils.channelFromFrequency(2484));
        assertEquals(36, PlayerUtils.channelFromFrequency(5180));
        assertEquals(165, PlayerUtils.channelFromFrequency(5825));
    }

    @Test
    public void capitalizeAndMac() {
        assertEquals("", PlayerUtils.capitalize(null));
        assertEquals("", PlayerUtils.capitalize(""));
        assertEquals("Acme x1", PlayerUtils.capitalize("acme x1"));
        assertEquals("ACME", PlayerUtils.capitalize("ACME"));
        // Only the first character is upper-cased, a leading digit stays as is, and the rest keeps
        // its case.
        assertEquals("1a", PlayerUtils.capitalize("1a"));
        assertFalse(PlayerUtils.isValidMac(null));
        assertFalse(PlayerUtils.isValidMac(""));
        assertFalse(PlayerUtils.isValidMac("00:00:00:00:00:00"));
        assertTrue(PlayerUtils.isValidMac("a4:2b:b0:01:02:03"));
    }
}
