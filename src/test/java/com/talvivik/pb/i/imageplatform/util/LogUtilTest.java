/*
 * Checks that LogUtil.buildLogMessage fills a properties-file message from a single argument or
 * from an array of them, and that an unknown key yields a message starting with the fallback code
 * FN_JC_9988.
 */
package com.talvivik.pb.i.imageplatform.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LogUtilTest {

	@Test
	public void buildsMessagesFromThePropertiesFile() {
		assertEquals("Batch is constructed.", LogUtil.buildLogMessage("FN_IMAGE_INFO_CONSTRUCT_SUCC", "Batch"));
		assertEquals("Transaction is retrieved at level 1202.",
				LogUtil.buildLogMessage("FN_IMAGE_INFO_RETRIEVE_SUCC", new Object[] { "Transaction", 1202 }));
	}

	@Test
	public void anUnknownKeyGivesTheFallbackMessage() {
		assertTrue(LogUtil.buildLogMessage("FN_IMAGE_NO_SUCH_KEY", "x").startsWith("FN_JC_9988"));
	}
}
