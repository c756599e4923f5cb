/*
 * Every service object here shares one CESession, so logon must come before them and logoff comes
 * last. The run stores, reads back, exports and deletes in that order, and each step prints its
 * outcome. One timestamp makes the batch number, transq and voucher number unique for each run.
 * The shared voucher number is what finds all the images again later.
 */
import com.talvivik.pb.i.imageplatform.service.Batch;
import com.talvivik.pb.i.imageplatform.service.CESession;
import com.talvivik.pb.i.imageplatform.service.ConfigurationManager;
import com.talvivik.pb.i.imageplatform.service.Transaction;
import com.talvivik.pb.i.imageplatform.service.VoucherImage;
import com.talvivik.pb.i.imageplatform.util.CEConstants;

import java.io.File;
import java.util.ArrayList;

/**
 * Example of the library: stores a batch holding one transaction whose voucher images carry the
 * image files given on the command line, finds it again, writes the images under target/, and
 * deletes it. Run against the Content Engine stand-in in stubs/.
 */
public class ImagePlatformExample {

	public static void main(String[] args) throws Exception {
		// With no files there is nothing to store, so the run stops after printing the usage line.
		if (args.length == 0) {
			System.out.println("usage: ImagePlatformExample <image file>...");
			return;
		}
		CESession session = new CESession();
		session.logon("ceadmin", "password");
		System.out.println("logon: isConnected = " + session.isConnected());

		// Milliseconds since the epoch, so two runs a moment apart still get distinct numbers.
		String stamp = String.valueOf(System.currentTimeMillis());
		// Every image gets this one voucher number, which is how queryVoucherImage finds them all
		// further down.
		String voucherNO = "VN" + stamp;
		// a tran code listed in LCODE keeps the transaction in the long-term store
		String tranCode = ConfigurationManager.getInstance().getConfigValueAsStringArray("LCODE")[0];

		Transaction transaction = new Transaction(session);
		transaction.setTransq("TQ" + stamp);
		transaction.setTranCode(tranCode);
		transaction.setTellerID("T001");
		transaction.setOrgUnit("ORG01");
		transaction.setImageCount(args.length);
		ArrayList<VoucherImage> images = new ArrayList<VoucherImage>();
		for (String path : args) {
			File file = new File(path);
			String name = file.getName();
			VoucherImage image = new VoucherImage(session);
			image.setVoucherType("V01");
			image.setVoucherNO(voucherNO);
			image.setTellerID("T001");
			image.setFileName(name);
			// The extension is the text after the last dot, so scan.tif gives tif; a name without
			// a dot gets an empty extension.
			image.setFileExt(name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "");
			image.setImage(file.getPath());
			images.add(image);
		}
		transaction.setVoucherImages(images);

		Batch batch = new Batch(session);
		batch.setBatchNO("B" + stamp);
		batch.setTellerID("T001");
		batch.setOrgUnit("ORG01");
		batch.setTranCount(1);
		ArrayList<Transaction> transactions = new ArrayList<Transaction>();
		transactions.add(transaction);
		batch.setTransactions(transactions);
		// One save stores the batch with its transaction and images and fills in the CEIDs that
		// are printed next.
		System.out.println("save batch " + batch.getBatchNO() + ": " + batch.save() + ", CEID " + batch.getCEID()
				+ ", transaction CEID " + transaction.getCEID());

		Batch found = session.queryBatch(batch.getBatchNO());
		System.out.println("queryBatch: " + (found == null ? null : found.getCEID()));
		// This level loads the batch's transactions as well as its properties, which is why
		// getTransactions is filled here.
		System.out.println("retrieve(1102): " + found.retrieve(CEConstants.RETRIEVE_BATCH_INFO_TRANCEID) + ", batchNO " + found.getBatchNO()
				+ ", " + found.getTransactions().size() + " transaction(s), tran code "
				+ found.getTransactions().get(0).getTranCode());

		// Matches on voucher number alone and returns at most 100 images; the result can be null,
		// which the count and the loop allow for.
		ArrayList<VoucherImage> byNumber = session.queryVoucherImage(voucherNO, 100);
		System.out.println("queryVoucherImage(" + voucherNO + "): " + (byNumber == null ? 0 : byNumber.size())
				+ " image(s)");
		new File("target").mkdirs();
		for (int i = 0; byNumber != null && i < byNumber.size(); i++) {
			VoucherImage image = byNumber.get(i);
			String target = "target/example-image-" + (i + 1);
			// The content is written to the path plus a dot and the file extension, so
			// target/example-image-1 with tif becomes target/example-image-1.tif, the name rebuilt
			// on the next line.
			boolean written = image.getImageByVICEID(target);
			File file = new File(target + "." + image.getFileExt());
			System.out.println("getImageByVICEID " + image.getCEID() + ": " + written + ", " + file + ", "
					+ file.length() + " bytes");
		}

		// Deleting the batch also removes its transaction and images, so the repeated lookup by
		// number should print null.
		System.out.println("delete batch: " + found.delete() + ", queryBatch afterwards: "
				+ session.queryBatch(batch.getBatchNO()));
		session.logoff();
		System.out.println("logoff: isConnected = " + session.isConnected());
	}
}
