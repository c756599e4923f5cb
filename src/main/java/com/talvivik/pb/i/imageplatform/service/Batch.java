/*
 * Stores a teller's batch and its transactions as CE documents, linked as compound parent and
 * children, in the object store named by the SHORTTERMOS setting. It also reads and deletes them.
 * The public save, create and delete methods pass the session's UpdatingBatch, or null when there
 * is no session, to package-level variants. Given a batch, those variants only queue changes;
 * given null, they build their own, commit it, then run postSave or postDelete to set or clear the
 * CEIDs. A null CEID marks a batch not yet stored and makes save choose create. retrieve fills the
 * fields, and optionally the transaction list, from a stored document.
 */
package com.talvivik.pb.i.imageplatform.service;

import com.filenet.api.collection.ComponentRelationshipSet;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.ComponentRelationship;
import com.filenet.api.core.Document;
import com.filenet.api.core.UpdatingBatch;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.property.Properties;
import com.talvivik.pb.i.imageplatform.util.CEConstants;
import com.talvivik.pb.i.imageplatform.util.CEHelper;
import com.talvivik.pb.i.imageplatform.util.LogUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Builds on CEObject's accessors for session, domain, object store, CE document and CEID, which
 * every persistence method here reads or writes.
 */
public class Batch extends CEObject {

	/**
	 * Messages are built by LogUtil from a message key and an argument array; debug output is
	 * wrapped in isDebugEnabled checks so those arrays are only built when debug logging is on.
	 */
	private static Logger logger = Logger.getLogger(Batch.class);

	/**
	 * Written as the BatchNO property, checked with isValidCommonNO before create, and also passed
	 * on its own to createAndFileDocument next to the property map.
	 */
	private String batchNO;
	/**
	 * Written as TellerID; create throws IllegalArgumentException when isValidCommonNO rejects it.
	 */
	private String tellerID;
	/**
	 * Written as OrgUnit; checked by isValidCommonNO in create, after batchNO and tellerID.
	 */
	private String orgUnit;
	/**
	 * Defaults to the construction time. Besides the CreateDateTime property, create uses it to
	 * pick the folder the new document is filed in, so setting it before create changes the
	 * folder; update never refiles.
	 */
	private Date createDateTime;
	/**
	 * Written as TranCount exactly as set by the caller; create does not derive it from the
	 * transactions list, and no validation runs on it.
	 */
	private int tranCount;

	/**
	 * Null until set by a caller or by retrieve at the transaction level. create, postSave and
	 * postDelete iterate it by index, and retrieve replaces it with a new list.
	 */
	private ArrayList<Transaction> transactions;

	/**
	 * Calls super(session) first, so getDomain() is available for the object store lookup below.
	 */
	public Batch(CESession session) {

		super(session);

		if (logger.isDebugEnabled()) {
			logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_BEGIN", new Object[] { "Batch()" }));
		}

		// Gives create a usable createDateTime, and so a folder name, even when no setter is
		// called.
		this.createDateTime = new Date();
		
		String shortTermOSName = ConfigurationManager.getInstance().getConfigValue("SHORTTERMOS");
		
		if (logger.isDebugEnabled()) {
			logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_GENERAL_IS", new Object[] { "short term OS is",
					shortTermOSName }));
		}

		// Every later fetch, create, update and delete in this class goes to the store chosen here
		// from the SHORTTERMOS configuration value within the domain.
		this.setObjectStore(CEHelper.getObjectStore(this.getDomain(), shortTermOSName));

		logger.info(LogUtil.buildLogMessage("FN_IMAGE_INFO_CONSTRUCT_SUCC", new Object[] { "Batch" }));

		if (logger.isDebugEnabled()) {
			logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_END", new Object[] { "Batch()" }));
		}
	}

	public String getBatchNO() {
		return batchNO;
	}

	public void setBatchNO(String batchNO) {
		this.batchNO = batchNO;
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

	public int getTranCount() {
		return tranCount;
	}

	public void setTranCount(int tranCount) {
		this.tranCount = tranCount;
	}

	/**
	 * Returns the field itself rather than a copy, so a caller's edits to the list are seen by
	 * create, postSave and postDelete.
	 */
	public ArrayList<Transaction> getTransactions() {
		return transactions;
	}

	/**
	 * Keeps the caller's list reference; later loops read its size once and then call get for each
	 * index.
	 */
	public void setTransactions(ArrayList<Transaction> transactions) {
		this.transactions = transactions;
	}
	
	/**
	 * Saves this batch, using the session's UpdatingBatch when a session is present.
	 * 
	 * @return boolean - true means saving operation successful and false means failed.
	 */
	public boolean save() {
		
		long start = System.currentTimeMillis();
		
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_METHOD_BEGIN", new Object[] { "save()" }));
		
		if (logger.isDebugEnabled()) {
			logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_BEGIN", new Object[] { "save()" }));
		}
		
		boolean status = false;
		
		// With a session, its UpdatingBatch is passed on and nothing is committed here: the CEID
		// stays unset until whoever commits that batch runs postSave. Without a session, null
		// makes save(UpdatingBatch) commit on its own.
		if(this.getSession() != null) {
			
			if (logger.isDebugEnabled()) {
				logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_END", new Object[] { "save()" }));
			}
			
			status = this.save(session.getUpdatingBatch());
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_END", new Object[] { "save()" }));
			}
		
			status = this.save(null);
		}
		
		// The millisecond difference covers the whole call, including the CE round trips of the
		// inner save.
		long end = System.currentTimeMillis();
		
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_EXIT_DURATION", new Object[] { "save()", end-start}));
		
		return status;
	}
	
	/**
	 * Creates this batch, using the session's UpdatingBatch when a session is present.
	 */
	public boolean create() {
		
		long start = System.currentTimeMillis();
		
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_METHOD_BEGIN", new Object[] { "create()" }));
		
		if (logger.isDebugEnabled()) {
			logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_BEGIN", new Object[] { "create()" }));
		}
		
		boolean status = false;
		
		// Same dispatch as save(), but it always goes to create(UpdatingBatch), which does not
		// look at the CEID, so each call files a new document.
		if(this.getSession() != null) {
			
			if (logger.isDebugEnabled()) {
				logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_END", new Object[] { "create()" }));
			}
			
			status = this.create(session.getUpdatingBatch());
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_END", new Object[] { "create()" }));
			}
		
			status = this.create(null);
		}
		
		long end = System.currentTimeMillis();
		
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_EXIT_DURATION", new Object[] { "create()", end-start}));
		
		return status;
	}
	
	/**
	 * Updates this batch, using the session's UpdatingBatch when a session is present.
	 */
	private boolean update() {
		
		long start = System.currentTimeMillis();
		
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_METHOD_BEGIN", new Object[] { "update()" }));
		
		if (logger.isDebugEnabled()) {
			logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_BEGIN", new Object[] { "update()" }));
		}
		
		boolean status = false;
		
		// Same dispatch as save(), but it always goes to update(UpdatingBatch), which throws
		// NullPointerException when the CEID is null instead of falling back to create.
		if(this.getSession() != null) {
			
			if (logger.isDebugEnabled()) {
				logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_END", new Object[] { "update()" }));
			}
			
			status = this.update(session.getUpdatingBatch());
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_END", new Object[] { "update()" }));
			}
		
			status = this.update(null);
		}
		
		long end = System.currentTimeMillis();
		
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_EXIT_DURATION", new Object[] { "update()", end-start}));
		
		return status;
	}

	/**
	 * Creates the batch when it has no CEID yet, otherwise updates it.
	 * 
	 * The changes are committed here only when no UpdatingBatch is given.
	 * 
	 * @param batch
	 * @return boolean - true means saving operation successful and false means failed.
	 */
	boolean save(UpdatingBatch batch) {
	
		long start = System.currentTimeMillis();
		
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_METHOD_BEGIN", new Object[] { "save(UpdatingBatch)" }));
		
		if (logger.isDebugEnabled()) {
			logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_BEGIN", new Object[] { "save(UpdatingBatch)" }));
		}
		
		boolean status = false;
		
		// The CEID is filled by postSave after a commit, so a batch queued in a caller's
		// UpdatingBatch but not yet committed and post-saved still takes this create path if save
		// is called again.
		if(this.getCEID() == null) {
			if (logger.isDebugEnabled()) {
				logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_GENERAL", new Object[] { "Will call create(UpdatingBatch) due to CEID is NOT null." }));
				logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_END", new Object[] { "save(UpdatingBatch)" }));
			}
		
			status = this.create(batch);
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_GENERAL", new Object[] { "Will call update(UpdatingBatch) due to CEID is NOT null." }));
				logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_END", new Object[] { "save(UpdatingBatch)" }));
			}
		
			status = this.update(batch);
		}
		
		long end = System.currentTimeMillis();
		
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_EXIT_DURATION", new Object[] { "save(UpdatingBatch)", end-start}));
		
		return status;
	}
		
	/**
	 * Validates the properties and files the batch document with its transactions.
	 * 
	 * The changes are committed and postSave() is run only when no UpdatingBatch is given.
	 * 
	 * @param updatingBatch
	 * @return boolean - true means creating operation successful and false means failed.
	 * @throws IllegalArgumentException if a property is invalid
	 */
	private boolean create(UpdatingBatch updatingBatch) {

		long start = System.currentTimeMillis();
		
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_METHOD_BEGIN", new Object[] { "create(UpdatingBatch)" }));
		
		if (logger.isDebugEnabled()) {
			logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_BEGIN", new Object[] { "create(UpdatingBatch)" }));
		}
		
		// The Calendar pair feeds the entry, exit and duration trace messages; it is kept separate
		// from the start/end millisecond pair used for the final perf trace.
		Calendar rightNow1 = Calendar.getInstance();
		
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_PERF_ENTRY", new Object[] { "create(UpdatingBatch)", rightNow1.getTime() }));
		
		/** validate containing properties */

		if (!CEParaVerify.isValidCommonNO(this.batchNO)) {

			// This is the first of five checks, run in the order batchNO, tellerID, orgUnit,
			// createDateTime, transactions. They all run before any CE call, so a failure queues
			// nothing. Unlike the CE failures further down, which return false, a failed check
			// reaches the caller as a thrown IllegalArgumentException after it has been logged.
			String errorMessage = LogUtil.buildLogMessage("FN_IMAGE_ERROR_INVALIDPARA", new Object[] {
					"create(UpdatingBatch)", "batchNO" });
			IllegalArgumentException iae = new IllegalArgumentException(errorMessage);
			logger.error(errorMessage, iae);

			if (logger.isDebugEnabled()) {
				logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_ENDWITHEXCEPTION", new Object[] { "create(UpdatingBatch)" }));
			}

			throw iae;
		}
		
		if (!CEParaVerify.isValidCommonNO(this.tellerID)) {

			String errorMessage = LogUtil.buildLogMessage("FN_IMAGE_ERROR_INVALIDPARA", new Object[] {
					"create(UpdatingBatch)", "tellerID" });
			IllegalArgumentException iae = new IllegalArgumentException(errorMessage);
			logger.error(errorMessage, iae);
			if (logger.isDebugEnabled()) {
				logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_ENDWITHEXCEPTION", new Object[] { "create(UpdatingBatch)" }));
			}
			throw iae;
		}
		
		if (!CEParaVerify.isValidCommonNO(this.orgUnit)) {

			String errorMessage = LogUtil.buildLogMessage("FN_IMAGE_ERROR_INVALIDPARA", new Object[] {
					"create(UpdatingBatch)", "orgUnit" });
			IllegalArgumentException iae = new IllegalArgumentException(errorMessage);
			logger.error(errorMessage, iae);
			if (logger.isDebugEnabled()) {
				logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_ENDWITHEXCEPTION", new Object[] { "create(UpdatingBatch)" }));
			}
			throw iae;
		}
		// isValidDate decides what counts as valid. Unless a setter changed it, the value checked
		// is the construction time set in the constructor.
		if (!CEParaVerify.isValidDate(this.createDateTime)) {

			String errorMessage = LogUtil.buildLogMessage("FN_IMAGE_ERROR_INVALIDPARA", new Object[] {
					"create(UpdatingBatch)", "createDateTime" });
			IllegalArgumentException iae = new IllegalArgumentException(errorMessage);
			logger.error(errorMessage, iae);
			if (logger.isDebugEnabled()) {
				logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_ENDWITHEXCEPTION", new Object[] { "create(UpdatingBatch)" }));
			}
			throw iae;
		}
		

		// The list is checked as a whole here, before the batch document or any transaction is
		// queued.
		if (!CEParaVerify.isValidTransactions(this.transactions)) {

			String errorMessage = LogUtil.buildLogMessage("FN_IMAGE_ERROR_INVALIDPARA", new Object[] {
					"create(UpdatingBatch)", "transactions array list" });
			IllegalArgumentException iae = new IllegalArgumentException(errorMessage);
			logger.error(errorMessage, iae);
			if (logger.isDebugEnabled()) {
				logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_ENDWITHEXCEPTION", new Object[] { "create(UpdatingBatch)" }));
			}
			throw iae;
		}

		/** generate properties */

		HashMap<String, Object> properties = this.generateProperties();

		// The folder comes from createDateTime, not from the current time. A date in month 3 on
		// day 7 formats as the four-digit year followed by 0307, and folderPath is "/" plus that
		// eight-character name.
		String folderName = this.getFolderName(this.getCreateDateTime());

		String folderPath = "/" + folderName;

		if (logger.isDebugEnabled()) {
			logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_GENERAL_IS", new Object[] { "folder path", folderPath }));
		}

		/** 1. Set up the UpdatingBatch */

		String docClass = "BATCH";

		// batching records whether the caller supplied the UpdatingBatch. Only when it is false
		// does this method commit and run postSave, so a caller-owned batch is never committed
		// here.
		boolean batching = true;

		try {
			if (updatingBatch == null) {
				batching = false;
				// RefreshMode.REFRESH asks the engine to refresh each saved object's properties
				// when the batch is committed.
				updatingBatch = UpdatingBatch.createUpdatingBatchInstance(this.getDomain(), RefreshMode.REFRESH);
			}
		} catch (EngineRuntimeException ere) {
			// Failing to build an UpdatingBatch returns false rather than throwing; nothing has
			// been queued at this point.
			logger.error(LogUtil.buildLogMessage("FN_IMAGE_ERROR_BATCH", new Object[] { "setup UpdatingBatch" }), ere);
			
			if (logger.isDebugEnabled()) {
				logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_RETURN", new Object[] { "create(UpdatingBatch)", false }));
			}

			if (logger.isDebugEnabled()) {
				logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_ENDWITHEXCEPTION", new Object[] { "create(UpdatingBatch)" }));
			}

			return false;
		}
		
		/** 2. Set up a document */

		try {
			// Queues creation of a BATCH-class document with the generated properties, filed under
			// folderPath. The returned Document becomes this object's CE document, which the
			// relationship step and postSave read. With a caller's batch nothing is stored yet.
			this.setCeDocument(CEHelper.createAndFileDocument(this.getDomain(), this.getObjectStore(), properties,
					docClass, true, this.getBatchNO(), folderPath, updatingBatch));
		} catch (EngineRuntimeException ere) {
			logger.error(LogUtil.buildLogMessage("FN_IMAGE_ERROR_BATCH", new Object[] { "setup a document for batch" }), ere);
			
			if (logger.isDebugEnabled()) {
				logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_RETURN", new Object[] { "create(UpdatingBatch)", false }));
			}
			
			if (logger.isDebugEnabled()) {
				logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_ENDWITHEXCEPTION", new Object[] { "create(UpdatingBatch)" }));
			}

			return false;
		}

		/** 3. Set up the compound relationship */

		try {
			// Each transaction is saved into the same UpdatingBatch before
			// transaction.getCeDocument() is read for its link, so parent, children and links all
			// commit together. A null list skips the loop, and an EngineRuntimeException at any
			// element stops the loop and returns false.
			ArrayList<Transaction> transactions = this.getTransactions();
			if (transactions != null) {
				int size = transactions.size();

				for (int i = 0; i < size; i++) {

					Transaction transaction = transactions.get(i);
					
					transaction.save(updatingBatch);
					
					// The batch document is the parent and the transaction document the child;
					// retrieve later walks these links through ChildRelationships to rebuild the
					// transaction list.
					CEHelper.setupCompoundRelationship(this.getObjectStore(),
							this.getCeDocument(), transaction.getCeDocument(),
							updatingBatch);
				}
			}
		} catch (EngineRuntimeException ere) {
			logger.error(LogUtil.buildLogMessage("FN_IMAGE_ERROR_BATCH", new Object[] { "setup batch's transactions" }), ere);
			
			if (logger.isDebugEnabled()) {
				logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_RETURN", new Object[] { "create(UpdatingBatch)", false }));
			}
			
			if (logger.isDebugEnabled()) {
				logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_ENDWITHEXCEPTION", new Object[] { "create(UpdatingBatch)" }));
			}

			return false;
		}

		/** 4. updateBatch */

		try {
			//if the caller is not a batch, update the batch and do the post-processing jobs
			if (!batching) {

				// One updateBatch call commits everything queued above, including the transactions
				// and links. postSave then copies the document Id into this CEID and runs each
				// transaction's postSave.
				updatingBatch.updateBatch();

				this.postSave();
			}

		} catch (EngineRuntimeException ere) {
			logger.error(LogUtil.buildLogMessage("FN_IMAGE_ERROR_UPDATEBATCH_CE", new Object[] { "create a batch" }), ere);
			
			if (logger.isDebugEnabled()) {
				logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_RETURN", new Object[] { "create(UpdatingBatch)", false }));
			}
			
			if (logger.isDebugEnabled()) {
				logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_ENDWITHEXCEPTION", new Object[] { "create(UpdatingBatch)" }));
			}
			return false;
		} catch (NullPointerException npe) { 
			// The NullPointerException and general Exception handlers cover updateBatch and
			// postSave together; each logs under its own message key and returns false.
			logger.error(LogUtil.buildLogMessage("FN_IMAGE_ERROR_UPDATEBATCH_NP", new Object[] { "create a batch" }), npe);
			
			if (logger.isDebugEnabled()) {
				logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_RETURN", new Object[] { "create(UpdatingBatch)", false }));
			}
			
			if (logger.isDebugEnabled()) {
				logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_ENDWITHEXCEPTION", new Object[] { "create(UpdatingBatch)" }));
			}

			return false;
		} catch (Exception e) {
			logger.error(LogUtil.buildLogMessage("FN_IMAGE_ERROR_UPDATEBATCH_GE", new Object[] { "create a batch" }), e);
			
			if (logger.isDebugEnabled()) {
				logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_RETURN", new Object[] { "create(UpdatingBatch)", false }));
			}
			
			if (logger.isDebugEnabled()) {
				logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_ENDWITHEXCEPTION", new Object[] { "create(UpdatingBatch)" }));
			}
			
			return false;
		}

		// When this method committed, getCEID returns the id set by postSave; when a caller's
		// batch was used, the CEID is left as it was before the call.
		logger.info(LogUtil.buildLogMessage("FN_IMAGE_INFO_CREATE_SUCC", new Object[] { "Batch", this.getCEID() }));
		
		if (logger.isDebugEnabled()) {
			logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_RETURN", new Object[] { "create(UpdatingBatch)", true }));
		}
		
		Calendar rightNow2 = Calendar.getInstance();
		
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_PERF_EXIT", new Object[] { "create(UpdatingBatch)", rightNow2.getTime() }));
		
		// The difference of the two Calendar readings is the elapsed milliseconds; readings of
		// 1,250,000 and 1,250,340 log 340.
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_PERF_DURATION", new Object[] { "create(UpdatingBatch)", rightNow2.getTimeInMillis() - rightNow1.getTimeInMillis() }));
		
		if (logger.isDebugEnabled()) {
			logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_END", new Object[] { "create(UpdatingBatch)" }));
		}
		
		long end = System.currentTimeMillis();
		
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_EXIT_DURATION", new Object[] { "create(UpdatingBatch)", end-start}));
		
		return true;
	}
	
	/**
	 * post-save method, run after the UpdatingBatch has been committed
	 * 
	 */
	void postSave() {
		
		long start = System.currentTimeMillis();
		
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_METHOD_BEGIN", new Object[] { "postSave()" }));
		
		if (logger.isDebugEnabled()) {
			logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_BEGIN", new Object[] { "postSave()" }));
		}
		
		// Reads the document Id only after the commit and stores it as the CEID, which makes later
		// save calls choose update. When create ran with a caller's batch it did not call this, so
		// the CEID stays unset until it is called after that batch commits.
		this.setCEID(this.getCeDocument().get_Id().toString());
		
		ArrayList<Transaction> transactions = this.getTransactions();
		
		// A null list is skipped; otherwise each transaction's postSave is called in list order
		// after the batch's own CEID is set.
		if (transactions != null) {
			
			int size = transactions.size();
			
			for(int i = 0; i < size; i++) {
				
				Transaction transaction = transactions.get(i);
				
				transaction.postSave();
			}
		}
		
		if (logger.isDebugEnabled()) {
			logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_END", new Object[] { "postSave()" }));
		}
		
		long end = System.currentTimeMillis();
		
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_EXIT_DURATION", new Object[] { "postSave()", end-start}));
	}
	
	/**
	 * Updates the properties of the batch document.
	 * 
	 * The changes are committed here only when no UpdatingBatch is given.
	 * 
	 * @param updatingBatch
	 * @return boolean - true means updating operation successful and false means failed.
	 * @throws NullPointerException if the CEID is null
	 */
	private boolean update(UpdatingBatch updatingBatch) {
		
		long start = System.currentTimeMillis();
		
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_METHOD_BEGIN", new Object[] { "update(UpdatingBatch)" }));
		
		if (logger.isDebugEnabled()) {
			logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_BEGIN", new Object[] { "update(UpdatingBatch)" }));
		}
		
		Calendar rightNow1 = Calendar.getInstance();
		
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_PERF_ENTRY", new Object[] { "update(UpdatingBatch)", rightNow1.getTime() }));

		/** validate containing properties */

		if (this.getCEID() == null) {
			
			// A null CEID is thrown as NullPointerException rather than returned as false. Unlike
			// create, no field is checked here and isValidCEID is not called.
			String errorMessage = LogUtil.buildLogMessage("FN_IMAGE_ERROR_NULLVALUE", new Object[] {
					"update(UpdatingBatch)", "CEID" });
			
			NullPointerException npe = new NullPointerException(errorMessage);
			
			logger.error(errorMessage, npe);
			
			if (logger.isDebugEnabled()) {
				logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_ENDWITHEXCEPTION", new Object[] { "update(UpdatingBatch)" }));
			}
			
			throw npe;
		}
		

		/** generate properties */

		HashMap<String, Object> properties = this.generateProperties();

		/** 1. Set up the UpdatingBatch */

		boolean batching = true;

		// Only the five scalar properties are rewritten. The transactions list is neither saved
		// nor relinked, and the document is not refiled even if createDateTime has changed.
		try {
			if (updatingBatch == null) {
				batching = false;
				updatingBatch = UpdatingBatch.createUpdatingBatchInstance(this.getDomain(), RefreshMode.REFRESH);
			}
		} catch (EngineRuntimeException ere) {
			logger.error(LogUtil.buildLogMessage("FN_IMAGE_ERROR_BATCH", new Object[] { "setup UpdatingBatch" }), ere);
			
			if (logger.isDebugEnabled()) {
				logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_RETURN", new Object[] { "update(UpdatingBatch)", false }));
			}
			
			if (logger.isDebugEnabled()) {
				logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_ENDWITHEXCEPTION", new Object[] { "update(UpdatingBatch)" }));
			}
			
			return false;
		}
		
		/** 2. Set up a document */

		try {
			// Queues the property changes on the stored document found by CEID and keeps the
			// returned Document as this object's CE document.
			this.setCeDocument(CEHelper.updateDocument(this.getObjectStore(), this.getCEID(), properties,
					updatingBatch));
		} catch (EngineRuntimeException ere) {
			logger.error(LogUtil.buildLogMessage("FN_IMAGE_ERROR_BATCH", new Object[] { "setup a document for batch" }), ere);
			
			if (logger.isDebugEnabled()) {
				logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_RETURN", new Object[] { "update(UpdatingBatch)", false }));
			}
			
			if (logger.isDebugEnabled()) {
				logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_ENDWITHEXCEPTION", new Object[] { "update(UpdatingBatch)" }));
			}

			return false;
		}

		/** 3. updateBatch */

		try {
			// if the caller is not a batch, update the batch
			if (!batching) {
				// Only a self-created batch is committed. No post step follows, because the CEID
				// already identifies the stored document.
				updatingBatch.updateBatch();
			}
		} catch (EngineRuntimeException ere) {
			logger.error(LogUtil.buildLogMessage("FN_IMAGE_ERROR_UPDATEBATCH_CE", new Object[] { "update a batch" }), ere);
			
			if (logger.isDebugEnabled()) {
				logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_RETURN", new Object[] { "update(UpdatingBatch)", false }));
			}
			
			if (logger.isDebugEnabled()) {
				logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_ENDWITHEXCEPTION", new Object[] { "update(UpdatingBatch)" }));
			}
			return false;
		} catch (NullPointerException npe) { 
			logger.error(LogUtil.buildLogMessage("FN_IMAGE_ERROR_UPDATEBATCH_NP", new Object[] { "update a batch" }), npe);
			
			if (logger.isDebugEnabled()) {
				logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_RETURN", new Object[] { "update(UpdatingBatch)", false }));
			}
			
			if (logger.isDebugEnabled()) {
				logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_ENDWITHEXCEPTION", new Object[] { "update(UpdatingBatch)" }));
			}

			return false;
		} catch (Exception e) {
			logger.error(LogUtil.buildLogMessage("FN_IMAGE_ERROR_UPDATEBATCH_GE", new Object[] { "update a batch" }), e);
			
			if (logger.isDebugEnabled()) {
				logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_RETURN", new Object[] { "update(UpdatingBatch)", false }));
			}
			
			if (logger.isDebugEnabled()) {
				logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_ENDWITHEXCEPTION", new Object[] { "update(UpdatingBatch)" }));
			}
			
			return false;
		}

		logger.info(LogUtil.buildLogMessage("FN_IMAGE_INFO_UPDATE_SUCC", new Object[] { "Batch", this.getCEID() }));
		
		if (logger.isDebugEnabled()) {
			logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_RETURN", new Object[] { "update(UpdatingBatch)", true }));
		}
		
		Calendar rightNow2 = Calendar.getInstance();
		
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_PERF_EXIT", new Object[] { "update(UpdatingBatch)", rightNow2.getTime() }));
		
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_PERF_DURATION", new Object[] { "update(UpdatingBatch)", rightNow2.getTimeInMillis() - rightNow1.getTimeInMillis() }));
		
		if (logger.isDebugEnabled()) {
			logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_END", new Object[] { "update(UpdatingBatch)" }));
		}
		
		long end = System.currentTimeMillis();
		
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_EXIT_DURATION", new Object[] { "update(UpdatingBatch)", end-start}));
		
		return true;
	}

	/**
	 * Builds the CE property values of the batch document.
	 * 
	 * @return
	 */
	private HashMap<String, Object> generateProperties() {

		long start = System.currentTimeMillis();
		
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_METHOD_BEGIN", new Object[] { "generateProperties()" }));
		
		if (logger.isDebugEnabled()) {
			logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_BEGIN", new Object[] { "generateProperties()" }));
		}
		
		// A new map is built on each call. Keys are the CE property names that fillProperties
		// reads back and getPropertyNames fetches. tranCount is autoboxed to Integer, and null
		// fields are put in as null values, which HashMap accepts.
		HashMap<String, Object> properties = new HashMap<String, Object>();

		if (logger.isDebugEnabled()) {
			logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_GENPROP", new Object[] { "batchNO", this.getBatchNO() }));
			logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_GENPROP", new Object[] { "tellerID", this.getTellerID() }));
			logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_GENPROP", new Object[] { "orgUnit", this.getOrgUnit() }));
			logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_GENPROP", new Object[] { "createDateTime", this.getCreateDateTime() }));
			logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_GENPROP", new Object[] { "tranCount", this.getTranCount() }));
		}
		
		properties.put("BatchNO", this.getBatchNO());
		properties.put("TellerID", this.getTellerID());
		properties.put("CreateDateTime", this.getCreateDateTime());
		properties.put("OrgUnit", this.getOrgUnit());
		properties.put("TranCount", this.getTranCount());
		
		if (logger.isDebugEnabled()) {
			logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_END", new Object[] { "generateProperties()" }));
		}
		
		long end = System.currentTimeMillis();
		
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_EXIT_DURATION", new Object[] { "generateProperties()", end-start}));
		
		return properties;
	}

	/**
	 * Copies the CE property values of the document into this batch.
	 * 
	 * @param doc
	 */
	private void fillProperties(Document doc) {

		long start = System.currentTimeMillis();
		
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_METHOD_BEGIN", new Object[] { "fillProperties(Document)" }));
		
		if (logger.isDebugEnabled()) {
			logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_BEGIN", new Object[] { "fillProperties(Document)" }));
		}

		// A null document is thrown as NullPointerException. In retrieve this is outside the
		// EngineRuntimeException handlers and so reaches the caller.
		if(doc == null) {
			
			String errorMessage = LogUtil.buildLogMessage("FN_IMAGE_ERROR_NULLVALUE", new Object[] {
					"fillProperties(Document)", "Document" });
			
			NullPointerException npe = new NullPointerException(errorMessage);
			
			logger.error(errorMessage, npe);
			
			if (logger.isDebugEnabled()) {
				logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_ENDWITHEXCEPTION", new Object[] { "fillProperties(Document)" }));
			}
			
			throw npe;
		}
		
		Properties properties = doc.getProperties();
		
		// All five values are read before any setter runs, so an exception from a missing or
		// mistyped property leaves the fields unchanged. getInteger32Value returns an Integer that
		// is unboxed into an int, so a null TranCount throws NullPointerException.
		String propBatchNO = properties.get("BatchNO").getStringValue();
		String propTellerID = properties.get("TellerID").getStringValue();
		String propOrgUnit = properties.get("OrgUnit").getStringValue();
		Date propCreateDateTime = properties.get("CreateDateTime").getDateTimeValue();
		int propTranCount = properties.get("TranCount").getInteger32Value();
		
		if (logger.isDebugEnabled()) {
			logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_FILLPROP", new Object[] { "batchNO", propBatchNO }));
			logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_FILLPROP", new Object[] { "tellerID", propTellerID }));
			logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_FILLPROP", new Object[] { "orgUnit", propOrgUnit }));
			logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_FILLPROP", new Object[] { "createDateTime", propCreateDateTime }));
			logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_FILLPROP", new Object[] { "tranCount", propTranCount }));
		}
		
		this.setBatchNO(propBatchNO);
		this.setTellerID(propTellerID);
		this.setOrgUnit(propOrgUnit);
		this.setCreateDateTime(propCreateDateTime);
		this.setTranCount(propTranCount);
		
		if (logger.isDebugEnabled()) {
			logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_END", new Object[] { "fillProperties(Document)" }));
		}
		
		long end = System.currentTimeMillis();
		
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_EXIT_DURATION", new Object[] { "fillProperties(Document)", end-start}));
	}

	/**
	 * getPropertyNames
	 * 
	 * @return the property names fetched for the batch document
	 */
	private ArrayList<String> getPropertyNames() {

		long start = System.currentTimeMillis();
		
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_METHOD_BEGIN", new Object[] { "getPropertyNames()" }));
		
		if (logger.isDebugEnabled()) {
			logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_BEGIN", new Object[] { "getPropertyNames()" }));
		}
		
		// Both retrieve levels use this as the fetch list. It names the five properties
		// fillProperties reads, plus Id and ChildRelationships, which retrieve reads to build
		// transactions. A new list is returned on each call.
		ArrayList<String> properties = new ArrayList<String>();

		properties.add("Id");

		properties.add("BatchNO");

		properties.add("TellerID");

		properties.add("CreateDateTime");
		
		properties.add("OrgUnit");

		properties.add("TranCount");

		properties.add("ChildRelationships");
		
		if (logger.isDebugEnabled()) {
			logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_END", new Object[] { "getPropertyNames()" }));
		}
		
		long end = System.currentTimeMillis();
		
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_EXIT_DURATION", new Object[] { "getPropertyNames()", end-start}));
		
		return properties;
	}

	/**
	 * the folder format will be yyyyMMdd
	 * 
	 * @param date
	 * @return
	 */
	private String getFolderName(Date date) {
		
		if (logger.isDebugEnabled()) {
			logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_BEGIN", new Object[] { "getFolderName(Date)" }));
		}
		// A new SimpleDateFormat is built per call because instances keep mutable state and are
		// not meant to be shared across threads. It formats in the JVM default time zone, so the
		// folder follows the day in that zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		
		if (logger.isDebugEnabled()) {
			logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_END", new Object[] { "getFolderName(Date)" }));
		}
		//from the date, return the folder name in form of "yyyyMMdd"
		return sdf.format(date);
	}
	
	/**
	 * Deletes this batch, using the session's UpdatingBatch when a session is present.
	 * 
	 * @return boolean 
	 */
	public boolean delete() {
		long start = System.currentTimeMillis();
		
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_METHOD_BEGIN", new Object[] { "delete()" }));
		
		if (logger.isDebugEnabled()) {
			logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_BEGIN", new Object[] { "delete()" }));
		}
		
		boolean status = false;
		
		// Same dispatch as save(). With a session's UpdatingBatch the delete is only queued, and
		// postDelete is left to whoever commits that batch.
		if(this.getSession() != null) {
			
			if (logger.isDebugEnabled()) {
				logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_END", new Object[] { "delete()" }));
			}
			
			status = this.delete(session.getUpdatingBatch());
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_END", new Object[] { "delete()" }));
			}
		
			status = this.delete(null);
		}
		
		long end = System.currentTimeMillis();
		
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_EXIT_DURATION", new Object[] { "delete()", end-start}));
		
		return status;
	}
	
	/**
	 * Deletes the batch document after checking that it exists.
	 * 
	 * The changes are committed and postDelete() is run only when no UpdatingBatch is given.
	 * 
	 * @param updatingBatch
	 * @return
	 * @throws NullPointerException if the CEID is null
	 * @throws IllegalArgumentException if the CEID is invalid
	 */
	boolean delete(UpdatingBatch updatingBatch) {
		
		long start = System.currentTimeMillis();
		
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_METHOD_BEGIN", new Object[] { "delete(UpdatingBatch)" }));
		
		if (logger.isDebugEnabled()) {
			logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_BEGIN", new Object[] { "delete(UpdatingBatch)" }));
		}
		
		Calendar rightNow1 = Calendar.getInstance();
		
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_PERF_ENTRY", new Object[] { "delete(UpdatingBatch)", rightNow1.getTime() }));

		/** validate containing properties */

		if (this.getCEID() == null) {
			
			// A null CEID throws NullPointerException and a CEID rejected by isValidCEID throws
			// IllegalArgumentException, both before any UpdatingBatch is made or anything is
			// fetched.
			String errorMessage = LogUtil.buildLogMessage("FN_IMAGE_ERROR_NULLVALUE", new Object[] {
					"delete(UpdatingBatch)", "CEID" });
			
			NullPointerException npe = new NullPointerException(errorMessage);
			
			logger.error(errorMessage, npe);
			
			if (logger.isDebugEnabled()) {
				logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_ENDWITHEXCEPTION", new Object[] { "delete(UpdatingBatch)" }));
			}
			
			throw npe;
		}
		
		if (!CEParaVerify.isValidCEID(this.getCEID())) {
			
			String errorMessage = LogUtil.buildLogMessage("FN_IMAGE_ERROR_INVALIDPARA", new Object[] {
					"delete(UpdatingBatch)", "CEID" });
			
			IllegalArgumentException iae = new IllegalArgumentException(errorMessage);
			
			logger.error(errorMessage, iae);
			
			if (logger.isDebugEnabled()) {
				logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_ENDWITHEXCEPTION", new Object[] { "delete(UpdatingBatch)" }));
			}
			
			throw iae;
		}
		
		// The id is copied here because postDelete clears the CEID, and the success message logged
		// afterwards still needs it.
		String ceid4log = this.getCEID();

		/** 1. Set up the UpdatingBatch */

		boolean batching = true;

		try {
			if (updatingBatch == null) {
				batching = false;
				updatingBatch = UpdatingBatch.createUpdatingBatchInstance(this.getDomain(), RefreshMode.REFRESH);
			}
		} catch (EngineRuntimeException ere) {
			logger.error(LogUtil.buildLogMessage("FN_IMAGE_ERROR_BATCH", new Object[] { "setup UpdatingBatch" }), ere);
			
			if (logger.isDebugEnabled()) {
				logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_RETURN", new Object[] { "delete(UpdatingBatch)", false }));
			}
			
			if (logger.isDebugEnabled()) {
				logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_ENDWITHEXCEPTION", new Object[] { "delete(UpdatingBatch)" }));
			}
			
			return false;
		}

		// 1.1 Make sure the object exist in CE (level 1102 also loads the transactions)
		boolean isRetrieveSuccessful = this.retrieve(CEConstants.RETRIEVE_BATCH_INFO_TRANCEID);
		if(!isRetrieveSuccessful) {
			// A missing document or a fetch failure returns false without queuing a delete; an
			// UpdatingBatch created above is then left unused.
			logger.info(LogUtil.buildLogMessage("FN_IMAGE_INFO_DELETE_NOTEXECUTE", new Object[] { "Batch", ceid4log }));	
			
			return false;
		}

		/** 2. DeleteDocument */

		try {
			// Queues deletion of the batch document by CEID; this class does not itself queue a
			// delete for any transaction.
			CEHelper.deleteDocument(this.getObjectStore(), this.getCEID(), updatingBatch);

			if (!batching) {
				// Commit and postDelete run only for a self-created batch. An
				// EngineRuntimeException from the delete or the commit returns false, while other
				// exception types are not caught here.
				updatingBatch.updateBatch();
				this.postDelete();
			}
		} catch (EngineRuntimeException ere) {
			logger.error(LogUtil.buildLogMessage("FN_IMAGE_ERROR_BATCH", new Object[] { "cascade delte the Batch" }), ere);
			
			if (logger.isDebugEnabled()) {
				logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_RETURN", new Object[] { "delete(UpdatingBatch)", false }));
			}
			
			if (logger.isDebugEnabled()) {
				logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_ENDWITHEXCEPTION", new Object[] { "delete(UpdatingBatch)" }));
			}
			
			return false;
		}

		logger.info(LogUtil.buildLogMessage("FN_IMAGE_INFO_DELETE_SUCC", new Object[] { "Batch", ceid4log }));
		
		if (logger.isDebugEnabled()) {
			logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_RETURN", new Object[] { "delete(UpdatingBatch)", true }));
		}
		
		Calendar rightNow2 = Calendar.getInstance();
		
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_PERF_EXIT", new Object[] { "delete(UpdatingBatch)", rightNow2.getTime() }));
		
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_PERF_DURATION", new Object[] { "delete(UpdatingBatch)", rightNow2.getTimeInMillis() - rightNow1.getTimeInMillis() }));
		
		if (logger.isDebugEnabled()) {
			logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_END", new Object[] { "delete(UpdatingBatch)" }));
		}
		
		long end = System.currentTimeMillis();
		
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_EXIT_DURATION", new Object[] { "delete(UpdatingBatch)", end-start}));
		
		return true;
	}
	
	/**
	 * postDelete
	 * 
	 * Clears the CEID of the batch and of its transactions.
	 * 
	 */
	void postDelete() {
		
		long start = System.currentTimeMillis();
		
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_METHOD_BEGIN", new Object[] { "postDelete()" }));
		
		if (logger.isDebugEnabled()) {
			logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_BEGIN", new Object[] { "postDelete()" }));
		}
		
		// Clearing the CEID makes a later save create a new document. The transaction list itself
		// is kept, and each entry's postDelete runs in order.
		this.setCEID(null);
		
		ArrayList<Transaction> transactions = this.getTransactions();
		
		if (transactions != null) {
			
			int size = transactions.size();
			
			for(int i = 0; i < size; i++) {
				
				Transaction transaction = transactions.get(i);
				
				transaction.postDelete();
			}
		}
		
		if (logger.isDebugEnabled()) {
			logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_END", new Object[] { "postDelete()" }));
		}
		
		long end = System.currentTimeMillis();
		
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_EXIT_DURATION", new Object[] { "postDelete()", end-start}));
	}
	
	/**
	 * retrieve
	 * 
	 * Level 1101 reads the batch properties, level 1102 also builds the transactions
	 * from the child relationships.
	 * 
	 * @param retrieveLevel
	 * @return
	 */
	public boolean retrieve(int retrieveLevel) {
		
		long start = System.currentTimeMillis();
		
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_METHOD_BEGIN", new Object[] { "retrieve(int)" }));
		
		if (logger.isDebugEnabled()) {
			logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_BEGIN", new Object[] { "retrieve(int)" }));
		}
		
		Calendar rightNow1 = Calendar.getInstance();
		
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_PERF_ENTRY", new Object[] { "retrieve(int)", rightNow1.getTime() }));
		
		/** validate containing properties */
		if (this.getCEID() == null) {
			
			// Both CEID problems, and an unknown retrieveLevel in the default branch, are thrown.
			// CE fetch failures are returned as false instead.
			String errorMessage = LogUtil.buildLogMessage("FN_IMAGE_ERROR_NULLVALUE", new Object[] {
					"retrieve(int)", "CEID" });
			
			NullPointerException npe = new NullPointerException(errorMessage);
			
			logger.error(errorMessage, npe);
			
			if (logger.isDebugEnabled()) {
				logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_ENDWITHEXCEPTION", new Object[] { "retrieve(int)" }));
			}
			
			throw npe;
		}

		if (!CEParaVerify.isValidCEID(this.getCEID())) {
			
			String errorMessage = LogUtil.buildLogMessage("FN_IMAGE_ERROR_INVALIDPARA", new Object[] {
					"retrieve(int)", "CEID" });
			
			IllegalArgumentException iae = new IllegalArgumentException(errorMessage);
			
			logger.error(errorMessage, iae);
			
			if (logger.isDebugEnabled()) {
				logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_ENDWITHEXCEPTION", new Object[] { "retrieve(int)" }));
			}
			
			throw iae;
		}

		// doc stays null until a fetch succeeds. Each case sets the CE document only after
		// fillProperties has copied the values.
		Document doc = null;
		
		if (logger.isDebugEnabled()) {
			logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_GENERAL_IS", new Object[] { "retrieveLevel", retrieveLevel }));
		}
		
		switch (retrieveLevel) {
		
		// Properties only. Not-found is logged at info level and other engine errors at error
		// level; both return false and keep the previous CE document and transaction list.
		case CEConstants.RETRIEVE_BATCH_INFO:

			try {
				doc = CEHelper.fetchDocumentById(this.getObjectStore(), this.getCEID(), this.getPropertyNames());
				this.fillProperties(doc);
			} catch (EngineRuntimeException ere) {
				if (ere.getExceptionCode().equals(ExceptionCode.E_OBJECT_NOT_FOUND)) {
					logger.info(LogUtil.buildLogMessage("FN_IMAGE_INFO_RETRIEVE_NOTFOUND", new Object[] { "Batch", this.getCEID() }));
				} else {
					logger.error(LogUtil.buildLogMessage("FN_IMAGE_ERROR_BATCH", new Object[] { "fetch Document from CE" }), ere);
				}

				return false;
			}

			this.setCeDocument(doc);

			break;

		// Same fetch and fill as the properties-only level. Then each child relationship of the
		// fetched document becomes a Transaction in a new list.
		case CEConstants.RETRIEVE_BATCH_INFO_TRANCEID:

			try {
				doc = CEHelper.fetchDocumentById(this.getObjectStore(), this.getCEID(), this.getPropertyNames());
				this.fillProperties(doc);
			} catch (EngineRuntimeException ere) {
				if (ere.getExceptionCode().equals(ExceptionCode.E_OBJECT_NOT_FOUND)) {
					logger.info(LogUtil.buildLogMessage("FN_IMAGE_INFO_RETRIEVE_NOTFOUND", new Object[] { "Batch", this.getCEID() }));
					
					if (logger.isDebugEnabled()) {
						logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_RETURN", new Object[] { "retrieve(int)", false }));
					}
					
					if (logger.isDebugEnabled()) {
						logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_END", new Object[] { "retrieve(int)" }));
					}
					
					return false;
				} else {
					logger.error(LogUtil.buildLogMessage("FN_IMAGE_ERROR_BATCH", new Object[] { "fetch Document from CE" }), ere);
					
					if (logger.isDebugEnabled()) {
						logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_RETURN", new Object[] { "retrieve(int)", false }));
					}
					
					if (logger.isDebugEnabled()) {
						logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_ENDWITHEXCEPTION", new Object[] { "retrieve(int)" }));
					}
					
					return false;
				}
			}

			this.setCeDocument(doc);
			
			/** get component object's CE Document object and build component object array */

			ArrayList<Transaction> transactions = new ArrayList<Transaction>();

			// The list is set only after the whole walk. With no child relationships it is empty
			// rather than null. An engine error during the walk keeps the previous list, though
			// the CE document and fields have already been replaced.
			try {
				ComponentRelationshipSet crs = doc.get_ChildRelationships();

				if ((crs != null) && (!crs.isEmpty())) {
					
					Iterator<ComponentRelationship> iterator = crs.iterator();

					while (iterator.hasNext()) {

						ComponentRelationship cr = iterator.next();

						Document childDoc = cr.get_ChildComponent();

						// Each child gets the batch's session, its own CE document, its Id as CEID
						// and its TranCode; no other transaction field is loaded here.
						Transaction transaction = new Transaction(this.getSession());
						transaction.setCeDocument(childDoc);
						transaction.setCEID(childDoc.get_Id().toString());
						transaction.setTranCode(childDoc.getProperties().getStringValue("TranCode"));

						transactions.add(transaction);
					}
				}

				this.setTransactions(transactions);
			} catch (EngineRuntimeException ere) {
				logger.error(LogUtil.buildLogMessage("FN_IMAGE_ERROR_BATCH", new Object[] { "get component relationship for Batch" }), ere);
				
				if (logger.isDebugEnabled()) {
					logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_RETURN", new Object[] { "retrieve(int)", false }));
				}
				
				if (logger.isDebugEnabled()) {
					logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_ENDWITHEXCEPTION", new Object[] { "retrieve(int)" }));
				}

				return false;
			}

			break;

		default:

			String errorMessage = LogUtil.buildLogMessage("FN_IMAGE_ERROR_INVALIDPARA", new Object[] {
					"retrieve(int)", "retrieveLevel" });
			
			IllegalArgumentException iae = new IllegalArgumentException(errorMessage);
			
			logger.error(errorMessage, iae);
			
			if (logger.isDebugEnabled()) {
				logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_ENDWITHEXCEPTION", new Object[] { "retrieve(int)" }));
			}
			
			throw iae;
		}

		// The success message carries the retrieve level rather than the CEID.
		logger.info(LogUtil.buildLogMessage("FN_IMAGE_INFO_RETRIEVE_SUCC", new Object[] { "Batch", retrieveLevel }));
		
		if (logger.isDebugEnabled()) {
			logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_RETURN", new Object[] { "retrieve(int)", true }));
		}
		
		Calendar rightNow2 = Calendar.getInstance();
		
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_PERF_EXIT", new Object[] { "retrieve(int)", rightNow2.getTime() }));
		
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_PERF_DURATION", new Object[] { "retrieve(int)", rightNow2.getTimeInMillis() - rightNow1.getTimeInMillis() }));
		
		if (logger.isDebugEnabled()) {
			logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_END", new Object[] { "retrieve(int)" }));
		}
		
		long end = System.currentTimeMillis();
		
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_EXIT_DURATION", new Object[] { "retrieve(int)", end-start}));
		
		return true;
	}

}
