/*
 * Tests Transaction against stored data: create and update, the object store chosen from the tran
 * code, and the retrieve levels. It also covers delete, verify-stamp selection and the
 * image-editing methods. Each test saves through one object and reads back through another, so the
 * assertions see stored state. Fixture gives each page content equal to its voucher number, so
 * Fixture.pages lists show page order directly.
 */
package com.talvivik.pb.i.imageplatform.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talvivik.pb.i.imageplatform.util.CEHelper;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class TransactionTest {

	/**
	 * Pairs an image with an operation code for updateImageBatch; here 2201 deletes, 2202 updates,
	 * 2203 adds and 2204 reorders.
	 */
	private static VoucherImageOperation operation(VoucherImage image, int operation) {
		VoucherImageOperation vio = new VoucherImageOperation();
		vio.setVoucherImage(image);
		vio.setOperation(operation);
		return vio;
	}

	@Test
	public void storesATransactionWithItsImagesThenChangesItsProperties() throws Exception {
		CESession session = Fixture.logon();
		Transaction transaction = Fixture.transaction(session, "9999", "A", "B");
		// create stores the transaction and fills in each image's CEID.
		assertTrue(transaction.create());
		assertTrue(CEParaVerify.isValidCEID(transaction.getVoucherImages().get(1).getCEID()));

		transaction.setOrgUnit("ORG02");
		assertTrue(transaction.update());
		Transaction read = new Transaction(session);
		read.setCEID(transaction.getCEID());
		// Level 1201 loads transaction properties only and leaves the image list null.
		assertTrue(read.retrieve(1201));
		assertEquals("ORG02", read.getOrgUnit());
		assertNull(read.getVoucherImages());
		assertEquals(Arrays.asList("A", "B"), Fixture.pages(session, transaction.getCEID()));
	}

	@Test
	public void choosesTheStoreByTranCodeAndRetrievesFromEachStore() {
		CESession session = Fixture.logon();
		// Each pair is a tran code and the config key of the store it should choose; 1002, for
		// example, maps to LONGTERMOS.
		String[][] codeAndStore = { { "1002", "LONGTERMOS" }, { "2002", "MIDTERMOS" }, { "9999", "SHORTTERMOS" } };
		for (String[] pair : codeAndStore) {
			Transaction transaction = Fixture.transaction(session, pair[0], "A");
			// The store is already fixed by the tran code before save, and it is the same object
			// that CEHelper returns for that store name.
			assertSame(CEHelper.getObjectStore(session.getDomain(),
					ConfigurationManager.getInstance().getConfigValue(pair[1])), transaction.getObjectStore());
			transaction.save();

			Transaction read = Fixture.retrieve(session, transaction.getCEID());
			assertEquals(pair[0], read.getTranCode());
			assertEquals(transaction.getVoucherImages().get(0).getCEID(), read.getVoucherImages().get(0).getCEID());
		}
	}

	@Test
	public void retrieveLevelsThatDoNotExistAreRefused() {
		CESession session = Fixture.logon();
		Transaction transaction = Fixture.transaction(session, "9999", "A");
		transaction.save();
		// 1101 is a batch level and 1301 an image level, so a transaction refuses both with an
		// exception.
		int[] levels = { 1101, 1301 };
		for (int level : levels) {
			try {
				transaction.retrieve(level);
				fail("level " + level + " accepted");
			} catch (IllegalArgumentException expected) {
			}
		}
		try {
			// An image refuses the transaction level 1202 in the same way.
			transaction.getVoucherImages().get(0).retrieve(1202);
			fail("image level 1202 accepted");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void deletesATransactionWithItsImagesButNotOneInABatch() {
		CESession session = Fixture.logon();
		Transaction transaction = Fixture.transaction(session, "2001", "A", "B", "C");
		transaction.save();
		String imageCEID = transaction.getVoucherImages().get(2).getCEID();

		assertTrue(transaction.delete());
		// Delete removes all three images and clears every CEID it held.
		assertNull(transaction.getCEID());
		for (VoucherImage image : transaction.getVoucherImages()) {
			assertNull(image.getCEID());
		}
		VoucherImage image = new VoucherImage(session);
		image.setCEID(imageCEID);
		assertFalse(image.retrieve(1301));

		// A transaction that belongs to a batch cannot be deleted on its own, and delete throws.
		Transaction inBatch = Fixture.retrieve(session, BatchTest.storedBatch(session).getTransactions().get(0).getCEID());
		try {
			inBatch.delete();
			fail("a transaction of a batch was deleted");
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void picksTheImagesWhoseVerifyStampIsAboveZero() {
		CESession session = Fixture.logon();
		Transaction transaction = Fixture.transaction(session, "9999", "A", "B", "C");
		// Only a flag above zero counts: 2 is picked, while -1 and the first image's unset flag
		// are not.
		transaction.getVoucherImages().get(1).setVerifyStampFlag(2);
		transaction.getVoucherImages().get(2).setVerifyStampFlag(-1);
		transaction.save();

		ArrayList<VoucherImage> stamped = Fixture.retrieve(session, transaction.getCEID()).retrieveVerifyStampImages();
		assertEquals(1, stamped.size());
		assertEquals("B", stamped.get(0).getVoucherNO());
	}

	@Test
	public void appendsAnImageAtTheEnd() throws Exception {
		CESession session = Fixture.logon();
		Transaction transaction = Fixture.transaction(session, "9999", "A", "B");
		transaction.save();

		Transaction read = Fixture.retrieve(session, transaction.getCEID());
		// The appended image is stored at once, gets a CEID and goes after the last page.
		VoucherImage appended = read.appendImage(Fixture.image(session, "C", "C"));
		assertTrue(CEParaVerify.isValidCEID(appended.getCEID()));
		assertEquals(Arrays.asList("A", "B", "C"), Fixture.pages(session, transaction.getCEID()));

		// read without its images, so its image list was never set
		Transaction withoutImages = new Transaction(session);
		withoutImages.setCEID(transaction.getCEID());
		withoutImages.retrieve(1201);
		// When the image list was never loaded, appendImage starts a list holding just the
		// appended object, while the store still places it after the three pages.
		assertSame(withoutImages.appendImage(Fixture.image(session, "D", "D")), withoutImages.getVoucherImages().get(0));
		assertEquals(Arrays.asList("A", "B", "C", "D"), Fixture.pages(session, transaction.getCEID()));
	}

	@Test
	public void insertsAnImageBeforeAGivenPage() throws Exception {
		CESession session = Fixture.logon();
		Transaction transaction = Fixture.transaction(session, "1001", "A", "B", "C");
		transaction.save();

		Transaction read = Fixture.retrieve(session, transaction.getCEID());
		// Positions count from 1 and the image goes before that page, so 2 puts X before B.
		read.insertImage(Fixture.image(session, "X", "X"), 2);
		assertEquals(Arrays.asList("A", "X", "B", "C"), Fixture.pages(session, transaction.getCEID()));
		read.insertImage(Fixture.image(session, "Y", "Y"), 1);
		// A position past the end appends, so Z lands at index 5 of six pages.
		read.insertImage(Fixture.image(session, "Z", "Z"), 9);
		assertEquals(Arrays.asList("Y", "A", "X", "B", "C", "Z"), Fixture.pages(session, transaction.getCEID()));
		assertEquals("Z", read.getVoucherImages().get(5).getVoucherNO());

		// deleted meanwhile through another object: the insert fails and stores nothing
		Fixture.retrieve(session, transaction.getCEID()).delete();
		String voucherNO = Fixture.unique("W");
		// With the transaction gone, insertImage returns null, leaves the local list at six and
		// stores nothing under the new voucher number.
		assertNull(read.insertImage(Fixture.image(session, voucherNO, "W"), 1));
		assertEquals(6, read.getVoucherImages().size());
		assertNull(session.queryVoucherImage(voucherNO, 10));
	}

	@Test
	public void appliesDeleteAddAndUpdateOperationsInOneCommit() throws Exception {
		CESession session = Fixture.logon();
		Transaction transaction = Fixture.transaction(session, "9999", "A", "B", "C");
		transaction.save();
		Transaction read = Fixture.retrieve(session, transaction.getCEID());
		VoucherImage a = read.getVoucherImages().get(0);
		VoucherImage b = read.getVoucherImages().get(1);
		// b's properties are loaded before its voucher number is changed.
		b.retrieve(1301);
		b.setVoucherNO("B2");
		VoucherImage x = Fixture.image(session, "X", "X");

		// One call deletes A, adds X and updates B, after which the pages read X, B, C.
		assertTrue(read.updateImageBatch(new ArrayList<VoucherImageOperation>(Arrays.asList(
				operation(a, 2201), operation(x, 2203), operation(b, 2202)))));
		assertTrue(CEParaVerify.isValidCEID(x.getCEID()));
		assertEquals(Arrays.asList("X", "B", "C"), Fixture.pages(session, transaction.getCEID()));
		VoucherImage newB = Fixture.retrieve(session, transaction.getCEID()).getVoucherImages().get(1);
		// The update stores B under a new CEID, and the new version carries B2.
		assertNotEquals(b.getCEID(), newB.getCEID());
		newB.retrieve(1301);
		assertEquals("B2", newB.getVoucherNO());
	}

	@Test
	public void reOrdersImagesBetweenTheirUntouchedNeighbours() throws Exception {
		CESession session = Fixture.logon();
		Transaction transaction = Fixture.transaction(session, "9999", "A", "B", "C", "D", "E");
		transaction.save();
		Transaction read = Fixture.retrieve(session, transaction.getCEID());

		read.updateImageBatch(new ArrayList<VoucherImageOperation>(Arrays.asList(
				operation(read.getVoucherImages().get(1), 2204), operation(read.getVoucherImages().get(0), 2204))));
		assertEquals(Arrays.asList("B", "A", "C", "D", "E"), Fixture.pages(session, transaction.getCEID()));
	}
}
