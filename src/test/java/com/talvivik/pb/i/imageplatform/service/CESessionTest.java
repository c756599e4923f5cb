/*
 * Tests CESession: logon and logoff, picking a URI by instance suffix, and the query methods for
 * batches, transactions and voucher images. Some tests write keys into the ConfigurationManager
 * singleton, and those values stay visible to later tests in the same run. Data is stored first
 * through Fixture under unique numbers, so each query matches only what its own test saved.
 */
package com.talvivik.pb.i.imageplatform.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class CESessionTest {

	@Test
	public void logsOnAndOffAndReadsTheNamedInstanceURI() {
		CESession session = new CESession();
		session.logon("tester", "secret");
		assertTrue(session.isConnected());
		// After logon the session exposes a domain, which other tests use to look up object
		// stores.
		assertNotNull(session.getDomain());
		session.logoff();
		assertFalse(session.isConnected());

		// The constructor argument is appended to CEURI to form the config key, so the key must be
		// set before the session is built.
		ConfigurationManager.getInstance().setConfigValue("CEURI2", "http://127.0.0.1:9080/wsi/FNCEWS40MTOM/");
		assertEquals("http://127.0.0.1:9080/wsi/FNCEWS40MTOM/", new CESession("2").getCEURI());
	}

	@Test
	public void refusesABadPasswordAndABadNamedInstanceURI() {
		try {
			// logon checks the password format and throws, because a dot is refused.
			new CESession().logon("tester", "not.a.password");
			fail("password with a dot accepted");
		} catch (IllegalArgumentException expected) {
		}
		// The constructor validates the URI it reads and refuses https.
		ConfigurationManager.getInstance().setConfigValue("CEURI3", "https://localhost:9080/wsi/FNCEWS40MTOM/");
		try {
			new CESession("3");
			fail("https URI accepted");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void findsABatchByItsNumber() {
		CESession session = Fixture.logon();
		Batch batch = BatchTest.storedBatch(session);

		assertEquals(batch.getCEID(), session.queryBatch(batch.getBatchNO()).getCEID());
		// An unknown number gives null rather than an empty batch.
		assertNull(session.queryBatch(Fixture.unique("NOBATCH")));
	}

	@Test
	public void findsTransactionsByTellerCappedByMaxResultAndOneByTransq() {
		CESession session = Fixture.logon();
		// A unique teller limits the query to the two transactions saved here.
		String teller = Fixture.unique("TL");
		Transaction first = Fixture.transaction(session, "1001", "A");
		first.setTellerID(teller);
		first.save();
		Transaction second = Fixture.transaction(session, "9999", "B");
		second.setTellerID(teller);
		second.save();

		QueryCondition condition = new QueryCondition();
		condition.setTellerID(teller);
		condition.setOrgUnit("ORG01");
		// 86400000 ms is one day, so the window runs from a day before now to a day after.
		condition.setStartDate(new Date(System.currentTimeMillis() - 86400000L));
		condition.setEndDate(new Date(System.currentTimeMillis() + 86400000L));
		ArrayList<Transaction> found = session.queryTransactions(condition);
		assertEquals(2, found.size());
		// Results come back in save order, with the 1001 transaction first.
		assertEquals("1001", found.get(0).getTranCode());
		assertEquals(first.getCEID(), found.get(0).getCEID());

		// A cap of 1 cuts the two matches down to one.
		condition.setMaxResult(1);
		assertEquals(1, session.queryTransactions(condition).size());

		assertEquals(second.getCEID(), session.queryTransaction(second.getTransq()).getCEID());
		// queryTransaction returns the single match for a transq, or null when there is none.
		assertNull(session.queryTransaction(Fixture.unique("NOTQ")));
	}

	@Test
	public void listsATransactionsImagesByItsCEID() {
		CESession session = Fixture.logon();
		Transaction transaction = Fixture.transaction(session, "2001", "A", "B");
		transaction.save();

		ArrayList<VoucherImage> images = session.queryImagesByTranCEID(transaction.getCEID());
		// Images are listed in page order, matching the saved list.
		assertEquals(2, images.size());
		assertEquals(transaction.getVoucherImages().get(0).getCEID(), images.get(0).getCEID());
		assertEquals(transaction.getVoucherImages().get(1).getCEID(), images.get(1).getCEID());
	}

	@Test
	public void findsVoucherImagesByTypeSubTypeNumberAndDayOrByNumber() {
		CESession session = Fixture.logon();
		String voucherNO = Fixture.unique("VN");
		Calendar noon = Calendar.getInstance();
		noon.set(2026, Calendar.MARCH, 5, 12, 0, 0);
		Transaction transaction = Fixture.transaction(session, "9999");
		VoucherImage image = Fixture.image(session, voucherNO, "page");
		image.setVoucherSubType("S1");
		image.setCreateDateTime(noon.getTime());
		ArrayList<VoucherImage> images = new ArrayList<VoucherImage>();
		images.add(image);
		transaction.setVoucherImages(images);
		transaction.save();

		ArrayList<VoucherImage> found = session.queryVoucherImage("V01", "S1", voucherNO, noon.getTime(), 10);
		assertEquals(image.getCEID(), found.get(0).getCEID());
		// An empty subtype drops that filter, so the image is still found.
		assertEquals(1, session.queryVoucherImage("V01", "", voucherNO, noon.getTime(), 10).size());
		// No match gives null, not an empty list.
		assertNull(session.queryVoucherImage("V01", "S2", voucherNO, noon.getTime(), 10));
		noon.add(Calendar.DAY_OF_MONTH, 1);
		// The day after the image's create day matches nothing, so the date is compared by day.
		assertNull(session.queryVoucherImage("V01", "S1", voucherNO, noon.getTime(), 10));

		// The two-argument form matches on voucher number alone.
		assertEquals(image.getCEID(), session.queryVoucherImage(voucherNO, 10).get(0).getCEID());
	}
}
