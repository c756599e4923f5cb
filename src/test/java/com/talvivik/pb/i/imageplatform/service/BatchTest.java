/*
 * Tests Batch through one logged-on session. storedBatch saves a two-transaction batch whose
 * images carry page text. Each test then reads, changes or deletes that batch, often through a
 * second Batch that knows only the CEID. Together the tests show what each retrieve level loads,
 * and that save and delete reach the transactions and images under a batch.
 */
package com.talvivik.pb.i.imageplatform.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class BatchTest {

	/** A stored batch of two transactions with two images each. */
	static Batch storedBatch(CESession session) {
		Batch batch = new Batch(session);
		batch.setBatchNO(Fixture.unique("B"));
		batch.setTellerID("T001");
		batch.setOrgUnit("ORG01");
		batch.setTranCount(2);
		batch.setTransactions(new ArrayList<Transaction>(Arrays.asList(
				Fixture.transaction(session, "1001", "A1", "A2"), Fixture.transaction(session, "9999", "B1", "B2"))));
		assertTrue(batch.save());
		return batch;
	}

	@Test
	public void savesABatchWithItsTransactionsAndImagesInOneCommit() throws Exception {
		CESession session = Fixture.logon();
		Batch batch = storedBatch(session);
		Transaction first = batch.getTransactions().get(0);
		// One save fills the CEIDs of the batch, its transactions and their images.
		assertTrue(CEParaVerify.isValidCEID(batch.getCEID()));
		assertTrue(CEParaVerify.isValidCEID(first.getCEID()));
		assertTrue(CEParaVerify.isValidCEID(first.getVoucherImages().get(1).getCEID()));

		// A separate object holding only the CEID, so the values checked come from the store and
		// not from the saved object.
		Batch read = new Batch(session);
		read.setCEID(batch.getCEID());
		// Level 1102 loads the batch's transactions too, in the order they were saved.
		assertTrue(read.retrieve(1102));
		assertEquals(batch.getBatchNO(), read.getBatchNO());
		assertEquals(2, read.getTranCount());
		assertEquals(first.getCEID(), read.getTransactions().get(0).getCEID());
		assertEquals("9999", read.getTransactions().get(1).getTranCode());
		// The first transaction's images come back in page order with their original content.
		assertEquals(Arrays.asList("A1", "A2"), Fixture.pages(session, first.getCEID()));
	}

	@Test
	public void retrievesWithoutTransactionsAtLevel1101AndRefusesOtherLevels() {
		CESession session = Fixture.logon();
		Batch read = new Batch(session);
		read.setCEID(storedBatch(session).getCEID());
		// Level 1101 loads the batch properties but leaves the transaction list null.
		assertTrue(read.retrieve(1101));
		assertEquals("ORG01", read.getOrgUnit());
		assertNull(read.getTransactions());
		try {
			// 1201 is a transaction level, so a batch refuses it with an exception rather than
			// returning false.
			read.retrieve(1201);
			throw new AssertionError("level 1201 accepted");
		} catch (IllegalArgumentException expected) {
		}
		read.setCEID("{00000000-0000-0000-0000-000000000000}");
		assertFalse(read.retrieve(1101));
	}

	@Test
	public void changesAStoredBatchsProperties() {
		CESession session = Fixture.logon();
		Batch batch = session.queryBatch(storedBatch(session).getBatchNO());
		// The found batch is read at 1101 before the change and then saved over the stored batch.
		batch.retrieve(1101);
		batch.setTellerID("T002");
		assertTrue(batch.save());

		Batch read = new Batch(session);
		read.setCEID(batch.getCEID());
		read.retrieve(1101);
		assertEquals("T002", read.getTellerID());
	}

	@Test
	public void deletesABatchWithItsTransactionsAndImages() {
		CESession session = Fixture.logon();
		Batch batch = storedBatch(session);
		Transaction first = batch.getTransactions().get(0);
		VoucherImage image = new VoucherImage(session);
		image.setCEID(first.getVoucherImages().get(0).getCEID());

		assertTrue(batch.delete());
		// Delete clears the CEID of the batch and of each transaction it held.
		assertNull(batch.getCEID());
		assertNull(batch.getTransactions().get(1).getCEID());
		assertNull(session.queryBatch(batch.getBatchNO()));
		Transaction read = new Transaction(session);
		read.setCEID(first.getCEID());
		// The removed transaction and its image now both read back as false, without throwing.
		assertFalse(read.retrieve(1201));
		assertFalse(image.retrieve(1301));
	}
}
