/*
 * Checks that UserPreferenceTable keeps one preference per resident key. A second update for the
 * same key replaces the first, while another key keeps its own. The table is opened before use and
 * closed at the end.
 */
package com.evremex.systems.rentcafe.resident.adcp.data;

import static org.junit.Assert.assertEquals;

import com.evremex.systems.rentcafe.resident.adcp.classes.UserPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class UserPreferenceTableTest {

    /**
     * Builds a preference from the three fields that the test compares.
     */
    private static UserPreference preference(final int accountHmy, final String description, final Calendar shown) {
        UserPreference preference = new UserPreference();
        preference.setPreferredPaymentAccountHmy(accountHmy);
        preference.setPreferredPaymentAccountDescription(description);
        preference.setWoRatingLastShownDate(shown);
        return preference;
    }

    @Test
    public void eachResidentKeepsOnlyTheirLatestPreference() {
        UserPreferenceTable table = new UserPreferenceTable(RuntimeEnvironment.getApplication());
        table.open();
        table.updateUserPreference("XREF-1", preference(11, "Checking 1234", new GregorianCalendar(2026, Calendar.MARCH, 5)));
        table.updateUserPreference("XREF-2", preference(22, "Card 9876", new GregorianCalendar(2026, Calendar.APRIL, 1)));
        // Second write for the first key, with every field changed.
        table.updateUserPreference("XREF-1", preference(33, "Savings 5555", new GregorianCalendar(2026, Calendar.JUNE, 7)));

        UserPreference first = table.getUserPreference("XREF-1");
        // All three fields come from the last write, not the first.
        assertEquals(33L, first.getPreferredPaymentAccountHmy());
        assertEquals("Savings 5555", first.getPreferredPaymentAccountDescription());
        // Only the month and day of the stored date are compared.
        assertEquals(Calendar.JUNE, first.getWoRatingLastShownDate().get(Calendar.MONTH));
        assertEquals(7, first.getWoRatingLastShownDate().get(Calendar.DAY_OF_MONTH));
        // The other key still reads back its own description.
        assertEquals("Card 9876", table.getUserPreference("XREF-2").getPreferredPaymentAccountDescription());
        table.close();
    }
}
