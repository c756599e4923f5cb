/*
 * Reads values from the shared ConfigurationManager as a string, an int and a comma-separated
 * array, and shows that a missing key throws a RuntimeException instead of yielding null.
 */
package com.talvivik.pb.i.imageplatform.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ConfigurationManagerTest {

	@Test
	public void readsAndChangesConfiguration() {
		ConfigurationManager configuration = ConfigurationManager.getInstance();
		// These expected values come from the loaded configuration, which the other tests also
		// depend on.
		assertEquals("ShortTermOS", configuration.getConfigValue("SHORTTERMOS"));
		assertEquals(500, configuration.getConfigValueAsInt("QUERYMAXRESULT"));
		assertArrayEquals(new String[] { "1001", "1002" }, configuration.getConfigValueAsStringArray("LCODE"));

		configuration.setConfigValue("TEST_KEY", "a, b,");
		// Splitting keeps the leading space of " b" and drops the empty piece after the trailing
		// comma.
		assertArrayEquals(new String[] { "a", " b" }, configuration.getConfigValueAsStringArray("TEST_KEY"));
	}

	@Test
	public void refusesAMissingKey() {
		try {
			ConfigurationManager.getInstance().getConfigValue("NO_SUCH_KEY");
			fail("missing key read");
		} catch (RuntimeException expected) {
		}
		try {
			ConfigurationManager.getInstance().getConfigValueAsStringArray("NO_SUCH_KEY");
			fail("missing key read");
		} catch (RuntimeException expected) {
		}
	}
}
