/*
 * Runs CEUtilities.main with System.out captured and expects a daily storage area path in the
 * printed output. It then checks that getStorageArea on store os03 returns a name the store knows
 * and null for one it does not.
 */
package com.talvivik.pb.i.imageplatform.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talvivik.pb.i.imageplatform.service.ConfigurationManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class CEUtilitiesTest {

	@Test
	public void theProgramBuildsAndPrintsTheDailyStorageAreas() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Swapped so the printed paths can be searched, and restored in finally even if main
		// throws.
		System.setOut(new PrintStream(printed));
		try {
			CEUtilities.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("/cecontent/m12/201412/d05"));

		String url = ConfigurationManager.getInstance().getConfigValue("CEURI");
		CEUtilities utilities = new CEUtilities("ceadmin", "password", url, "os03");
		assertEquals("y2014m12d05", utilities.getStorageArea("y2014m12d05"));
		assertEquals("y2021m12d31", utilities.getStorageArea("y2021m12d31"));
		assertNull(utilities.getStorageArea("y2022m12d01"));
	}
}
