/*
 * Checks CEParaVerify's format rules through pairs of accepted and refused values. It covers
 * sign-in and connection settings, CEIDs and numbers, and a transaction query. Each method is a
 * static predicate that answers false on bad input instead of throwing. Null gives false for a
 * user name and for a query condition.
 */
package com.talvivik.pb.i.imageplatform.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;

public class CEParaVerifyTest {

	@Test
	public void checksSignInAndConnectionSettings() {
		assertTrue(CEParaVerify.isValidUserName("ce.admin-1"));
		// A space is refused, while the dot and hyphen above pass.
		assertFalse(CEParaVerify.isValidUserName("ce admin"));
		assertFalse(CEParaVerify.isValidUserName(null));
		assertTrue(CEParaVerify.isValidPassWord("Secret_1"));
		// A password containing a dot is refused.
		assertFalse(CEParaVerify.isValidPassWord("se.cret"));
		assertTrue(CEParaVerify.isValidCEURI("http://host:9080/wsi/FNCEWS40MTOM/"));
		// The URI must use http and end with a slash; dropping the slash or switching to https
		// fails.
		assertFalse(CEParaVerify.isValidCEURI("http://host:9080/wsi/FNCEWS40MTOM"));
		assertFalse(CEParaVerify.isValidCEURI("https://host:9080/wsi/FNCEWS40MTOM/"));
		assertTrue(CEParaVerify.isValidJAASFile("/opt/cfg/jaas.conf.WSI"));
		assertFalse(CEParaVerify.isValidJAASFile("jaas.conf"));
		assertTrue(CEParaVerify.isValidOSString("os_03"));
		assertFalse(CEParaVerify.isValidOSString("AIX 7"));
	}

	@Test
	public void checksIdentifiersAndNumbers() {
		assertTrue(CEParaVerify.isValidCEID("{0123ABCD-0000-0000-0000-00000000000F}"));
		// Hex digits must be upper case, and the value must be wrapped in braces.
		assertFalse(CEParaVerify.isValidCEID("{0123abcd-0000-0000-0000-00000000000f}"));
		assertFalse(CEParaVerify.isValidCEID("0123ABCD-0000-0000-0000-00000000000F"));
		assertTrue(CEParaVerify.isValidCommonNO("T0001"));
		assertFalse(CEParaVerify.isValidCommonNO("T-1"));
		// 33 characters exceed the default length limit. The two-argument form takes its own
		// limit, so 5 characters fail a limit of 4.
		assertFalse(CEParaVerify.isValidCommonNO("123456789012345678901234567890123"));
		assertFalse(CEParaVerify.isValidCommonNO("ABCDE", 4));
		assertTrue(CEParaVerify.isValidPositiveInteger(1));
		assertFalse(CEParaVerify.isValidPositiveInteger(0));
		assertTrue(CEParaVerify.isValidNONNegetiveInteger(0));
		// An empty transaction list is invalid.
		assertFalse(CEParaVerify.isValidTransactions(new ArrayList<Transaction>()));
	}

	@Test
	public void checksOnlyTheSetFieldsOfATransactionQuery() {
		QueryCondition condition = new QueryCondition();
		// An empty condition passes because only set fields are checked; once a field is set with
		// a space, the condition fails.
		assertTrue(CEParaVerify.isValidTranQueryCondition(condition));
		condition.setOrgUnit("ORG 1");
		assertFalse(CEParaVerify.isValidTranQueryCondition(condition));
		assertFalse(CEParaVerify.isValidTranQueryCondition(null));
	}
}
