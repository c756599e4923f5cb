/*
 * Tests VoucherImage: reading properties and content back, writing content to files, and the
 * default file name. It also covers changing and deleting a stored image, and which store an image
 * lands in. store() saves each image in a one-image transaction and hands back a fresh object
 * holding only the CEID, so each check sees stored data. Files come from a TemporaryFolder rule,
 * which gives each test its own directory that JUnit removes afterwards.
 */
package com.talvivik.pb.i.imageplatform.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talvivik.pb.i.imageplatform.util.CEHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VoucherImageTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Stores a transaction holding the image, and gives the image read back by its CEID. */
	private static VoucherImage store(CESession session, String tranCode, VoucherImage image) {
		// No pages are given, so the transaction holds only the image set on the next line.
		Transaction transaction = Fixture.transaction(session, tranCode);
		transaction.setVoucherImages(new ArrayList<VoucherImage>(Arrays.asList(image)));
		assertTrue(transaction.save());
		VoucherImage read = new VoucherImage(session);
		// Only the CEID is set, so properties and content must be loaded with retrieve.
		read.setCEID(image.getCEID());
		return read;
	}

	private File file(String name, byte[] content) throws Exception {
		File file = folder.newFile(name);
		Files.write(file.toPath(), content);
		return file;
	}

	@Test
	public void readsPropertiesAndContentAndWritesTheContentToFiles() throws Exception {
		CESession session = Fixture.logon();
		// The bytes include zero, 255 and CR/LF, so the round trip would expose any text or
		// line-ending conversion.
		byte[] bytes = { 0, 1, 2, (byte) 255, 10, 13 };
		VoucherImage image = Fixture.image(session, "VN1", "unused");
		image.setFileName("scan.tif");
		image.setFileExt("tif");
		image.setImage(file("scan.tif", bytes).getPath());
		VoucherImage read = store(session, "9999", image);

		assertTrue(read.retrieve(1301));
		assertEquals("VN1", read.getVoucherNO());
		assertEquals("scan.tif", read.getFileName());
		// Level 1301 loads properties only and leaves the stream null.
		assertNull(read.getImageStream());
		// getImageByVICEID still writes the content by CEID and adds the file extension to the
		// path, so out becomes out.tif.
		assertTrue(read.getImageByVICEID(new File(folder.getRoot(), "out").getPath()));
		assertArrayEquals(bytes, Files.readAllBytes(new File(folder.getRoot(), "out.tif").toPath()));

		// Level 1302 also loads the content, and the content type stored for this tif file is
		// image/tiff.
		assertTrue(read.retrieve(1302));
		assertEquals("image/tiff", read.getCeDocument().get_ContentElements().iterator().next().get_ContentType());
		File copy = new File(folder.getRoot(), "copy.bin");
		// getImage writes to the exact path given and adds no extension.
		assertTrue(read.getImage(copy.getPath()));
		assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
	}

	@Test
	public void refusesToWriteAnImageThatIsNotStored() throws Exception {
		VoucherImage missing = new VoucherImage(Fixture.logon());
		missing.setCEID("{00000000-0000-0000-0000-000000000001}");
		try {
			// A CEID with no stored image makes the write throw rather than return false.
			missing.getImageByVICEID(new File(folder.getRoot(), "none").getPath());
			fail("an image that is not stored was written");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void storesADefaultFileNameFromTheCreateDate() {
		CESession session = Fixture.logon();
		VoucherImage image = Fixture.image(session, "VN2", "page");
		Calendar day = Calendar.getInstance();
		day.set(2026, Calendar.MARCH, 5, 12, 0, 0);
		image.setCreateDateTime(day.getTime());
		VoucherImage read = store(session, "9999", image);

		read.retrieve(1301);
		// With no file name set, the stored name is VI followed by the create date as a two-digit
		// year, month and day.
		assertEquals("VI260305", read.getFileName());
	}

	@Test
	public void changesAStoredImageAsANewMajorVersion() throws Exception {
		CESession session = Fixture.logon();
		VoucherImage image = Fixture.image(session, "OLD", "old page");
		VoucherImage read = store(session, "2001", image);
		String tranCEID = image.getTransaction().getCEID();

		read.retrieve(1301);
		read.setVoucherNO("NEW");
		read.setImage(file("new.jpg", "new page".getBytes()).getPath());
		// Saving a stored image writes a new major version under a new CEID; the old version stays
		// readable with its old voucher number and content.
		assertTrue(read.save());

		// The transaction's image list now points at the new version.
		VoucherImage current = Fixture.retrieve(session, tranCEID).getVoucherImages().get(0);
		assertNotEquals(image.getCEID(), current.getCEID());
		current.retrieve(1302);
		assertEquals("NEW", current.getVoucherNO());
		assertEquals("new page", Fixture.read(current.getImageStream()));
		VoucherImage old = new VoucherImage(session);
		old.setCEID(image.getCEID());
		old.retrieve(1302);
		assertEquals("OLD", old.getVoucherNO());
		assertEquals("old page", Fixture.read(old.getImageStream()));
	}

	@Test
	public void deletesAnImageAndItsLinkToItsTransaction() throws Exception {
		CESession session = Fixture.logon();
		Transaction transaction = Fixture.transaction(session, "9999", "A", "B");
		transaction.save();
		VoucherImage first = transaction.getVoucherImages().get(0);
		String firstCEID = first.getCEID();

		// Delete clears the CEID and removes the image from its transaction's pages, so only B
		// remains.
		assertTrue(first.delete());
		assertNull(first.getCEID());
		assertEquals(Arrays.asList("B"), Fixture.pages(session, transaction.getCEID()));
		VoucherImage read = new VoucherImage(session);
		read.setCEID(firstCEID);
		assertFalse(read.retrieve(1301));
	}

	@Test
	public void keepsSpecialVoucherTypesInTheLongTermStore() {
		CESession session = Fixture.logon();
		VoucherImage special = Fixture.image(session, "SP", "page");
		// sp02 is treated as a special voucher type: even under tran code 9999 it lands in
		// LongTermOS, while the plain V01 image stays in ShortTermOS.
		special.setVoucherType("sp02");
		VoucherImage plain = Fixture.image(session, "PL", "page");
		VoucherImage readSpecial = store(session, "9999", special);
		VoucherImage readPlain = store(session, "9999", plain);

		assertTrue(readSpecial.retrieve(1301));
		assertTrue(readPlain.retrieve(1301));
		assertSame(CEHelper.getObjectStore(session.getDomain(), "LongTermOS"), readSpecial.getObjectStore());
		assertSame(CEHelper.getObjectStore(session.getDomain(), "ShortTermOS"), readPlain.getObjectStore());
	}
}
