/*
 * Keeps one transaction as a CE document of class TRANSACTION, with its voucher images linked to
 * it as components through component relationships. setTranCode chooses the object store (long,
 * middle or short term) from configured code lists, and save, create, update and delete validate
 * the fields and queue their CE changes in an UpdatingBatch. That batch is either the session's,
 * which the caller commits, or one the method creates and commits itself. After a self-committed
 * batch, postSave or postDelete brings memory in line with CE: the CEID, the image list and the
 * pending relationship maps filled by pendingSave and createRelationship. retrieve searches the
 * short, middle and long term stores in that order. appendImage, insertImage and updateImageBatch
 * position images by the integer component sort order on each relationship, spacing new orders
 * between neighbours and shifting later ones by 1000 when no gap is left.
 */
package com.talvivik.pb.i.imageplatform.service;

import com.filenet.api.collection.ComponentRelationshipSet;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.ComponentRelationship;
import com.filenet.api.core.Document;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.core.UpdatingBatch;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.property.Properties;
import com.talvivik.pb.i.imageplatform.util.CEConstants;
import com.talvivik.pb.i.imageplatform.util.CEHelper;
import com.talvivik.pb.i.imageplatform.util.LogUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * A transaction and its ordered voucher images; the CEID, document, object store, domain and
 * session used throughout come from CEObject.
 */
@SuppressWarnings("deprecation")
public class Transaction extends CEObject {
	private static Logger logger = Logger.getLogger(Transaction.class);

	/**
	 * These seven fields are the document properties; generateProperties writes them and
	 * fillProperties reads them back under matching property names.
	 */
	private String transq;
	private String tranCode;
	private String tellerID;
	private String orgUnit;
	private Date createDateTime;
	private Date updateDateTime;
	private int imageCount;

	/**
	 * In-memory image list, in display order; it is null until setVoucherImages, retrieve with
	 * images, or appendImage fills it.
	 */
	private ArrayList<VoucherImage> voucherImages;

	/**
	 * Relationship created for each image saved in the current batch; createRelationship reuses an
	 * entry rather than creating a second one, insertImage and updateImageBatch read it to set the
	 * sort order, and postSave clears it.
	 */
	private HashMap<VoucherImage, ComponentRelationship> pendingSaveVICR;
	private ArrayList<VoucherImage> pendingSaveVI;
	/**
	 * Images queued for deletion with their relationships; postSave removes each key of this map
	 * from voucherImages.
	 */
	private HashMap<VoucherImage, ComponentRelationship> pendingDeleteVICR;
	private ArrayList<VoucherImage> pendingDeleteVI;

	// constructors

	public Transaction(CESession session) {
		super(session);

		if (logger.isDebugEnabled()) {
			logger.debug("Transaction() is called.");
		}

		// Both stamps default to construction time, so a new transaction passes the createDateTime
		// and updateDateTime checks without setters; the two separate calls may differ by a
		// millisecond.
		this.createDateTime = new Date();
		this.updateDateTime = new Date();

		if (logger.isDebugEnabled()) {
			logger.debug("Transaction(), Default createDateTime is "
					+ this.createDateTime + ".");
			logger.debug("Transaction(), Default updateDateTime is "
					+ this.updateDateTime + ".");
			logger.debug("Transaction() is finished.");
		}

		logger.info(LogUtil.buildLogMessage("FN_IMAGE_INFO_CONSTRUCT_SUCC",
				"Transaction"));
	}

	// public getter/setter

	public String getTransq() {
		return transq;
	}

	public void setTransq(String transq) {
		this.transq = transq;
	}

	public String getTranCode() {
		return tranCode;
	}

	public void setTranCode(String tranCode) {
		// The field is stored before validation, so a null or empty code is still kept, but the
		// object store is left as it was for such a code.
		this.tranCode = tranCode;
		if (tranCode == null) {
			logger.fatal("setTranCode(), tranCode cannot be null.");
			return;
		} else if (tranCode.equalsIgnoreCase("")) {
			logger.fatal("setTranCode(), tranCode cannot be ''.");
			return;
		}

		ObjectStore os = null;
		// LCODE and MCODE are config keys whose string arrays list the transaction codes kept in
		// the long and middle term stores.
		String longTermName = "LCODE";
		String longCodes[] = ConfigurationManager.getInstance()
				.getConfigValueAsStringArray(longTermName);

		if (logger.isDebugEnabled()) {
			logger.debug("setTranCode(), long term OS is " + longTermName + ".");
			if (longCodes != null) {
				logger.debug("setTranCode(), long term OS contains the following tranCode transactions.");
				for (int i = 0; i < longCodes.length; i++) {
					logger.debug("setTranCode(), LCODE: " + longCodes[i]);
				}
			}
		}

		// First match in the long term list selects the LONGTERMOS store; if that lookup fails the
		// method returns early, keeping the new tranCode with the old object store.
		for (int i = 0; i < longCodes.length; i++) {
			if (tranCode.equals(longCodes[i])) {
				String longTermOSName = ConfigurationManager.getInstance()
						.getConfigValue("LONGTERMOS");
				try {
					os = CEHelper.getObjectStore(getDomain(), longTermOSName);
				} catch (EngineRuntimeException ere) {
					logger.error(
							"setTranCode() - Failed when get long term os from CE",
							ere);
					return;
				}
				break;
			}
		}

		String midTermName = "MCODE";
		String mCodes[] = ConfigurationManager.getInstance()
				.getConfigValueAsStringArray(midTermName);
		if (logger.isDebugEnabled()) {
			logger.debug("setTranCode(), middle term OS is " + midTermName
					+ ".");
			if (mCodes != null) {
				logger.debug("setTranCode(), middle term OS contains the following tranCode transactions.");
				for (int i = 0; i < mCodes.length; i++) {
					logger.debug("setTranCode(), MCODE: " + mCodes[i]);
				}
			}
		}

		// The middle term list is checked after the long term one and overwrites os, so a code
		// listed in both ends up in MIDTERMOS.
		for (int i = 0; i < mCodes.length; i++) {
			if (tranCode.equals(mCodes[i])) {
				String midTermOSName = ConfigurationManager.getInstance()
						.getConfigValue("MIDTERMOS");
				try {
					os = CEHelper.getObjectStore(getDomain(), midTermOSName);
				} catch (EngineRuntimeException ere) {
					logger.error(
							"setTranCode() - Failed when get middle term os from CE",
							ere);
					return;
				}
				break;
			}
		}

		// A code in neither list falls back to the SHORTTERMOS store, which is the default store
		// for every unlisted code.
		if (os == null) {
			String shortTermOSName = ConfigurationManager.getInstance().getConfigValue(
					"SHORTTERMOS");
			if (logger.isDebugEnabled()) {
				logger.debug("setTranCode(), short term OS is "
						+ shortTermOSName + ".");
			}
			try {
				os = CEHelper.getObjectStore(getDomain(), shortTermOSName);
			} catch (EngineRuntimeException ere) {
				logger.error(
						"setTranCode() - Failed when get short term os from CE",
						ere);
				return;
			}
		}

		// Reached only when one of the lookups succeeded, so the object store is never replaced
		// with null here.
		this.setObjectStore(os);

	}

	public String getTellerID() {
		return tellerID;
	}

	public void setTellerID(String tellerID) {
		this.tellerID = tellerID;
	}

	public String getOrgUnit() {
		return orgUnit;
	}

	public void setOrgUnit(String orgUnit) {
		this.orgUnit = orgUnit;
	}

	public Date getCreateDateTime() {
		return createDateTime;
	}

	public void setCreateDateTime(Date createDateTime) {
		this.createDateTime = createDateTime;
	}

	public Date getUpdateDateTime() {
		return updateDateTime;
	}

	public void setUpdateDateTime(Date updateDateTime) {
		this.updateDateTime = updateDateTime;
	}

	public int getImageCount() {
		return imageCount;
	}

	public void setImageCount(int imageCount) {
		this.imageCount = imageCount;
	}

	public ArrayList<VoucherImage> getVoucherImages() {
		if (voucherImages == null) {
			return (null);
		}
		return (voucherImages);
	}

	/**
	 * The given list itself becomes the field and each image gets a back-reference to this
	 * transaction; null clears the list and touches no image.
	 */
	public void setVoucherImages(ArrayList<VoucherImage> voucherImages) {
		this.voucherImages = voucherImages;
		if (voucherImages != null) {
			for (int i = 0; i < voucherImages.size(); i++) {
				voucherImages.get(i).setTransaction(this);

			}
		} else {
			return;
		}
	}

	// public methods/functions

	/**
	 * save/update the Transaction to CE according to the CEID
	 * 
	 * @return <code>true</code> if save success <br>
	 *         <code>false</code> if save failed
	 */
	public boolean save() {
		// Only null is rejected here; an empty or malformed code is left to the CEParaVerify
		// checks in create or update, which throw.
		if (this.getTranCode() == null) {
			logger.fatal("tranCode is null. Cannot save/update Trasaction with null transaction type.");
			return false;
		}

		// With a session, the work joins the session's batch and is not committed here; with null,
		// create or update builds, commits and postSaves its own batch.
		if (this.getSession() != null) {
			return save(session.getUpdatingBatch());
		} else {
			return save(null);
		}
	}

	/**
	 * A null CEID means the transaction was never stored, so it is created; otherwise the existing
	 * document is updated.
	 */
	boolean save(UpdatingBatch batch) {

		if (this.getCEID() == null) {
			return create(batch);
		} else {
			return update(batch);
		}

	}

	/**
	 * Forces creation even if a CEID is set; same batch choice as save.
	 */
	public boolean create() {
		if (this.getTranCode() == null) {
			logger.fatal("TranCode is null. Cannot create Trasaction with null transaction type.");
			return false;
		}

		if (this.getSession() != null) {
			return create(session.getUpdatingBatch());
		} else {
			return create(null);
		}
	}

	/**
	 * Forces update; the private update throws NullPointerException if the CEID is still null.
	 */
	public boolean update() {
		if (this.getTranCode() == null) {
			logger.fatal("TranCode is null. Cannot update Trasaction with null transaction type.");
			return false;
		}

		if (this.getSession() != null) {
			return update(session.getUpdatingBatch());
		} else {
			return update(null);
		}
	}

	/**
	 * @return True if create successfully <br>
	 *         False if create failed.
	 * @throws IllegalArgumentException
	 *             if transq/tranCode/tellerID/orgUnit/createDateTime is invalid
	 */
	private boolean create(UpdatingBatch batch) {

		// Validation throws IllegalArgumentException before any CE call, so an invalid field
		// leaves CE and the batch untouched; CE failures after that return false instead.
		long start = System.currentTimeMillis();
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_METHOD_BEGIN",
				"create(UpdatingBatch)"));

		// verify the transq
		if (!CEParaVerify.isValidCommonNO(transq)) {
			String errorMessage = "Transaction.create() failed - invalid transq.";
			IllegalArgumentException iae = new IllegalArgumentException(
					errorMessage);
			logger.fatal(errorMessage, iae);
			throw iae;
		}

		if (!CEParaVerify.isValidCommonNO(tranCode)) {
			String errorMessage = "Transaction.create() failed - invalid tranCode.";
			IllegalArgumentException iae = new IllegalArgumentException(
					errorMessage);
			logger.fatal(errorMessage, iae);
			throw iae;
		}

		if (!CEParaVerify.isValidCommonNO(tellerID)) {
			String errorMessage = "Transaction.create() failed - invalid tellerID.";
			IllegalArgumentException iae = new IllegalArgumentException(
					errorMessage);
			logger.fatal(errorMessage, iae);
			throw iae;
		}

		if (!CEParaVerify.isValidCommonNO(orgUnit)) {
			String errorMessage = "Transaction.create() failed - invalid orgUnit.";
			IllegalArgumentException iae = new IllegalArgumentException(
					errorMessage);
			logger.fatal(errorMessage, iae);
			throw iae;
		}

		if (!CEParaVerify.isValidDate(createDateTime)) {
			String errorMessage = "Transaction.create() failed - invalid createDateTime.";
			IllegalArgumentException iae = new IllegalArgumentException(
					errorMessage);
			logger.fatal(errorMessage, iae);
			throw iae;
		}

		// setup parameter hashmap
		HashMap<String, Object> properties = this.generateProperties();

		// setup folder name from the creation date
		String folderName = getFolderName(this.getCreateDateTime());

		String folderPath = "/" + folderName;

		if (logger.isDebugEnabled()) {
			logger.debug("create(), folder path is " + folderPath + ".");
		}

		String docClass = "TRANSACTION";
		// batching stays true when the caller passed a batch; the caller must then commit it and
		// call postSave, since neither happens in this method.
		boolean batching = true;
		try {

			if (batch == null) {
				batching = false;
				batch = UpdatingBatch.createUpdatingBatchInstance(getDomain(),
						RefreshMode.REFRESH);
			}
		} catch (EngineRuntimeException ere) {
			logger.error("create() - Failed to setup updatingbatch.", ere);
			return (false);
		}

		try {
			// The document is built into the batch in the object store picked by setTranCode, with
			// transq and the folder path passed along; nothing reaches CE until updateBatch.
			this.setCeDocument(CEHelper.createAndFileDocument(getDomain(),
					this.getObjectStore(), properties, docClass, true,
					this.getTransq(), folderPath, batch));
		} catch (EngineRuntimeException ere) {
			logger.error(
					"create() - Failed to setup a document for transaction.",
					ere);
			return (false);
		}
		// Each image is saved into the same batch, so the transaction and its images are committed
		// together by one updateBatch call.
		ArrayList<VoucherImage> images = this.getVoucherImages();

		if (images != null) {
			int size = images.size();
			if (logger.isDebugEnabled()) {
				logger.debug("Creating " + images.size() + " images.");
			}
			for (int i = 0; i < size; i++) {
				VoucherImage image = images.get(i);
				image.save(batch);
			}
		}

		// Only a batch created here is committed here; a commit failure returns false and postSave
		// is skipped, so CEID stays null.
		if (batching == false) {
			try {
				batch.updateBatch();
			} catch (EngineRuntimeException ere) {
				logger.error(LogUtil.buildLogMessage(
						"FN_IMAGE_ERROR_UPDATEBATCH", "create"), ere);
				return (false);
			}

			// postSave reads the document id, which the REFRESH mode batch fills in on commit, so
			// it has to follow updateBatch.
			this.postSave();
		}

		// When a caller's batch is used, postSave has not run yet and the CEID logged here may
		// still be null.
		logger.info(LogUtil.buildLogMessage("FN_IMAGE_INFO_CREATE_SUCC",
				"Transaction", this.getCEID()));

		if (logger.isDebugEnabled())
			logger.debug("create(), return true.");

		long end = System.currentTimeMillis();
		logger.trace(LogUtil
				.buildLogMessage("FN_IMAGE_TRACE_PERF_EXIT_DURATION",
						"create(UpdatingBatch)", (end - start)));
		return (true);
	}

	/**
	 * Called per image being saved; a repeated image replaces its map entry but is added to the
	 * list again.
	 */
	void pendingSave(VoucherImage voucherImage, ComponentRelationship cr) {
		if (this.pendingSaveVICR == null) {
			this.pendingSaveVICR = new HashMap<VoucherImage, ComponentRelationship>();
		}
		this.pendingSaveVICR.put(voucherImage, cr);

		if (this.pendingSaveVI == null) {
			this.pendingSaveVI = new ArrayList<VoucherImage>();
		}
		this.pendingSaveVI.add(voucherImage);
	}

	/**
	 * Queues an image and its relationship for removal; the list is only consumed through the map
	 * keys in postSave.
	 */
	void pendingDelete(VoucherImage voucherImage, ComponentRelationship cr) {
		if (this.pendingDeleteVICR == null) {
			this.pendingDeleteVICR = new HashMap<VoucherImage, ComponentRelationship>();
		}
		this.pendingDeleteVICR.put(voucherImage, cr);
		if (this.pendingDeleteVI == null) {
			this.pendingDeleteVI = new ArrayList<VoucherImage>();
		}
		this.pendingDeleteVI.add(voucherImage);
	}

	/**
	 * Runs after a commit: removes deleted images, copies the committed document id into the CEID,
	 * lets each remaining image run its own postSave, then drops the pending save state.
	 */
	void postSave() {
		long start = System.currentTimeMillis();
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_METHOD_BEGIN",
				"postSave()"));
		if (logger.isDebugEnabled()) {
			logger.debug("postSave() is called.");
		}

		if (this.pendingDeleteVICR != null) {
			// Deleted images are removed first so that they do not receive postSave below.
			Set<VoucherImage> imageSet = this.pendingDeleteVICR.keySet();
			Iterator<VoucherImage> iterator = imageSet.iterator();

			while (iterator.hasNext()) {
				VoucherImage vi = iterator.next();
				voucherImages.remove(vi);
			}
		}

		// Needs ceDocument set by create, update or insertImage; its id is the committed CE object
		// id.
		this.setCEID(this.getCeDocument().get_Id().toString());

		ArrayList<VoucherImage> images = this.getVoucherImages();
		if (images != null) {
			int size = images.size();
			for (int i = 0; i < size; i++) {
				VoucherImage image = images.get(i);
				image.postSave();
			}
		}

		// Clearing the pending save map lets the next batch create fresh relationships in
		// createRelationship.
		this.pendingSaveVI = null;
		this.pendingSaveVICR = null;

		if (logger.isDebugEnabled()) {
			logger.debug("postSave() is finished.");
		}

		long end = System.currentTimeMillis();
		logger.trace(LogUtil
				.buildLogMessage("FN_IMAGE_TRACE_PERF_EXIT_DURATION",
						"postSave()", (end - start)));
	}

	/**
	 * Unlike create, this needs an existing CEID and an object store, and also checks
	 * updateDateTime; the images are not touched by an update.
	 */
	private boolean update(UpdatingBatch batch) {

		long start = System.currentTimeMillis();
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_METHOD_BEGIN",
				"update(UpdatingBatch)"));

		if (this.getCEID() == null) {
			NullPointerException npe = new NullPointerException(
					"Cannot update document(Trasaction) with null CEID.");
			logger.fatal("CEID is null", npe);
			throw npe;
		}

		// Each failed check throws rather than returning false, so callers see bad input as an
		// exception and CE trouble as false.
		if (!CEParaVerify.isValidCEID(this.getCEID())) {
			String errorMessage = "Transaction.update() failed, due to CEID is not valid.";
			IllegalArgumentException iae = new IllegalArgumentException(
					errorMessage);
			logger.fatal(errorMessage, iae);
			throw iae;
		}

		if (!CEParaVerify.isValidCommonNO(transq)) {
			String errorMessage = "Transaction.update() failed - invalid transq.";
			IllegalArgumentException iae = new IllegalArgumentException(
					errorMessage);
			logger.fatal(errorMessage, iae);
			throw iae;
		}
		if (!CEParaVerify.isValidCommonNO(tranCode)) {
			String errorMessage = "Transaction.update() failed - invalid tranCode.";
			IllegalArgumentException iae = new IllegalArgumentException(
					errorMessage);
			logger.fatal(errorMessage, iae);
			throw iae;
		}

		if (!CEParaVerify.isValidCommonNO(tellerID)) {
			String errorMessage = "Transaction.update() failed - invalid tellerID.";
			IllegalArgumentException iae = new IllegalArgumentException(
					errorMessage);
			logger.fatal(errorMessage, iae);
			throw iae;
		}

		if (!CEParaVerify.isValidCommonNO(orgUnit)) {
			String errorMessage = "Transaction.update() failed - invalid orgUnit.";
			IllegalArgumentException iae = new IllegalArgumentException(
					errorMessage);
			logger.fatal(errorMessage, iae);
			throw iae;
		}

		if (!CEParaVerify.isValidDate(createDateTime)) {
			String errorMessage = "Transaction.update() failed - invalid createDateTime.";
			IllegalArgumentException iae = new IllegalArgumentException(
					errorMessage);
			logger.fatal(errorMessage, iae);
			throw iae;
		}

		if (!CEParaVerify.isValidDate(updateDateTime)) {
			String errorMessage = "Transaction.update() failed - invalid updateDateTime.";
			IllegalArgumentException iae = new IllegalArgumentException(
					errorMessage);
			logger.fatal(errorMessage, iae);
			throw iae;
		}

		// check the object store
		if (this.getObjectStore() == null) {
			String errorMessage = "Transaction.update() failed - transaction has no Object Store info.";
			IllegalArgumentException iae = new IllegalArgumentException(
					errorMessage);
			logger.fatal(errorMessage, iae);
			throw iae;
		}

		// setup parameter hashmap
		HashMap<String, Object> properties = this.generateProperties();

		// Same batch rule as create: a batch made here is committed here.
		boolean batching = true;
		if (batch == null) {
			batching = false;
			try {
				batch = UpdatingBatch.createUpdatingBatchInstance(getDomain(),
						RefreshMode.REFRESH);
			} catch (EngineRuntimeException ere) {
				logger.error("update() - Failed to setup updatingbatch.", ere);
				return false;
			}
		}

		try {
			// The document is resolved by CEID in the current object store; if setTranCode moved
			// the store, the document is looked up in the new one.
			this.setCeDocument(CEHelper.updateDocument(getObjectStore(),
					this.getCEID(), properties, batch));
		} catch (EngineRuntimeException ere) {
			// A missing document is logged at info and any other CE error at error; both return
			// false with the batch uncommitted.
			if (ere.getExceptionCode().equals(ExceptionCode.E_OBJECT_NOT_FOUND)) {
				logger.info("update() - There is no this transaction stored in CE.");
				return false;
			} else {
				logger.error("update() - Meet exception when set Document in CE.",
						ere);
				return false;
			}
		}

		// Exceptions from this commit are not caught here and reach the caller.
		if (batching == false) {
			batch.updateBatch();
		}

		logger.info(LogUtil.buildLogMessage("FN_IMAGE_INFO_UPDATE_SUCC",
				"Transaction", this.getCEID()));

		if (logger.isDebugEnabled())
			logger.debug("update() returns true.");

		long end = System.currentTimeMillis();
		logger.trace(LogUtil.buildLogMessage(
				"FN_IMAGE_TRACE_PERF_EXIT_DURATION", "update(UpdatingBatch)",
				(end - start)));
		return (true);

	}

	/**
	 * Builds the name-to-value map for create and update; imageCount is boxed to Integer, and null
	 * fields are put as null values.
	 */
	private HashMap<String, Object> generateProperties() {

		long start = System.currentTimeMillis();
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_METHOD_BEGIN",
				"generateProperties()"));

		// Keys must match those read in fillProperties and listed in getPropertyNames.
		HashMap<String, Object> properties = new HashMap<String, Object>();

		if (logger.isDebugEnabled()) {
			logger.debug("generateProperties(), transq is "
					+ this.getTransq() + ".");
			logger.debug("generateProperties(), tranCode is "
					+ this.getTranCode() + ".");
			logger.debug("generateProperties(), tellerID is "
					+ this.getTellerID() + ".");
			logger.debug("generateProperties(), orgUnit is "
					+ this.getOrgUnit() + ".");
			logger.debug("generateProperties(), createDateTime is "
					+ this.getCreateDateTime() + ".");
			logger.debug("generateProperties(), updateDateTime is "
					+ this.getUpdateDateTime() + ".");
			logger.debug("generateProperties(), imageCount is "
					+ this.getImageCount() + ".");
		}

		properties.put("Transq", this.getTransq());
		properties.put("TellerID", this.getTellerID());
		properties.put("CreateDateTime", this.getCreateDateTime());
		properties.put("ImageCount", this.getImageCount());
		properties.put("OrgUnit", this.getOrgUnit());
		properties.put("TranCode", this.getTranCode());
		properties.put("UpdateDateTime", this.getUpdateDateTime());

		long end = System.currentTimeMillis();
		logger.trace(LogUtil.buildLogMessage(
				"FN_IMAGE_TRACE_PERF_EXIT_DURATION", "generateProperties()",
				(end - start)));

		return (properties);
	}

	/**
	 * transfer the document properties in CE into the class members
	 * 
	 * @param doc
	 *            <li> the document that is need to transfer in CE.
	 */
	private void fillProperties(Document doc) {

		long start = System.currentTimeMillis();
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_METHOD_BEGIN",
				"fillProperties(Document)"));

		// Copies the seven stored values into the fields through the setters.
		Properties properties = doc.getProperties();

		String propTransq = properties.get("Transq").getStringValue();
		String propTranCode = properties.get("TranCode").getStringValue();
		String propTellerID = properties.get("TellerID").getStringValue();
		String propOrgUnit = properties.get("OrgUnit").getStringValue();
		Date propCreateDateTime = properties.get("CreateDateTime")
				.getDateTimeValue();
		Date propUpdateDateTime = properties.get("UpdateDateTime")
				.getDateTimeValue();
		int propImageCount = properties.get("ImageCount").getInteger32Value();

		if (logger.isDebugEnabled()) {
			logger.debug("fillProperties(), transq is " + propTransq
					+ ".");
			logger.debug("fillProperties(), tranCode is " + propTranCode
					+ ".");
			logger.debug("fillProperties(), tellerID is " + propTellerID
					+ ".");
			logger.debug("fillProperties(), orgUnit is " + propOrgUnit
					+ ".");
			logger.debug("fillProperties(), createDateTime is "
					+ propCreateDateTime + ".");
			logger.debug("fillProperties(), updateDateTime is "
					+ propUpdateDateTime + ".");
			logger.debug("fillProperties(), imageCount is "
					+ propImageCount + ".");
		}

		this.setTransq(propTransq);
		// setTranCode also re-resolves the object store from the current code lists, so a fetched
		// transaction gets the store its code maps to, not necessarily the one it was found in.
		this.setTranCode(propTranCode);
		this.setTellerID(propTellerID);
		this.setOrgUnit(propOrgUnit);
		this.setCreateDateTime(propCreateDateTime);
		this.setUpdateDateTime(propUpdateDateTime);
		this.setImageCount(propImageCount);

		long end = System.currentTimeMillis();
		logger.trace(LogUtil.buildLogMessage(
				"FN_IMAGE_TRACE_PERF_EXIT_DURATION",
				"fillProperties(Document)", (end - start)));
	}

	/**
	 * Tools method: the names of the properties to fetch for a transaction
	 * document
	 * 
	 * @return a list of property names.
	 */
	private ArrayList<String> getPropertyNames() {

		long start = System.currentTimeMillis();
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_METHOD_BEGIN",
				"getPropertyNames()"));

		// Names every property read later: the seven values for fillProperties, Id for the CEID,
		// ChildRelationships for the images and ParentRelationships for the delete check.
		ArrayList<String> properties = new ArrayList<String>();

		properties.add("Id");
		properties.add("Transq");
		properties.add("TellerID");
		properties.add("CreateDateTime");
		properties.add("ImageCount");
		properties.add("OrgUnit");
		properties.add("TranCode");
		properties.add("UpdateDateTime");
		properties.add("ChildRelationships");
		properties.add("ParentRelationships");

		long end = System.currentTimeMillis();
		logger.trace(LogUtil.buildLogMessage(
				"FN_IMAGE_TRACE_PERF_EXIT_DURATION", "getPropertyNames()",
				(end - start)));

		return (properties);
	}

	private String getFolderName(Date date) {
		// A new formatter per call, since SimpleDateFormat is not thread-safe; it uses the default
		// time zone, so the folder day follows local time.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		return sdf.format(date);
	}

	/**
	 * Same batch choice as save; with the session batch the deletion is not committed here.
	 */
	public boolean delete() {
		if (this.getSession() != null) {
			return delete(session.getUpdatingBatch());
		} else {
			return delete(null);
		}
	}

	/**
	 * Fails with an exception for a null or invalid CEID or for a transaction that is a component
	 * of another document, and with false when it cannot be found or a CE call fails.
	 */
	boolean delete(UpdatingBatch updatingBatch) {

		long start = System.currentTimeMillis();
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_METHOD_BEGIN",
				"delete(UpdatingBatch)"));

		// check the CEID
		if (this.getCEID() == null) {
			NullPointerException npe = new NullPointerException(
					"Cannot update document(Transaction) with null CEID.");
			logger.fatal("CEID is null", npe);
			throw npe;
		}

		if (!CEParaVerify.isValidCEID(this.getCEID())) {
			String errorMessage = "Transaction.delete() failed, due to CEID is not valid.";
			IllegalArgumentException iae = new IllegalArgumentException(
					errorMessage);
			logger.fatal(errorMessage, iae);
			throw iae;
		}

		// Get the detail info of this transaction, including the images
		boolean isRetrieveSuccessful = this.retrieve(CEConstants.RETRIEVE_TRAN_INFO_IMAGECEID);

		if (isRetrieveSuccessful == false) {
			logger.info("delete() - failed, when try to retrieve transaction detail info before delete. The transaction do not exist in CE.");
			long end = System.currentTimeMillis();
			logger.trace(LogUtil.buildLogMessage(
					"FN_IMAGE_TRACE_PERF_EXIT_DURATION",
					"delete(UpdatingBatch)", (end - start)));
			return false;
		}

		// verify the relationship set, if a transaction belong to a batch, it
		// cannot be deleted.
		ComponentRelationshipSet crs = this.getCeDocument()
				.get_ParentRelationships();
		// A non-empty parent relationship set means another document holds this transaction as a
		// component; that case throws instead of returning false.
		if (crs.isEmpty() == false) {
			String errorMessage = "Transaction.delete() failed, transaction cannot be deleted if it belongs to batch.";
			RuntimeException rte = new RuntimeException(errorMessage);
			logger.fatal(errorMessage, rte);
			throw rte;
		}

		// setup the batch and invoke the delete function of CEHelper.
		boolean batching = true;
		String ceid4log;
		try {
			if (updatingBatch == null) {
				batching = false;
				updatingBatch = UpdatingBatch.createUpdatingBatchInstance(
						this.getDomain(), RefreshMode.REFRESH);
			}
			CEHelper.deleteDocument(this.getObjectStore(), this.getCEID(),
					updatingBatch);
			// ceid4log stays null unless the commit happens here, so the success log only carries
			// the CEID for self-committed deletes.
			ceid4log = null;
		} catch (EngineRuntimeException ere) {
			logger.error(
					"delete() - Meet exception when try to cascade delete this transaction.",
					ere);
			return false;
		}
		try {
			// update the batch if this method initiate the batch.
			if (batching == false) {
				// The CEID is captured for logging before postDelete clears it.
				updatingBatch.updateBatch();
				ceid4log = this.getCEID();
				this.postDelete();
			}
		} catch (EngineRuntimeException ere) {
			logger.error(LogUtil.buildLogMessage(
					"FN_IMAGE_ERROR_UPDATEBATCH_CE", "delete a batch"), ere);
			return false;
		} catch (NullPointerException npe) {
			logger.error(LogUtil.buildLogMessage(
					"FN_IMAGE_ERROR_UPDATEBATCH_NP", "delete a batch"), npe);
			return false;
		} catch (Exception e) {
			logger.error(LogUtil.buildLogMessage(
					"FN_IMAGE_ERROR_UPDATEBATCH_GE", "delete a batch"), e);
			return false;
		}

		logger.info(LogUtil.buildLogMessage("FN_IMAGE_INFO_DELETE_SUCC",
				"Transaction", ceid4log));

		if (logger.isDebugEnabled())
			logger.debug("delete(), return true.");

		long end = System.currentTimeMillis();
		logger.trace(LogUtil.buildLogMessage(
				"FN_IMAGE_TRACE_PERF_EXIT_DURATION", "delete(UpdatingBatch)",
				(end - start)));

		return true;

	}

	/**
	 * Marks this transaction and each of its images as no longer stored; a later save() would
	 * create them anew. The image list itself is kept.
	 */
	void postDelete() {

		long start = System.currentTimeMillis();
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_METHOD_BEGIN",
				"postDelete()"));

		if (logger.isDebugEnabled()) {
			logger.debug("postDelete() is called to set CEID null.");
		}

		// set this.CEID = null
		this.setCEID(null);

		ArrayList<VoucherImage> images = this.getVoucherImages();

		if (images != null)
		{
			int size = images.size();
			for (int i = 0; i < size; i++) {
				VoucherImage image = images.get(i);
				image.postDelete();
			}
		}

		if (logger.isDebugEnabled())
			logger.debug("postDelete() is finished.");

		long end = System.currentTimeMillis();
		logger.trace(LogUtil
				.buildLogMessage("FN_IMAGE_TRACE_PERF_EXIT_DURATION",
						"postDelete()", (end - start)));
	}

	/**
	 * Fills the fields, and for RETRIEVE_TRAN_INFO_IMAGECEID also the image list, by searching the
	 * stores short, then middle, then long term; returns false when the document is not found or
	 * CE fails.
	 */
	public boolean retrieve(int retrieveLevel) {

		long start = System.currentTimeMillis();
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_METHOD_BEGIN",
				"retrieve(int)"));

		if (this.getCEID() == null) {
			NullPointerException npe = new NullPointerException(
					"Cannot retrieve document(Transaction) with null CEID.");
			logger.fatal("CEID is null", npe);
			throw npe;
		}

		if (!CEParaVerify.isValidCEID(this.getCEID())) {
			String errorMessage = "Transaction.retrieve() failed, due to CEID is not valid.";
			IllegalArgumentException iae = new IllegalArgumentException(
					errorMessage);
			logger.fatal(errorMessage, iae);
			throw iae;
		}

		Document doc = null;
		// get the object stores.
		String strLOS = ConfigurationManager.getInstance().getConfigValue("LONGTERMOS");
		String strMOS = ConfigurationManager.getInstance().getConfigValue(
				"MIDTERMOS");
		String strSOS = ConfigurationManager.getInstance().getConfigValue(
				"SHORTTERMOS");
		ObjectStore los = null;
		ObjectStore mos = null;
		ObjectStore sos = null;
		try {
			los = CEHelper.getObjectStore(getDomain(), strLOS);
			mos = CEHelper.getObjectStore(getDomain(), strMOS);
			sos = CEHelper.getObjectStore(getDomain(), strSOS);
		} catch (EngineRuntimeException ere) {
			logger.error("retrieve() - Failed when get Object Stores from CE",
					ere);
			return (false);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("retrieve(), long term OS is " + strLOS + ".");
			logger.debug("retrieve(), middle term OS is " + strMOS + ".");
			logger.debug("retrieve(), short term OS is " + strSOS + ".");
			logger.debug("retrieve(), retrieve level is " + retrieveLevel
					+ ".");
		}

		// retrieve process by search in different object store.
		switch (retrieveLevel) {
		// Short term first; only E_OBJECT_NOT_FOUND falls through to the middle term store, any
		// other error returns false at once.
		case CEConstants.RETRIEVE_TRAN_INFO:
			// first, try to fetch the doc from short term os.
			try {
				doc = CEHelper.fetchDocumentById(sos, this.getCEID(),
						getPropertyNames());

				this.fillProperties(doc);
			} catch (EngineRuntimeException ere) {
				if (ere.getExceptionCode().equals(
						ExceptionCode.E_OBJECT_NOT_FOUND)) {
					logger.debug("retrieve() - There is no this transaction stored in short term os.");
				} else {
					logger.error(
							"retrieve() - Meet exception when Fetch Document from CE.",
							ere);
					return false;
				}

				// second, try to fetch the doc from middle term os.
				try {
					doc = CEHelper.fetchDocumentById(mos, this.getCEID(),
							getPropertyNames());
					this.fillProperties(doc);
				} catch (EngineRuntimeException ere1) {
					if (ere1.getExceptionCode().equals(
							ExceptionCode.E_OBJECT_NOT_FOUND)) {
						logger.debug("retrieve() - There is no this transaction stored in middle term os.");

						// third, try to fetch the doc from long term os.
						try {
							// In the long term store any EngineRuntimeException counts as not
							// found and ends with false.
							doc = CEHelper.fetchDocumentById(los, this.getCEID(),
									getPropertyNames());
							this.fillProperties(doc);
						} catch (EngineRuntimeException ere2) {
							logger.debug("retrieve() - There is no this transaction stored in long term os.");
							logger.info("retrieve() - There is no this transaction stored in all os in CE.");
							return false;
						}
					} else {
						logger.error(
								"retrieve() - Meet exception when Fetch Document from CE.",
								ere1);
						return false;
					}
				}
			}
			break;

		// Same three-store search as RETRIEVE_TRAN_INFO, followed by rebuilding voucherImages from
		// the child relationships.
		case CEConstants.RETRIEVE_TRAN_INFO_IMAGECEID:
			// first, try to fetch the doc from short term os.
			try {
				doc = CEHelper.fetchDocumentById(sos, this.getCEID(),
						getPropertyNames());

				this.fillProperties(doc);
			} catch (EngineRuntimeException ere) {
				if (ere.getExceptionCode().equals(
						ExceptionCode.E_OBJECT_NOT_FOUND)) {
					logger.debug("retrieve() - There is no this transaction stored in short term os.");
				} else {
					logger.error(
							"retrieve() - Meet exception when Fetch Document from CE.",
							ere);
					return false;
				}

				// second, try to fetch the doc from middle term os.
				try {
					doc = CEHelper.fetchDocumentById(mos, this.getCEID(),
							getPropertyNames());
					this.fillProperties(doc);
				} catch (EngineRuntimeException ere1) {
					if (ere1.getExceptionCode().equals(
							ExceptionCode.E_OBJECT_NOT_FOUND)) {
						logger.debug("retrieve() - There is no this transaction stored in middle term os.");

						// third, try to fetch the doc from long term os.
						try {
							doc = CEHelper.fetchDocumentById(los, this.getCEID(),
									getPropertyNames());
							this.fillProperties(doc);
						} catch (EngineRuntimeException ere2) {
							logger.debug("retrieve() - There is no this transaction stored in long term os.");
							logger.info("retrieve() - There is no this transaction stored in all os in CE.");
							return false;
						}
					} else {
						logger.error(
								"retrieve() - Meet exception when Fetch Document from CE.",
								ere1);
						return false;
					}
				}
			}

			// Fill images into voucherImages
			ArrayList<VoucherImage> images = new ArrayList<VoucherImage>();

			try {
				ComponentRelationshipSet crs = doc.get_ChildRelationships();
				if (crs != null && !crs.isEmpty()) {
					Iterator<ComponentRelationship> iterator = crs.iterator();

					if (logger.isDebugEnabled()) {
						logger.debug("retrieve(), try to get voucher images.");
					}

					// Images are added in the order the set's iterator yields them; this loop does
					// not sort by component sort order.
					while (iterator.hasNext()) {
						ComponentRelationship cr = iterator.next();

						if (logger.isDebugEnabled()) {
							logger.debug("retrieve(), getting a voucher image, CR order is "
									+ cr.get_ComponentSortOrder() + ".");
						}
						Document childDoc = cr.get_ChildComponent();
						// Each child becomes a new VoucherImage with its document and CEID set but
						// its own properties not loaded; retrieveVerifyStampImages loads them when
						// needed.
						VoucherImage image = new VoucherImage(this.getSession());
						image.setCeDocument(childDoc);
						image.setCEID(childDoc.get_Id().toString());

						image.setTransaction(this);
						images.add(image);
					}
				}

				this.setVoucherImages(images);
			} catch (EngineRuntimeException ere) {
				logger.error(
						"retrieve() - Meet exception when get component relationship for transaction",
						ere);
				return false;
			}
			break;

		// Any other level throws before the document is stored.
		default:
			String errorMessage = "Bad argument (retrieveLevel must be CEConstants.RETRIEVE_TRAN_INFO or CEConstants.RETRIEVE_TRAN_INFO_IMAGECEID)";
			IllegalArgumentException iae = new IllegalArgumentException(
					errorMessage);
			logger.fatal(errorMessage, iae);
			throw iae;
		}

		// Copy CE document to class.
		this.setCeDocument(doc);

		logger.info(LogUtil.buildLogMessage("FN_IMAGE_INFO_RETRIEVE_SUCC",
				"Transaction", retrieveLevel));

		if (logger.isDebugEnabled())
			;

		long end = System.currentTimeMillis();
		logger.trace(LogUtil.buildLogMessage(
				"FN_IMAGE_TRACE_PERF_EXIT_DURATION", "retrieve(int)",
				(end - start)));

		return (true);

	}

	/**
	 * Retrieve the images which need to verify, by find the verify stamp flag
	 * property is bigger than 0.
	 * 
	 * @see <api cref="VoucherImage.retrieve"/>
	 * @return ArrayList<VoucherImage> - the images that need to verify stamp.
	 * 
	 **/

	public ArrayList<VoucherImage> retrieveVerifyStampImages() {
		// Loads each image's info from CE (one retrieve per image) and keeps those whose verify
		// stamp flag is above 0; a null image list gives an empty result.
		long start = System.currentTimeMillis();
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_METHOD_BEGIN",
				"retrieveVerifyStampImages()"));

		ArrayList<VoucherImage> verifyImages = new ArrayList<VoucherImage>();

		ArrayList<VoucherImage> images = this.getVoucherImages();

		if (images != null) {
			int size = images.size();
			for (int i = 0; i < size; i++) {
				VoucherImage image = images.get(i);
				image.retrieve(CEConstants.RETRIEVE_IMAGE_INFO);
				if (image.getVerifyStampFlag() > 0) {
					verifyImages.add(image);
					if (logger.isDebugEnabled()) {
						logger.debug("retrieveVerifyStampImages(), find one voucher image that need to verify stamp.");
						logger.debug("retrieveVerifyStampImages(), the voucher image CEID is "
								+ image.getCEID() + ".");
					}
				}
			}
		} else {
			logger.info("retrieveVerifyStampImages(), There is no voucher images in this transaction.");
		}

		long end = System.currentTimeMillis();
		logger.trace(LogUtil.buildLogMessage(
				"FN_IMAGE_TRACE_PERF_EXIT_DURATION",
				"retrieveVerifyStampImages()", (end - start)));

		return (verifyImages);
	}

	/**
	 * Append an image at the end of the transaction. <br>
	 * Follow the steps: <li>1. create new image in CE. <li>2. add this image
	 * into the images set. <li>3. create the component relationship for this
	 * image.
	 * 
	 * @param newVI
	 *            - new image that need to append
	 * @return The added image.
	 * 
	 **/
	public VoucherImage appendImage(VoucherImage newVI) {
		long start = System.currentTimeMillis();
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_METHOD_BEGIN",
				"appendImage(VoucherImage)"));
		// Uses its own batch; exceptions from creating or committing it are not caught and reach
		// the caller.
		UpdatingBatch updatingBatch = UpdatingBatch
				.createUpdatingBatchInstance(this.getDomain(),
						RefreshMode.REFRESH);
		VoucherImage vi = appendImage(newVI, updatingBatch);
		updatingBatch.updateBatch();
		// The list is created here for a transaction that had no images, so the new image can be
		// added after the commit.
		if (voucherImages == null) {
			voucherImages = new ArrayList<VoucherImage>();
		}
		voucherImages.add(vi);
		// postSave runs after the image is in the list, so the new image also receives its
		// postSave.
		postSave();

		long end = System.currentTimeMillis();
		logger.trace(LogUtil
				.buildLogMessage("FN_IMAGE_TRACE_PERF_EXIT_DURATION",
						"appendImage(VoucherImage)", (end - start)));

		return vi;
	}

	/**
	 * @param newVI
	 *            - new image that need to append, must not exist in CE yet
	 * @return The added image.
	 */
	VoucherImage appendImage(VoucherImage newVI, UpdatingBatch updatingBatch) {
		long start = System.currentTimeMillis();
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_METHOD_BEGIN",
				"appendImage(VoucherImage, UpdatingBatch)"));

		// The newVI should not exist in CE.
		if (newVI.getCEID() != null) {
			String errorMessage = "Bad argument: new VoucherImage being inserted has non-null CEID.";
			IllegalArgumentException iae = new IllegalArgumentException(
					errorMessage);
			logger.fatal(errorMessage, iae);
			throw iae;
		}

		// Save the new Voucher Image into CE.
		newVI.setTransaction(this);

		newVI.save(updatingBatch);

		logger.info(LogUtil.buildLogMessage("FN_IMAGE_INFO_APPEND_SUCC",
				newVI.getCEID()));

		long end = System.currentTimeMillis();
		logger.trace(LogUtil
				.buildLogMessage(
						"FN_IMAGE_TRACE_PERF_EXIT_DURATION",
						"appendImage(VoucherImage, UpdatingBatch)",
						(end - start)));

		return newVI;
	}

	/**
	 * Insert an image to a transaction between two pages. <br>
	 * Follow the steps: <li>1. create/save new image in CE. <li>2. add this
	 * image into the images set. <li>3. reset the order the all the images
	 * after the new image. <li>4. create the component relationship for this
	 * image.
	 * 
	 * @param newVI
	 *            - new image that need to insert
	 * @return The new image.
	 * @see <api cref="VoucherImage.save(UpdatingBatch)" />
	 **/
	public VoucherImage insertImage(VoucherImage newVI, int insertBefore) {
		// insertBefore is the 1-based position of the image the new one goes before; with 3
		// images, 2 puts it at index 1, 4 or more appends, and the image list must already be
		// loaded.
		long start = System.currentTimeMillis();
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_METHOD_BEGIN",
				"insertImage(VoucherImage, int)"));

		if (insertBefore > this.getVoucherImages().size()) {
			return appendImage(newVI);
		}

		UpdatingBatch updatingBatch = UpdatingBatch
				.createUpdatingBatchInstance(this.getDomain(),
						RefreshMode.REFRESH);

		VoucherImage vi = insertImage(newVI, insertBefore, updatingBatch);
		// A failed insert returns null, and then nothing is committed.
		if (vi == null) {
			return null;
		}
		updatingBatch.updateBatch();
		// The list is changed only after a successful commit, at the index matching insertBefore,
		// so memory and CE order agree.
		voucherImages.add(insertBefore - 1, vi);
		this.postSave();

		long end = System.currentTimeMillis();
		logger.trace(LogUtil.buildLogMessage(
				"FN_IMAGE_TRACE_PERF_EXIT_DURATION",
				"insertImage(VoucherImage, int)", (end - start)));

		return vi;
	}

	/**
	 * Insert an image to a transaction between two pages. <br>
	 * Follow the steps: <li>1. reset the order the all the images after the new
	 * image. <li>2. set the component relationship order for this image.
	 * 
	 * @param newVI
	 *            - The new VoucherImage
	 * @param insertBefore
	 *            - The order of the ref VoucherImage.
	 * @return the new VoucherImage if success, <code>null</code> if failed
	 */
	VoucherImage insertImage(VoucherImage newVI, int insertBefore,
			UpdatingBatch updatingBatch) {
		// Saves the image into the batch, then gives its relationship a sort order between those
		// of its new neighbours; returns null on CE errors, leaving the batch uncommitted.
		long start = System.currentTimeMillis();
		logger.trace(LogUtil
				.buildLogMessage(
						"FN_IMAGE_TRACE_PERF_METHOD_BEGIN",
						"insertImage(VoucherImage, int, UpdatingBatch)"));

		// The newVI should not exist in CE.
		if (newVI.getCEID() != null) {
			String errorMessage = "Bad argument: new VoucherImage being inserted has non-null CEID.";
			IllegalArgumentException iae = new IllegalArgumentException(
					errorMessage);
			logger.fatal(errorMessage, iae);
			throw iae;
		}

		// Save the new Voucher Image into CE.
		newVI.setTransaction(this);

		newVI.save(updatingBatch);

		if (logger.isDebugEnabled()) {
			logger.debug("insertImage(), parameter insertBefore is "
					+ insertBefore + ".");
		}

		// Reset the offset for the other images behind the new image.
		// Get all the images behind the new image
		// Offset the forwarded images

		Document doc;
		try {
			// Re-fetches this transaction so the relationship set reflects CE before this batch,
			// which holds the existing images but not the new one.
			doc = CEHelper.fetchDocumentById(this.getObjectStore(),
					this.getCEID(), this.getPropertyNames());
			this.setCeDocument(doc);
		} catch (EngineRuntimeException ere) {

			logger.error(
					"insertImage() - Meet exception when get document from CE before add the voucher image.",
					ere);
			return null;
		}

		ComponentRelationshipSet crs = null;
		try {
			crs = this.getCeDocument().get_ChildRelationships();
		} catch (EngineRuntimeException ere) {
			logger.error(
					"insertImage() - Meet exception when get existing component relationship from CE before add the voucher image.",
					ere);
			return null;
		}

		// The code needs the new image's relationship to be in pendingSaveVICR once save returns,
		// since its order is set through this entry.
		ComponentRelationship cr = this.pendingSaveVICR.get(newVI);

		int currentOrder4log = 0;
		// With no existing children the order is left as created and the logged order stays 0.
		if (crs != null && !crs.isEmpty()) {
			ArrayList<ComponentRelationship> crl = this
					.getOrderedRelationshipList(crs);

			// Worked example: orders 1000, 2000, 3000 and insertBefore 2 give nextIndex 1,
			// lastOrder 1000, nextOrder 2000 and a new order of 1500. Inserting first uses 1 as
			// the lower bound.
			int nextIndex = insertBefore - 1;
			int lastIndex = nextIndex - 1;

			int lastOrder = 0;
			int nextOrder = 0;
			int currentOrder = 0;

			if (nextIndex == 0) {
				lastOrder = 1;
			} else {
				lastOrder = crl.get(lastIndex).get_ComponentSortOrder();
			}

			nextOrder = crl.get(nextIndex).get_ComponentSortOrder();

			currentOrder = (lastOrder + nextOrder) / 2;

			// When no integer lies between the neighbours, e.g. 1000 and 1001, the average equals
			// lastOrder; the later relationships are shifted up by 1000 in place, so nextOrder
			// becomes 2001 and the new order 1500.
			if (currentOrder == lastOrder) {
				this.reorderComponentRelationship(crl, nextIndex,
						updatingBatch);

				// reorderComponentRelationship changed the objects in crl, so reading again gives
				// the shifted order.
				nextOrder = crl.get(nextIndex).get_ComponentSortOrder();
				currentOrder = (lastOrder + nextOrder) / 2;
			}

			if (logger.isDebugEnabled()) {
				logger.debug("insertImage(), the insert order is "
						+ currentOrder + ".");
			}

			try {
				cr.set_ComponentSortOrder(currentOrder);
				currentOrder4log = currentOrder;
			} catch (EngineRuntimeException ere) {
				logger.error(
						"insertImage() - Meet exception when set component relationship for the new voucher image.",
						ere);
				return null;
			}

		}

		logger.info(LogUtil.buildLogMessage("FN_IMAGE_INFO_INSERT_SUCC",
				newVI.getCEID(), currentOrder4log));

		long end = System.currentTimeMillis();
		logger.trace(LogUtil.buildLogMessage(
				"FN_IMAGE_TRACE_PERF_EXIT_DURATION",
				"insertImage(VoucherImage, int, UpdatingBatch)", (end - start)));

		return newVI;
	}

	/**
	 * Tools method: get a ordered list by the ComponentRelationshipSet return
	 * by get_ChildRelationships
	 * 
	 * @param crs
	 *            - the relationships to order
	 * @return the relationships sorted by component sort order
	 */
	private ArrayList<ComponentRelationship> getOrderedRelationshipList(
			ComponentRelationshipSet crs) {
		// Copies the relationship set into a list and sorts it in ascending sort order, giving
		// list indexes that match image positions.
		long start = System.currentTimeMillis();
		logger.trace(LogUtil
				.buildLogMessage("FN_IMAGE_TRACE_PERF_METHOD_BEGIN",
						"getOrderedRelationshipList(ComponentRelationshipSet)"));

		ArrayList<ComponentRelationship> crl = new ArrayList<ComponentRelationship>();
		Iterator<ComponentRelationship> iterator = crs.iterator();
		while (iterator.hasNext()) {
			ComponentRelationship cr = iterator.next();
			crl.add(cr);
		}

		this.sort(crl);

		long end = System.currentTimeMillis();
		logger.trace(LogUtil
				.buildLogMessage(
						"FN_IMAGE_TRACE_PERF_EXIT_DURATION",
						"getOrderedRelationshipList(ComponentRelationshipSet)",
						(end - start)));

		return (crl);
	}

	/**
	 * Tools method: Sorting the ComponentRelationship List
	 * 
	 * @param list
	 */
	private void sort(ArrayList<ComponentRelationship> list) {

		// Sorts the whole list in place; an empty or one-element list is left as is.
		long start = System.currentTimeMillis();
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_METHOD_BEGIN",
				"sort(ArrayList)"));

		this.quickSort(list, 0, list.size() - 1);

		long end = System.currentTimeMillis();
		logger.trace(LogUtil.buildLogMessage(
				"FN_IMAGE_TRACE_PERF_EXIT_DURATION", "sort(ArrayList)",
				(end - start)));
	}

	/**
	 * Tools method: Quick sorting the ComponentRelationship List
	 * 
	 * @param list
	 * @param low0
	 * @param high0
	 */
	private void quickSort(ArrayList<ComponentRelationship> list, int low0,
			int high0) {

		// Recursive in-place quicksort on the inclusive range low0 to high0, ordered by component
		// sort order.
		long start = System.currentTimeMillis();
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_METHOD_BEGIN",
				"quickSort(ArrayList, int, int)"));
		int low = low0;
		int high = high0;

		if (low >= high) {
			return;
		}

		// Two elements are compared and swapped directly, with no partitioning.
		if (low == high - 1) {
			if (list.get(low).get_ComponentSortOrder() > list.get(high)
					.get_ComponentSortOrder()) {
				ComponentRelationship temp = list.get(low);
				list.set(low, list.get(high));
				list.set(high, temp);
			}
			return;
		}

		// The middle element is the pivot and is parked at the range end while the rest is
		// partitioned.
		ComponentRelationship pivot = list.get((low + high) / 2);

		list.set((low + high) / 2, list.get(high));
		list.set(high, pivot);

		// low skips elements not above the pivot and high skips elements not below it;
		// out-of-place pairs are swapped until the pointers meet.
		while (low < high) {
			while (list.get(low).get_ComponentSortOrder() <= pivot
					.get_ComponentSortOrder()
					&& low < high) {
				low++;
			}
			while (pivot.get_ComponentSortOrder() <= list.get(high)
					.get_ComponentSortOrder()
					&& low < high) {
				high--;
			}
			if (low < high) {
				ComponentRelationship temp = list.get(low);
				list.set(low, list.get(high));
				list.set(high, temp);
			}
		}

		// The pivot goes to the meeting point, then both sides are sorted recursively.
		list.set(high0, list.get(high));
		list.set(high, pivot);

		quickSort(list, low0, low - 1);
		quickSort(list, high + 1, high0);

		long end = System.currentTimeMillis();
		logger.trace(LogUtil
				.buildLogMessage("FN_IMAGE_TRACE_PERF_EXIT_DURATION",
						"quickSort(ArrayList, int, int)", (end - start)));

	}

	/**
	 * Tools method: make room for an inserted image by adding 1000 onto the
	 * order of every relationship from index to the end of the list.
	 * 
	 * @param list
	 * @param index
	 * @param batch
	 */
	private void reorderComponentRelationship(
			ArrayList<ComponentRelationship> list, int index,
			UpdatingBatch batch) {
		long start = System.currentTimeMillis();
		logger.trace(LogUtil
				.buildLogMessage("FN_IMAGE_TRACE_PERF_METHOD_BEGIN",
						"reorderComponentRelationship(ArrayList, int, UpdatingBatch)"));

		// Every relationship from index to the end is raised by 1000 and added to the batch with
		// no property filter, so the shift commits with the caller's batch, e.g. 1001 and 1500
		// become 2001 and 2500.
		for (int i = index; i < list.size(); i++) {
			ComponentRelationship cr = list.get(i);
			int order = cr.get_ComponentSortOrder();
			cr.set_ComponentSortOrder(order + 1000);
			batch.add(cr, null);
		}

		long end = System.currentTimeMillis();
		logger.trace(LogUtil
				.buildLogMessage(
						"FN_IMAGE_TRACE_PERF_EXIT_DURATION",
						"reorderComponentRelationship(ArrayList, int, UpdatingBatch))",
						(end - start)));
	}

	ComponentRelationship createRelationship(VoucherImage voucherImage,
			UpdatingBatch batch) {
		long start = System.currentTimeMillis();
		logger.trace(LogUtil
				.buildLogMessage("FN_IMAGE_TRACE_PERF_METHOD_BEGIN",
						"createRelationship(VoucherImage, UpdatingBatch)"));
		// The map is created on demand because this may be the first pending save in the batch.
		if (this.pendingSaveVICR == null) {
			this.pendingSaveVICR = new HashMap<VoucherImage, ComponentRelationship>();
		}

		ComponentRelationship cr = this.pendingSaveVICR.get(voucherImage);

		// An existing entry is returned as is, so calling twice for one image in a batch yields
		// one relationship; otherwise one is set up between this transaction's document and the
		// image's document and recorded as pending.
		if (cr == null) {
			cr = CEHelper.setupCompoundRelationship(this.getObjectStore(),
					this.getCeDocument(), voucherImage.getCeDocument(), batch);

			// set the component relationship
			this.pendingSave(voucherImage, cr);
		}

		long end = System.currentTimeMillis();
		logger.trace(LogUtil.buildLogMessage(
				"FN_IMAGE_TRACE_PERF_EXIT_DURATION",
				"createRelationship(VoucherImage, UpdatingBatch)",
				(end - start)));

		return cr;

	}
	
	/**
	 * Applies a list of insert, update, delete and do-nothing operations in one batch, making the
	 * list order the new image order; the image list must be loaded beforehand and CE errors are
	 * not caught.
	 */
	public boolean updateImageBatch(ArrayList<VoucherImageOperation> list) {
		long start = System.currentTimeMillis();
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_METHOD_BEGIN",
				"updateImageBatch(ArrayList)"));

		UpdatingBatch updatingBatch = UpdatingBatch
				.createUpdatingBatchInstance(this.getDomain(),
						RefreshMode.REFRESH);

		int oldTotalSize = voucherImages.size();
		int size = list.size();

		int minOrder = -1;
		int maxOrder = -1;
		int aliveSize = 0;
		int oldSize = 0;
		int orderStep = 1;
		VoucherImage oldMinImage = null;
		VoucherImage oldMaxImage = null;

		// First pass: for each existing image, reads its sort order from a freshly retrieved
		// copy's first parent relationship, tracking the lowest and highest and who holds them;
		// oldSize counts existing entries and aliveSize entries that are not deletes.
		for (int i = 0; i < size; i++) {

			VoucherImageOperation vio = list.get(i);
			VoucherImage vi = vio.getVoucherImage();

			if (vio.getOperation() != CEConstants.UPDATE_BATCHIMAGE_INSERT) {
				VoucherImage viInServer = new VoucherImage(this.getSession());
				viInServer.setCEID(vi.getCEID());
				viInServer.retrieve(CEConstants.RETRIEVE_IMAGE_INFO);

				ComponentRelationshipSet crs = viInServer.getCeDocument()
						.get_ParentRelationships();
				ComponentRelationship cr = (ComponentRelationship) crs
						.iterator().next();
				int order = cr.get_ComponentSortOrder();

				if (minOrder == -1 || minOrder > order) {
					minOrder = order;
					oldMinImage = vi;
				}
				if (maxOrder == -1 || maxOrder < order) {
					maxOrder = order;
					oldMaxImage = vi;
				}

				oldSize++;
			}

			if (vio.getOperation() != CEConstants.UPDATE_BATCHIMAGE_DELETE) {
				aliveSize++;
			}

		}

		// Naming more existing images than the transaction holds means some are unknown here, and
		// the whole call throws before any change.
		if (oldTotalSize < oldSize) {

			logger.debug("oldTotalSize = " + oldTotalSize + ", oldsize = "
					+ oldSize);
			String errorMessage = "Bad argument: some existing VoucherImage may not exist in server.";
			IllegalArgumentException iae = new IllegalArgumentException(
					errorMessage);
			logger.fatal(errorMessage, iae);
			throw iae;
		}

		// oldSize 0 means every entry is an insert, so each is appended and the batch committed
		// with no reordering.
		if (oldSize == 0) {

			for (int i = 0; i < size; i++) {
				VoucherImageOperation vio = list.get(i);
				VoucherImage vi = vio.getVoucherImage();

				this.appendImage(vi, updatingBatch);

			}

			updatingBatch.updateBatch();

			for (int i = 0; i < size; i++) {
				VoucherImageOperation vio = list.get(i);
				VoucherImage vi = vio.getVoucherImage();

				voucherImages.add(vi);
			}

			this.postSave();
			long end = System.currentTimeMillis();
			logger.trace(LogUtil
					.buildLogMessage("FN_IMAGE_TRACE_PERF_EXIT_DURATION",
							"updateImageBatch(ArrayList)", (end - start)));
			return true;

		} else if (aliveSize == 0) {
			logger.info("Delete all the VoucherImage's in the list.");
		} else {

			// With a single existing image the orders restart at 1000 and step by 1000, e.g.
			// aliveSize 3 gives 1000, 2000 and 3000.
			if (oldTotalSize == 1) {
				minOrder = 0;
				maxOrder = 1000 * aliveSize;
				orderStep = 1000;
			} else {

				int oldMinIndex = -1;
				int oldMaxIndex = -1;

				// Widens the range to the untouched neighbours: minOrder becomes the order of the
				// image just before the lowest touched one and maxOrder that of the image just
				// after the highest.
				for (int i = 0; i < oldTotalSize; i++) {
					VoucherImage vi = voucherImages.get(i);

					if (vi.getCEID().equals(oldMinImage.getCEID())) {
						oldMinIndex = i;
						if (i != 0) {
							oldMinImage = voucherImages.get(i - 1);

							ComponentRelationshipSet crs = oldMinImage
									.getCeDocument().get_ParentRelationships();
							ComponentRelationship cr = (ComponentRelationship) crs
									.iterator().next();
							minOrder = cr.get_ComponentSortOrder();
							oldMinIndex = i - 1;
						}

					}

					// Once oldMaxImage has moved to the next image, the index check stops that
					// image from matching again on the following pass and moving the bound
					// further.
					if (oldMaxIndex == -1 && vi.getCEID().equals(oldMaxImage.getCEID())) {
						oldMaxIndex = i;
						if (i != voucherImages.size() - 1) {
							oldMaxImage = voucherImages.get(i + 1);
							ComponentRelationshipSet crs = oldMaxImage
									.getCeDocument().get_ParentRelationships();
							ComponentRelationship cr = (ComponentRelationship) crs
									.iterator().next();
							maxOrder = cr.get_ComponentSortOrder();
							oldMaxIndex = i + 1;
						}

					}
				}

				// Worked example: minOrder 1000, maxOrder 5000 and aliveSize 3 give a step of
				// 4000/3 - 1 = 1332, so the orders are 2332, 3664 and 4996, all below 5000.
				orderStep = (maxOrder - minOrder) / aliveSize - 1;

				// With no room, e.g. 1000 to 1003 for 3 images (step 0), every image from the
				// upper bound on is raised by 1000 and the step becomes 2003/3 - 1 = 333, giving
				// 1333, 1666 and 1999.
				if (orderStep < 1) {
					for (int j = oldMaxIndex; j < oldTotalSize; j++) {

						VoucherImage reorderVi = voucherImages
								.get(j);
						ComponentRelationshipSet crs = reorderVi
								.getCeDocument().get_ParentRelationships();
						ComponentRelationship cr = (ComponentRelationship) crs
								.iterator().next();
						int order = cr.get_ComponentSortOrder();
						cr.set_ComponentSortOrder(order + 1000);
						updatingBatch.add(cr, null);
					}
					orderStep = (maxOrder + 1000 - minOrder) / aliveSize - 1;

				}

			}
		}

		// Second pass in list order: deletes go into the batch, and every other entry is saved
		// unless it is do-nothing and then gets the next order.
		for (int i = 0; i < size; i++) {

			VoucherImageOperation vio = list.get(i);
			VoucherImage vi = vio.getVoucherImage();
			vi.setTransaction(this);
			if (vio.getOperation() == CEConstants.UPDATE_BATCHIMAGE_DELETE) {

				vi.delete(updatingBatch);

			} else {

				if (vio.getOperation() != CEConstants.UPDATE_BATCHIMAGE_DONOTHING) {
					vi.save(updatingBatch);

				}

				ComponentRelationshipSet crs = null;
				ComponentRelationship cr = null;

				// The relationship comes from a fresh retrieve for do-nothing, from the pending
				// map for inserts and from the image's own document for updates.
				if (vio.getOperation() == CEConstants.UPDATE_BATCHIMAGE_DONOTHING) {
					vi.retrieve(CEConstants.RETRIEVE_IMAGE_INFO);

					crs = vi.getCeDocument().get_ParentRelationships();
					cr = (ComponentRelationship) crs.iterator().next();

				} else if (vio.getOperation() == CEConstants.UPDATE_BATCHIMAGE_INSERT) {
					cr = this.pendingSaveVICR.get(vi);

				} else if (vio.getOperation() == CEConstants.UPDATE_BATCHIMAGE_UPDATE) {

					crs = vi.getCeDocument().get_ParentRelationships();
					cr = (ComponentRelationship) crs.iterator().next();
				}

				// minOrder serves as the running counter, so orders rise by orderStep in list
				// order.
				minOrder += orderStep;
				cr.set_ComponentSortOrder(minOrder);

				// Relationships not already pending are added to the batch and recorded, except
				// for updates; inserts are skipped because their relationship came from the
				// pending map.
				if ((this.pendingSaveVICR == null || this.pendingSaveVICR
						.get(vi) == null)
						&& vio.getOperation() != CEConstants.UPDATE_BATCHIMAGE_UPDATE) {

					updatingBatch.add(cr, null);
					this.pendingSave(vi, cr);

				}

			}

		}

		updatingBatch.updateBatch();

		// The new list holds only the non-deleted entries in list order, so images of this
		// transaction not named in the operation list drop out of memory.
		ArrayList<VoucherImage> vis = new ArrayList<VoucherImage>();
		for (int i = 0; i < size; i++) {

			VoucherImageOperation vio = list.get(i);
			VoucherImage vi = vio.getVoucherImage();

			if (vio.getOperation() != CEConstants.UPDATE_BATCHIMAGE_DELETE) {

				vis.add(vi);
			}
		}

		this.setVoucherImages(vis);
		this.postSave();

		long end = System.currentTimeMillis();
		logger.trace(LogUtil.buildLogMessage(
				"FN_IMAGE_TRACE_PERF_EXIT_DURATION",
				"updateImageBatch(ArrayList)", (end - start)));
		return true;

	}

}
