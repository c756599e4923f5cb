package com.talvivik.pb.i.imageplatform.service;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the objects that the service tests store, and reads back a stored transaction's pages.
 */
public class Fixture {

	public static String unique(String prefix) {
		return prefix + System.nanoTime();
	}

	public static CESession logon() {
		CESession session = new CESession();
		session.logon("tester", "secret");
		return session;
	}

	/** An image of voucher type V01 whose content is the given text. */
	public static VoucherImage image(CESession session, String voucherNO, String content) {
		VoucherImage image = new VoucherImage(session);
		image.setVoucherType("V01");
		image.setVoucherNO(voucherNO);
		image.setTellerID("T001");
		image.setFileExt("jpg");
		image.setImageStream(new ByteArrayInputStream(content.getBytes()));
		return image;
	}

	/** An unsaved transaction whose images hold the given pages as content and voucher number. */
	public static Transaction transaction(CESession session, String tranCode, String... pages) {
		Transaction transaction = new Transaction(session);
		transaction.setTransq(unique("TQ"));
		transaction.setTranCode(tranCode);
		transaction.setTellerID("T001");
		transaction.setOrgUnit("ORG01");
		ArrayList<VoucherImage> images = new ArrayList<VoucherImage>();
		for (String page : pages) {
			images.add(image(session, page, page));
		}
		transaction.setVoucherImages(images);
		return transaction;
	}

	/** The stored transaction read back with its images, in page order. */
	public static Transaction retrieve(CESession session, String tranCEID) {
		Transaction transaction = new Transaction(session);
		transaction.setCEID(tranCEID);
		transaction.retrieve(1202);
		return transaction;
	}

	/** The content of each page of the stored transaction, in page order. */
	public static List<String> pages(CESession session, String tranCEID) throws IOException {
		List<String> pages = new ArrayList<String>();
		for (VoucherImage image : retrieve(session, tranCEID).getVoucherImages()) {
			image.retrieve(1302);
			pages.add(read(image.getImageStream()));
		}
		return pages;
	}

	public static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		return out.toString();
	}
}
