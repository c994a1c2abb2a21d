/*
 * Checks that OrchStringConverter turns date text of the form shown into a Date and back
 * unchanged, that null maps to null in both directions, and that text which is not such a date
 * raises StringConverterException.
 */
package net.calvero.workspace.windowsagent.orchestrator.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Date;

import org.junit.jupiter.api.Test;

class OrchStringConverterTest {

	@Test
	void aDateFormatsAndParsesBack() throws Exception {
		Date date = OrchStringConverter.parseDate("2021-02-28-13:45:09");
		assertEquals("2021-02-28-13:45:09", OrchStringConverter.formatDate(date));
		assertEquals(date, OrchStringConverter.parseDate(OrchStringConverter.formatDate(date)));
		assertNull(OrchStringConverter.parseDate(null));
		assertNull(OrchStringConverter.formatDate(null));
	}

	@Test
	void badDatesAreRefused() {
		// Each case must throw: an impossible day (so no rollover into March), a month without its
		// leading zero, and text that is no date at all. The bad input is passed as the failure
		// message, so a failing case names itself.
		for (String bad : new String[] { "2021-02-30-00:00:00", "2021-1-05-00:00:00", "nonsense" }) {
			assertThrows(OrchStringConverter.StringConverterException.class, () -> OrchStringConverter.parseDate(bad),
					bad);
		}
	}
}
