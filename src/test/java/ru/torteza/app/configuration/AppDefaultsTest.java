package ru.torteza.app.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.Test;

import ru.torteza.TestHome;

public class AppDefaultsTest {

	/** Typed settings of the home's defaults.properties, and the caller's defaults where a setting is absent or bad */
	@Test
	public void typedLookupsFallBackToTheirDefaults() {
		// Called before AppDefaults is read, as in the other tests that use the sample home.
		TestHome.get();
		AppDefaults d = AppDefaults.getInstance();
		assertEquals(42, d.getIntegerValue(AppDefaults.POS_WIDTH, 7));
		assertEquals(7, d.getIntegerValue("no.such.setting", 7));
		// "nds" holds "0.24", which is not an integer. The lookup without a default gives null,
		// and the one with a default gives 7.
		assertNull(d.getIntegerValue("nds"));
		assertEquals(7, d.getIntegerValue("nds", 7));
		assertFalse(d.getBooleanProperty("card.payment.fake", true));
		assertTrue(d.getBooleanProperty("no.such.setting", true));
		assertEquals("0.24", d.getStringValue("nds", "1"));
		assertEquals("1", d.getStringValue("no.such.setting", "1"));
		assertEquals(new Locale("ru"), d.getLogLocale());
	}
}
