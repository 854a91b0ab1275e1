/*
 * Checks Formatter's validation and conversion helpers under Robolectric, which supplies the
 * application context that the day-name lookup needs.
 */
package com.evremex.systems.rentcafe.resident.adcp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class FormatterTest {

    @Test
    public void routingNumbersMustPassTheChecksum() {
        // One number passes, one differing only in its last digit fails, and an eight-digit one
        // fails.
        assertTrue(Formatter.isValidRoutingNumber("011000015"));
        assertFalse(Formatter.isValidRoutingNumber("011000016"));
        assertFalse(Formatter.isValidRoutingNumber("01100001"));
    }

    @Test
    public void passwordsNeedTenCharactersOfEveryKind() {
        assertTrue(Formatter.isValidPassword("Sample#2026"));
        // Each refused password lacks one thing the accepted one has: an upper-case letter, a
        // symbol, or length, as the last has eight characters against eleven.
        assertFalse(Formatter.isValidPassword("sample#2026"));
        assertFalse(Formatter.isValidPassword("Sample2026x"));
        assertFalse(Formatter.isValidPassword("Sam#2026"));
    }

    @Test
    public void amountsAreReadWithoutTheirCurrencySigns() {
        // The dollar sign and the thousands comma are dropped, and text with no number reads as 0.
        assertEquals(1234.5, Formatter.fromStringToDouble("$1,234.50"), 0.0001);
        assertEquals(0.0, Formatter.fromStringToDouble("none"), 0.0001);
    }

    @Test
    public void sundayIsNamedAndAnAfternoonDateIsCutToMidnight() {
        assertEquals("Sunday", Formatter.getDayOfWeekString(RuntimeEnvironment.getApplication(), 0));
        Calendar afternoon = Calendar.getInstance();
        afternoon.setTime(new GregorianCalendar(2027, Calendar.MARCH, 6, 15, 30).getTime());
        // A time of 15:30 is cut to midnight of the same day.
        assertEquals(new GregorianCalendar(2027, Calendar.MARCH, 6).getTime(), Formatter.removeTimeInDate(afternoon).getTime());
    }
}
