/*
 * Maps one voucher image document in the FileNet content engine to a Java object that holds the
 * voucher attributes and the image content as an InputStream. The public save, create, update and
 * delete methods pass the session's UpdatingBatch on to their package-level twins, or pass null
 * when there is no session. With null, each twin builds its own batch, commits it, and runs
 * postSave or postDelete to set or clear the CEID. retrieve finds the document by CEID in the
 * short, middle and long term object stores in turn, fills the fields, and remembers which store
 * held it. getImage and getImageByVICEID write the content stream to a local file, and setImage
 * loads the stream from one. The target object store comes from the transaction, or from the
 * LONGTERMOS store when the voucher type is listed in SPECIAL_VOUCHER_TYPES.
 */
package com.talvivik.pb.i.imageplatform.service;

import com.filenet.api.collection.ComponentRelationshipSet;
import com.filenet.api.collection.ContentElementList;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.ComponentRelationship;
import com.filenet.api.core.ContentTransfer;
import com.filenet.api.core.Document;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.core.UpdatingBatch;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.property.Properties;
import com.filenet.api.util.Id;
import com.talvivik.pb.i.imageplatform.util.CEConstants;
import com.talvivik.pb.i.imageplatform.util.CEHelper;
import com.talvivik.pb.i.imageplatform.util.LogUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * @clsdoc
 * <p>
 * 模块标识： Java源文件<br>
 * 内容摘要：VoucherImage 类<br>
 * 其它说明：VoucherImage 类对应于CE中的VoucherImage Imported Document Class<br>
 * VoucherImage 类只有简单的constructor、save、retrieve、delete 功能。<br>
 */

public class VoucherImage extends CEObject {

    /**
     * 日志
     */
    private static Logger logger = Logger.getLogger(VoucherImage.class);

    /* ~ Instance fields ====================================================== */
    /**
     * 单据种类
     */
    private String voucherType;

    /**
     * 单据次类
     */
    private String voucherSubType;

    /**
     * 单据号
     */
    private String voucherNO;

    /**
     * 农商行自定义 文件名
     */
    private String fileName;

    /**
     * 文件扩展名
     */
    private String fileExt;

    /**
     * 柜员号
     */
    private String tellerID;

    /**
     * 借贷标志
     */
    private boolean positiveFlag;

    /**
     * 验证戳
     */
    private int verifyStampFlag;

    /**
     * 凭证日期时间
     */
    private Date createDateTime;

    /**
     * 凭证图片输入流对象，作为image的真正内容
     */
    private InputStream inputStream;

    /**
     * transaction object
     */
    private Transaction transaction;

    /* ~ Constructors ========================================================= */

    /**
     * VoucherImage 该类的构造方法
     *
     * @param session
     */
    public VoucherImage(CESession session) {
        // createDateTime defaults to the moment of construction, so a new image always has a date
        // for its folder name and default file name even if the caller never sets one.
        super(session);
        if (logger.isDebugEnabled()) {
            logger.debug("VoucherImage() is called.");
        }

        // initial createDateTime to current time
        createDateTime = new Date();
        if (logger.isDebugEnabled()) {
            logger.debug("VoucherImage(), initial createDateTime is "
                         + createDateTime + ".");
            logger.debug("VoucherImage() is finished.");
        }
        
        logger.info(LogUtil.buildLogMessage("FN_IMAGE_INFO_CONSTRUCT_SUCC",
				new Object[] { "VoucherImage" }));
    }

    /**
     * @return VoucherType
     */
    public String getVoucherType() {
        return this.voucherType;
    }

    /**
     * @param voucherType 单据种类
     */
    public void setVoucherType(String voucherType) {
        // Setting the type can also switch the object store: when the type is listed as special,
        // setOS4SpecialType replaces the current store with the long term store. An unlisted type
        // leaves the store unchanged and does not switch it back.
        this.voucherType = voucherType;

        // set object store if special voucher type specified
        setOS4SpecialType(voucherType);
    }

    /**
     * function description: set object store if special voucher type specified
     * @param voucherType 单据种类
     */
    private void setOS4SpecialType(String voucherType) {
        // Reads the SPECIAL_VOUCHER_TYPES list from configuration on every call and compares each
        // entry with voucherType, ignoring case. For example, the list {"A1","B2"} and the type
        // "a1" match on the first entry, and the store named by the LONGTERMOS setting is fetched
        // from the current domain and installed. A null list, no match or an engine failure leaves
        // the current store unchanged. getDomain() must already hold a domain for the fetch to
        // work.
        ObjectStore os = null;
        String specialViTypesParamName = "SPECIAL_VOUCHER_TYPES";
        String[] specialViTypes = ConfigurationManager.getInstance()
                .getConfigValueAsStringArray(specialViTypesParamName);
        if (logger.isDebugEnabled()) {
            logger.debug("Voucher type is " + voucherType + ".");
            if (specialViTypes != null) {
                logger
                        .debug("Special voucher types contain the following voucher types.");
                for (int i = 0; i < specialViTypes.length; i++) {
                    logger.debug(specialViTypesParamName + ": "
                                 + specialViTypes[i]);
                }
            }
        }

        // A null list means no special types are configured, so nothing is compared and the store
        // stays as it is.
        if (specialViTypes != null) {
            for (int i = 0; i < specialViTypes.length; i++) {
                // voucherType is dereferenced here, so it must be non-null whenever the special
                // type list is configured.
                if (voucherType.equalsIgnoreCase(specialViTypes[i])) {
                    String longTermOSName = ConfigurationManager.getInstance()
                            .getConfigValue("LONGTERMOS");

                    try {
                        os = CEHelper.getObjectStore(getDomain(),
                                longTermOSName);
                        setObjectStore(os);
                    } catch (com.filenet.api.exception.EngineRuntimeException ere) {
                        // The engine failure is only logged and not rethrown, so the caller goes
                        // on with whatever object store was set before.
                        logger.error("Failed when get long term os from CE",
                                     ere);
                    }
                    // Stops at the first matching entry, so the long term store is fetched at most
                    // once per call.
                    break;
                }
            }
        }
    }

    /**
     * @return Returns the VoucherSubType
     */
    public String getVoucherSubType() {
        return this.voucherSubType;
    }

    /**
     * @param voucherSubType 单据次类
     */
    public void setVoucherSubType(String voucherSubType) {
        this.voucherSubType = voucherSubType;
    }

    /**
     * @return Returns the VoucherNO
     */
    public String getVoucherNO() {
        return this.voucherNO;
    }

    /**
     * @param voucherNO VoucherNO
     */
    public void setVoucherNO(String voucherNO) {
        this.voucherNO = voucherNO;
    }

    /**
     * @return the fileName
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * @param fileName the fileName to set
     */
    public void setFileName(String fileName) {
        // When fileName stays null, generateProperties supplies a "VI" plus date name for the
        // FileName property, but the field itself stays null.
        this.fileName = fileName;
    }
    
    /**
     * @return the fileExt
     */
    public String getFileExt() {
        return fileExt;
    }

    /**
     * @param fileExt the fileExt to set
     */
    public void setFileExt(String fileExt) {
        // fileExt picks the MIME type when the document is created and supplies the file extension
        // in getImageByVICEID. It is passed to the engine exactly as given here.
        this.fileExt = fileExt;
    }

    /**
     * @return Returns the TellerID
     */
    public String getTellerID() {
        return this.tellerID;
    }

    /**
     * @param tellerID TellerID
     */
    public void setTellerID(String tellerID) {
        this.tellerID = tellerID;
    }

    /**
     * @return Returns the positiveFlag
     */
    public boolean isPositiveFlag() {
        return this.positiveFlag;
    }

    /**
     * @param positiveFlag the positiveFlag to set
     */
    public void setPositiveFlag(boolean positiveFlag) {
        // Stored in the engine as the PositiveFlag property.
        this.positiveFlag = positiveFlag;
    }

    /**
     * @return the verifyStampFlag
     */
    public int getVerifyStampFlag() {
        return verifyStampFlag;
    }

    /**
     * @param verifyStampFlag the verifyStampFlag to set
     */
    public void setVerifyStampFlag(int verifyStampFlag) {
        // Stored in the engine as the VerifyStamp property, not under the field's own name.
        this.verifyStampFlag = verifyStampFlag;
    }

    /**
     * @return Returns the CreateDateTime
     */
    public Date getCreateDateTime() {
        return this.createDateTime;
    }

    /**
     * @param createDateTime CreateDateTime
     */
    public void setCreateDateTime(Date createDateTime) {
        // createDateTime drives both the yyyyMMdd folder in create and the default file name in
        // generateProperties. Setting it to null would make the date formatting in those methods
        // fail.
        this.createDateTime = createDateTime;
    }

    /**
     * @return Returns an ImageStream (input stream object)
     */
    public InputStream getImageStream() {
        return this.inputStream;
    }

    /**
     * @param inputStream the image input stream to set
     */
    public void setImageStream(InputStream inputStream) {
        // create refuses to run with a null stream. getImage writes whatever stream is held here,
        // and nothing in this setter copies or closes it.
        this.inputStream = inputStream;
    }

    /**
     * function description: get transaction object
     * 
     * @return transaction object
     */
    public Transaction getTransaction() {
        return transaction;
    }

    /**
     * function description: set transaction object
     * 
     * @param transaction 交易对象
     */
    public void setTransaction(Transaction transaction) {
        // Order matters here. The domain must be copied first because setOS4SpecialType fetches
        // the long term store from getDomain(). The transaction must be non-null, because
        // getTransaction() is dereferenced straight away.
        this.transaction = transaction;
        setDomain(getTransaction().getDomain());
        setObjectStore(getTransaction().getObjectStore());

        // reset object store if special voucher type specified
        if ((voucherType != null) && (voucherType.length() > 0)) {
            // setObjectStore just above replaced any store chosen earlier by setVoucherType, so
            // the special type rule is applied again. Null or empty types are skipped because
            // setOS4SpecialType dereferences the type.
            setOS4SpecialType(voucherType);
        }
    }

    /**
     * 保存更新到CE中对应的Documents中 不管该VoucherImage对象是否已经存在CE中，只能确保更新到CE中
     * 
     * @return 成功处理 return true 失败处理 return false
     */
    public boolean save() {
        // With a session, the work is only queued on the session's shared batch, and committing it
        // is left to that batch's owner. Without a session, save(null) builds, commits and
        // post-processes a batch of its own.
        long start = System.currentTimeMillis();
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_METHOD_BEGIN",
				new Object[] { "save()" }));

        boolean status = false;

        if (getSession() != null) {
            status = save(session.getUpdatingBatch());
        } else {
            status = save(null);
        }

        long end = System.currentTimeMillis();
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_EXIT_DURATION",
				new Object[] { "save()", (end - start) }));
        return status;
    }

    /**
     * 保存到CE中对应的Documents中; 前提是该VoucherImage对象不存在于CE中
     * 
     * @return 成功处理 return true 失败处理 return false
     */
    public boolean create() {
        // Same batch rule as save(): queued on the session batch when a session exists, otherwise
        // committed at once by create(null).
        long start = System.currentTimeMillis();
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_METHOD_BEGIN",
				new Object[] { "create()" }));

        boolean status = false;

        if (getSession() != null) {
            status = create(session.getUpdatingBatch());
        } else {
            status = create(null);
        }

        long end = System.currentTimeMillis();
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_EXIT_DURATION",
				new Object[] { "create()", (end - start) }));
        return status;
    }

    /**
     * 更新CE中对应的Documents, 前提是CE中已经含有该VoucherImage对象
     * 
     * @return 成功处理 return true 失败处理 return false
     */
    public boolean update() {
        // Same batch rule as save(). update(UpdatingBatch) receives either the session batch or
        // null.
        long start = System.currentTimeMillis();
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_METHOD_BEGIN",
				new Object[] { "update()" }));

        boolean status = false;

        if (getSession() != null) {
            status = update(session.getUpdatingBatch());
        } else {
            status = update(null);
        }

        long end = System.currentTimeMillis();
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_EXIT_DURATION",
				new Object[] { "update()", (end - start) }));
        return status;
    }

    /**
     * 保存更新到CE中对应的Documents中 不管该VoucherImage对象是否已经存在CE中，只能确保更新到CE中
     * 
     * @param updatingBatch
     *            一个updatingBatch对象
     * @return 成功处理 return true 失败处理 return false
     */
    boolean save(UpdatingBatch updatingBatch) {
		// A null CEID means the image has never been stored, or has been cleared by postDelete, so
		// it is created; otherwise the existing document is updated. When a batch is supplied,
		// create does not set the CEID. A second save before postSave runs would therefore take
		// the create path again.
		long start = System.currentTimeMillis();
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_METHOD_BEGIN",
				new Object[] { "save(UpdatingBatch)" }));

		boolean status = false;

		if (getCEID() == null) {
			status = create(updatingBatch);
		} else {
			status = update(updatingBatch);
		}

		long end = System.currentTimeMillis();
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_EXIT_DURATION",
				new Object[] { "save(UpdatingBatch)", (end - start) }));
		return status;
    }

    /**
     * private function to create the VoucherImage in CE
     * 
     * @param updatingBatch
     * 
     * @return either sucessful or failed
     */
    private boolean create(UpdatingBatch updatingBatch) {
		// Validation failures (voucher type, teller ID, null stream) throw
		// IllegalArgumentException before any engine call. Engine failures during setup return
		// false. On success, the document and its relationship to the transaction are queued on
		// one batch, and the batch is committed here only when the caller supplied none.
		long start = System.currentTimeMillis();
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_METHOD_BEGIN",
				new Object[] { "create(UpdatingBatch)" }));

		// 参数检验
		// 检验单据种类
        if (!CEParaVerify.isValidCommonNO(voucherType, 4)) {
            String errorMessage = "VoucherImage.create() failed - invalid voucherType.";

            IllegalArgumentException iae = new IllegalArgumentException(
                    errorMessage);
            logger.fatal(errorMessage, iae);
            throw iae;
        }

		// 检验柜员号
		if (!CEParaVerify.isValidCommonNO(tellerID)) {
			String errorMessage = "VoucherImage.create() failed - invalid tellerID.";
			IllegalArgumentException iae = new IllegalArgumentException(
					errorMessage);
			logger.fatal(errorMessage, iae);
			throw iae;
		}
		
		// check whether the input stream is null
		if (inputStream == null) {
			String errorMessage = "VoucherImage.create() failed - content input stream is null.";
			IllegalArgumentException iae = new IllegalArgumentException(
					errorMessage);
			logger.fatal(errorMessage, iae);
			throw iae;
		}

		// generate property list based on the attributes
		HashMap<String, Object> properties = generateProperties();

		// folder
		String folderName = getFolderName(getCreateDateTime());
		// The folder comes from createDateTime formatted as yyyyMMdd, so every image with the same
		// calendar day of createDateTime is filed under one folder named by those eight digits.
		String folderPath = "/" + folderName;
		if (logger.isDebugEnabled()) {
			logger.debug("create(), folder path is " + folderPath + ".");
		}

		// document class name
		String docClass = "VOUCHERIMAGE";

		// updating batch
		boolean batching = true;
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("create(), create updating batch.");
			}
			// A null batch means this method owns the commit: batching becomes false, and the
			// steps at the end call updateBatch and postSave. RefreshMode.REFRESH makes the
			// committed objects refresh from the server, which lets postSave read the new
			// document's Id.
			if (updatingBatch == null) {
				batching = false;
				updatingBatch = UpdatingBatch.createUpdatingBatchInstance(
						getDomain(), RefreshMode.REFRESH);
			}
		} catch (com.filenet.api.exception.EngineRuntimeException ere) {
			logger.error("create() - Failed to setup updatingbatch.", ere);
			return false;
		}

		// document
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("create(), set CE document.");
			}
			// The document name is the current clock to the millisecond (17 digits) followed by
			// fileName, so it can differ from the createDateTime used for the folder. With a null
			// fileName, Java string concatenation appends the text "null".
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
			Date curDate = Calendar.getInstance().getTime();
			String docName = sdf.format(curDate) + getFileName();
			
			// The MIME type is looked up from fileExt only when fileExt is non-null; otherwise
			// null is passed. The created document is kept as this object's ceDocument so that
			// postSave can read its Id.
			setCeDocument(CEHelper.createAndFileDocument(getDomain(),
					getObjectStore(), getImageStream(),
					getFileExt() == null ? null : CEHelper.getMimeTypeFromExtName(getFileExt()), properties,
					docClass, false, docName, folderPath, updatingBatch));
		} catch (com.filenet.api.exception.EngineRuntimeException ere) {
			logger.error(
					"create() - Failed to setup a document for voucher image.",
					ere);
			return false;
		}

		// compound relationship
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("create(), create conpound relationship.");
			}
			// The transaction's relationship to this image is queued on the same batch as the
			// document, so one updateBatch call commits both. transaction must have been set
			// beforehand, because it is dereferenced here.
			transaction.createRelationship(this, updatingBatch);
		} catch (com.filenet.api.exception.EngineRuntimeException ere) {
			logger
					.error(
							"create() - Failed to setup a conpound relationship for voucher image.",
							ere);
			return false;
		}

		// finally, execute updating
		if (!batching) {
            if (logger.isDebugEnabled()) {
                logger.debug("create(), execute updateBatch().");
            }
			// updateBatch is not inside a try block, so an engine error here propagates to the
			// caller instead of turning into false. postSave runs only after a successful commit.
			updatingBatch.updateBatch();
			postSave();
		}

		 // When a caller's batch is in use, postSave has not run yet, so the CEID logged here is
		 // still null.
		 logger.info(LogUtil.buildLogMessage("FN_IMAGE_INFO_CREATE_SUCC",
		 new Object[] { "VoucherImage", getCEID() }));
		if (logger.isDebugEnabled()) {
			logger.debug("create(), returns true");
		}

		long end = System.currentTimeMillis();
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_EXIT_DURATION",
				new Object[] { "create(UpdatingBatch)", (end - start) }));
		return true;
	}

    /**
     * Called after the VoucherImage is saved. The method will store 
     * the ID of the object.
     */
    void postSave() {
        // Call this only after the batch holding the new document has been committed. It copies
        // the document's Id, as a string, into the CEID, which makes later save calls take the
        // update path. ceDocument must be non-null.
        long start = System.currentTimeMillis();
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_METHOD_BEGIN",
				new Object[] { "postSave()" }));

        if (logger.isDebugEnabled()) {
            logger.debug("postSave() is called");
        }

        // get the CEDocument
        Document ceDoc = getCeDocument();

        // set ceid
        Id id = ceDoc.get_Id();
        setCEID(id.toString());

        if (logger.isDebugEnabled()) {
            logger.debug("postSave() is finished");
        }

		long end = System.currentTimeMillis();
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_EXIT_DURATION",
				new Object[] { "postSave()", (end - start) }));
	}

    /**
     * 更新CE中对应的Documents, 前提是CE中已经含有该VoucherImage对象
     * 
     * @param batch
     *            一个updatingBatch对象
     * @return 成功处理 return true 失败处理 return false
     */
    private boolean update(UpdatingBatch batch) {
        // The checks run in this order: CEID non-null (NullPointerException), CEID valid, voucher
        // type, teller ID, object store set. All but the first throw IllegalArgumentException. The
        // object store comes from setTransaction, setVoucherType or a prior retrieve.
        long start = System.currentTimeMillis();
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_METHOD_BEGIN",
				new Object[] { "update(UpdatingBatch)" }));

		// 参数检验
		// 检查CEID的有效性
		if (getCEID() == null) {
			NullPointerException npe = new NullPointerException(
					"Cannot update document(VoucherImage) with null CEID.");
			logger.fatal("CEID is null", npe);
			throw npe;
		}

        if (!CEParaVerify.isValidCEID(getCEID())) {
            String errorMessage = "VoucherImage.create() failed - invalid CEID.";
            IllegalArgumentException iae = new IllegalArgumentException(
                    errorMessage);
            logger.fatal(errorMessage, iae);
            throw iae;
        }

        // check voucherType
        if (!CEParaVerify.isValidCommonNO(voucherType, 4)) {
            String errorMessage = "VoucherImage.create() failed - invalid voucherType.";
            IllegalArgumentException iae = new IllegalArgumentException(
                    errorMessage);
            logger.fatal(errorMessage, iae);
            throw iae;
        }

        // check tellerID
        if (!CEParaVerify.isValidCommonNO(tellerID)) {
            String errorMessage = "VoucherImage.create() failed - invalid tellerID.";
            IllegalArgumentException iae = new IllegalArgumentException(
                    errorMessage);
            logger.fatal(errorMessage, iae);
            throw iae;
        }

        // check object store - in case of special voucher type (long term os)
        if (getObjectStore() == null) {
            String errorMessage = "VoucherImage.update() failed - voucher image has no Object Store info.";

            IllegalArgumentException iae = new IllegalArgumentException(
                    errorMessage);
            logger.fatal(errorMessage, iae);
            throw iae;
        }

		// generate the "fixed" properties based on the attributes
		HashMap<String, Object> properties = generateProperties();

		// updating document
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("update(), set CE document.");
			}
			// The batch, null included, is passed through as is. Nothing here commits it or runs a
			// post step, and the CEID does not change.
			setCeDocument(CEHelper.updateDocument(getObjectStore(), getCEID(),
					properties, getImageStream(), batch));
		} catch (com.filenet.api.exception.EngineRuntimeException ere) {
			// Both branches return false. A missing document is logged at info level as an
			// expected outcome, and any other engine error is logged at error level.
			if (ere.getExceptionCode().equals(ExceptionCode.E_OBJECT_NOT_FOUND)) {
				logger
						.info("update() - There is no this transaction stored in CE.");
			} else {
				logger
						.error("update() - Meet exception when set Document in CE.",
								ere);
			}

			return false;
		}

		logger.info(LogUtil.buildLogMessage("FN_IMAGE_INFO_UPDATE_SUCC",
				new Object[] { "VoucherImage", getCEID() }));
		if (logger.isDebugEnabled()) {
			logger.debug("update(), returns true");
		}

		long end = System.currentTimeMillis();
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_EXIT_DURATION",
				new Object[] { "update(UpdatingBatch)", (end - start) }));
		return true;
	}

	/**
	 * function description: generate properties with all the "fixed" fields to
	 * be used in CE interactions.
	 * 
	 * @return all the "fixed" fields in hashmap
	 */
	private HashMap<String, Object> generateProperties() {
		// Builds the property map that create and update both send. When fileName is null, the
		// FileName property becomes "VI" plus createDateTime formatted as yyMMdd, eight characters
		// in all. The fileName field is not changed.
		long start = System.currentTimeMillis();
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_METHOD_BEGIN",
				new Object[] { "generateProperties()" }));
		
		String filename = getFileName();
		
		if (filename == null) {
			// This formatting needs createDateTime to be non-null. The constructor sets it, so it
			// can only be null after setCreateDateTime(null).
			SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
			filename = "VI" + sdf.format(getCreateDateTime());
		}
		
        // fixed_properties: voucherType, voucherSubType, voucherNO, fileName, fileExt, tellerID, positiveFlag, verifyStampFlag, createDateTime
        HashMap<String, Object> properties = new HashMap<String, Object>();

        // get attributes
        String propVoucherType = getVoucherType();
        String propVoucherSubType = getVoucherSubType();
        String propVoucherNO = getVoucherNO();
        String propFileName = filename;
        String propFileExt = getFileExt();
        String propTellerID = getTellerID();
        boolean propIsPositiveFlag = isPositiveFlag();
        int propVerifyStampFlag = getVerifyStampFlag();
        Date propCreateDateTime = getCreateDateTime();

        if (logger.isDebugEnabled()) {
            if (propVoucherType != null) {
                logger.debug("generateProperties(), VoucherType is "
                             + propVoucherType + ".");
            }
            if (propVoucherSubType != null) {
                logger.debug("generateProperties(), VoucherSubType is "
                             + propVoucherSubType + ".");
            }
            if (propVoucherNO != null) {
                logger.debug("generateProperties(), VoucherNO is "
                             + propVoucherNO + ".");
            }
            if (propFileName != null) {
                logger.debug("generateProperties(), FileName is "
                             + propFileName + ".");
            }
            if (propFileExt != null) {
                logger.debug("generateProperties(), FileExt is "
                             + propFileExt + ".");
            }
            if (propTellerID != null) {
                logger.debug("generateProperties(), TellerID is "
                             + propTellerID + ".");
            }
            logger.debug("generateProperties(), PositiveFlag is "
                         + propIsPositiveFlag + ".");
            logger.debug("generateProperties(), VerifyStamp is "
                         + propVerifyStampFlag + ".");
            if (propCreateDateTime != null) {
                logger.debug("generateProperties(), CreateDateTime is "
                             + propCreateDateTime + ".");
            }
        }
        
        // String fields that are null are left out of the map rather than stored as null values.
        if (propVoucherType != null) {
            properties.put("VoucherType", propVoucherType);
        }
        if (propVoucherSubType != null) {
            properties.put("VoucherSubType", propVoucherSubType);
        }
        if (propVoucherNO != null) {
			properties.put("VoucherNO", propVoucherNO);
        }
        if (propFileName != null) {
			properties.put("FileName", propFileName);
		}
		if (propFileExt != null) {
			properties.put("FileExt", propFileExt);
		}
        if (propTellerID != null) {
            properties.put("TellerID", propTellerID);
        }
		// PositiveFlag and VerifyStamp are primitives, so they are always put, boxed as Boolean
		// and Integer. For example, a never-set image sends false and 0.
		properties.put("PositiveFlag", isPositiveFlag());
        properties.put("VerifyStamp", propVerifyStampFlag);
        if (propCreateDateTime != null) {
            properties.put("CreateDateTime", propCreateDateTime);
        }

		long end = System.currentTimeMillis();
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_EXIT_DURATION",
				new Object[] { "generateProperties()", (end - start) }));
		return properties;
	}

	/**
	 * private utility function to fill the VoucherImage instance properties
	 * with CE Document
	 * 
	 * @param doc
	 *            a CE Document
	 */
	private void fillProperties(Document doc) {
		// Copies the nine voucher properties from a fetched document into this object. The
		// document must have been fetched with these names in its property list, which retrieve
		// ensures by passing getPropertyNames().
		long start = System.currentTimeMillis();
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_METHOD_BEGIN",
				new Object[] { "fillProperties(Document)" }));

		// VoucherImage document's properties
		Properties p = doc.getProperties();

		// get properties
		String propVoucherType = p.get("VoucherType").getStringValue();
		String propVoucherSubType = p.get("VoucherSubType").getStringValue();
		String propVoucherNO = p.get("VoucherNO").getStringValue();
		String propFileName = p.get("FileName").getStringValue();
		String propFileExt = p.get("FileExt").getStringValue();
		String propTellerID = p.get("TellerID").getStringValue();
		boolean propIsPositiveFlag = p.get("PositiveFlag").getBooleanValue();
		int propVerifyStampFlag = p.get("VerifyStamp").getInteger32Value();
		Date propCreateDateTime = p.get("CreateDateTime").getDateTimeValue();

		if (logger.isDebugEnabled()) {
			logger.debug("fillProperties(), VoucherType is " + propVoucherType
					+ ".");
			logger.debug("fillProperties(), VoucherSubType is "
					+ propVoucherSubType + ".");
			logger.debug("fillProperties(), VoucherNO is " + propVoucherNO
					+ ".");
			logger.debug("fillProperties(), FileName is " + propFileName + ".");
			logger.debug("fillProperties(), FileExt is " + propFileExt + ".");
			logger.debug("fillProperties(), TellerID is " + propTellerID + ".");
			logger.debug("fillProperties(), PositiveFlag is "
					+ propIsPositiveFlag + ".");
			logger.debug("fillProperties(), VerifyStamp is "
					+ propVerifyStampFlag + ".");
			logger.debug("fillProperties(), CreateDateTime is "
					+ propCreateDateTime + ".");
		}

		// fill this VoucherImage instance
		setVoucherType(propVoucherType);
		setVoucherSubType(propVoucherSubType);
		setVoucherNO(propVoucherNO);
		setFileName(propFileName);
		setFileExt(propFileExt);
		setTellerID(propTellerID);
		setPositiveFlag(propIsPositiveFlag);
		setVerifyStampFlag(propVerifyStampFlag);
		setCreateDateTime(propCreateDateTime);

		long end = System.currentTimeMillis();
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_EXIT_DURATION",
				new Object[] { "fillProperties(Document)", (end - start) }));
	}

	/**
	 * Gets a list of the properties for a content engine fetch.
	 * 
	 * @return A list of the property names.
	 */
	ArrayList<String> getPropertyNames() {
		// A new list is built on each call and passed to every fetch in retrieve. Id,
		// ContentElements and ParentRelationships are included so that postSave, the content
		// branch of retrieve and delete can read them from the fetched document.
		long start = System.currentTimeMillis();
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_METHOD_BEGIN",
				new Object[] { "getPropertyNames()" }));

		ArrayList<String> properties = new ArrayList<String>();
        properties.add("Id");
        properties.add("TellerID");
        properties.add("CreateDateTime");
        properties.add("FileExt");
        properties.add("FileName");
        properties.add("PositiveFlag");
        properties.add("VERIFYSEAL");
        properties.add("VerifyStamp");
        properties.add("VoucherNO");
        properties.add("VoucherType");
        properties.add("VoucherSubType");
		properties.add("ContentElements");
		properties.add("ParentRelationships");
		

		long end = System.currentTimeMillis();
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_EXIT_DURATION",
				new Object[] { "getPropertyNames()", (end - start) }));

		return properties;
	}

	/**
	 * @param totaldate
	 *            日期类型
	 * 
	 *            函数说明：生成YYYYMMDD格式的路径名称
	 * 
	 * @return YYYYMMDD格式的文件夹名称
	 */
	private String getFolderName(Date totaldate) {
		// A new SimpleDateFormat is created per call, because that class is not thread-safe and
		// sharing one instance would need locking. A null date makes format throw.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		return sdf.format(totaldate);
	}

	/**
	 * 从CE中删除当前对应的VoucherImage对象
	 * 
	 * @return boolean
	 */
	public boolean delete() {
		// Same batch rule as save(): queued on the session batch when a session exists, otherwise
		// committed and post-processed at once by delete(null).
		long start = System.currentTimeMillis();
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_METHOD_BEGIN",
				new Object[] { "delete()" }));

		boolean status = false;

		if (getSession() != null) {
			status = delete(session.getUpdatingBatch());
		} else {
			status = delete(null);
		}

		long end = System.currentTimeMillis();
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_EXIT_DURATION",
				new Object[] { "delete()", (end - start) }));
		return status;
	}

	/**
	 * 从CE中删除当前对应的VoucherImage对象
	 * 
	 * @param updatingBatch
	 * 
	 * @return boolean
	 */
	boolean delete(UpdatingBatch updatingBatch) {
		// Validates the CEID, then runs retrieve at the info level, which also sets the object
		// store to the one that holds the document. It then queues removal of every parent
		// relationship and of the document itself. Missing CEID throws NullPointerException, an
		// invalid one throws IllegalArgumentException, and engine failures return false.
		long start = System.currentTimeMillis();
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_METHOD_BEGIN",
				new Object[] { "delete(UpdatingBatch)" }));

		if (getCEID() == null) {
			NullPointerException npe = new NullPointerException(
					"Cannot update document(VoucherImage) with null CEID.");
			logger.fatal("CEID is null", npe);
			throw npe;
		}
		if (!CEParaVerify.isValidCEID(getCEID())) {
			String errorMessage = "VoucherImage.delete() failed, due to CEID is not valid.";

			IllegalArgumentException iae = new IllegalArgumentException(
					errorMessage);
			logger.fatal(errorMessage, iae);
			throw iae;
		}

		// 通过该CEID,去CE中检查该VoucherImage是否存在 (1301: 只召回属性信息)
		retrieve(CEConstants.RETRIEVE_IMAGE_INFO);

		// get the CEDocument object
        Document doc = getCeDocument();
        // The document comes from the retrieve call above. Null means no document is attached to
        // this object, and the method returns false before creating or touching any batch.
        if (doc == null) {
            logger.info("delete() - Cannot find the VoucherImage in CE server.");

			long end = System.currentTimeMillis();
			logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_EXIT_DURATION",
					new Object[] { "delete(UpdatingBatch)", (end - start) }));
            return false;
		}

		// updating batch
		boolean batching = true;
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("delete(), create updating batch.");
			}
			// As in create, a null batch makes this method the owner of its own batch and of the
			// final commit.
			if (updatingBatch == null) {
				batching = false;
				updatingBatch = UpdatingBatch.createUpdatingBatchInstance(
						getDomain(), RefreshMode.REFRESH);
			}
		} catch (com.filenet.api.exception.EngineRuntimeException ere) {
			logger.error("delete() - Meet exception when try to setup compound relationship.", ere);
			return false;
		}

        try {
            if (logger.isDebugEnabled()) {
                logger.debug("delete(), deleting conpound relationship.");
			}
			// Each parent relationship is marked deleted and added to the batch ahead of the
			// document deletion, so the links and the document go out in the same commit. The
			// relationships were loaded because ParentRelationships is in getPropertyNames().
			ComponentRelationshipSet crs = doc.get_ParentRelationships();
			Iterator<ComponentRelationship> iterator = crs.iterator();
			while (iterator.hasNext()) {
				ComponentRelationship cr = iterator.next();
				cr.delete();
				updatingBatch.add(cr, null);
			}
		} catch (com.filenet.api.exception.EngineRuntimeException ere) {
			logger.error("delete() - Meet exception when try to delete compound relationship.", ere);
            return false;
		}

		// 删除VoucherImage在CE中对应的Document
		try {
            if (logger.isDebugEnabled()) {
                logger.debug("delete(), deleting voucher image CE document.");
            }
			// Uses the object store that retrieve just set, so the deletion targets whichever of
			// the three stores actually holds the document.
			CEHelper.deleteDocument(getObjectStore(), getCEID(), updatingBatch);
		} catch (com.filenet.api.exception.EngineRuntimeException ere) {
			logger.error("delete() - Meet exception when try to delete document of VoucherImage.", ere);
			return false;
		}
		
        // finally, process updating
        if (!batching) {
            if (logger.isDebugEnabled()) {
                logger.debug("delete(), execute updateBatch().");
            }
			// An engine error from updateBatch is not caught and propagates. After a successful
			// commit, postDelete clears the CEID.
			updatingBatch.updateBatch();
			postDelete();
		}

		logger.info(LogUtil.buildLogMessage("FN_IMAGE_INFO_DELETE_SUCC",
				new Object[] { "VoucherImage", getCEID() }));
		if (logger.isDebugEnabled()) {
		}

		long end = System.currentTimeMillis();
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_EXIT_DURATION",
				new Object[] { "delete(UpdatingBatch)", (end - start) }));
		return true;
	}

	/**
	 * Called after the VoucherImage is deleted. The method will reset 
	 * the ID of the object.
	 */
    void postDelete() {
        // Clearing the CEID makes a later save take the create path. retrieve, update and delete
        // throw NullPointerException until a new CEID is set.
        long start = System.currentTimeMillis();
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_METHOD_BEGIN",
				new Object[] { "postDelete()" }));
		
		if (logger.isDebugEnabled()) {
            logger
                    .debug("postDelete() is called to set CEID as NULL.");
        }

        setCEID(null);

        if (logger.isDebugEnabled()) {
            logger.debug("postDelete() is finished.");
        }
		
		long end = System.currentTimeMillis();
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_EXIT_DURATION",
				new Object[] { "postDelete()", (end - start) }));

    }

    /**
     * 根据CE中对应的VoucherImage对象的ID,恢复出内存或设置回对应的VoucherImage对象
     * 
     * @param retrieveLevel
     *            二个级别的值： 1301 只召回属性信息; 1302 召回属性信息及图像内容
     * 
     * @return boolean 若在CE中能找到返回true 若不能找到返回false
     */
    public boolean retrieve(int retrieveLevel) {
        // Returns true when the document is found. Returns false when it is missing from all three
        // stores, when a store cannot be obtained, or when a fetch fails with a code other than
        // not-found. Throws when the CEID is null or invalid, or when retrieveLevel is neither of
        // the two constants. The store names are read from configuration on every call.
        long start = System.currentTimeMillis();
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_METHOD_BEGIN",
				new Object[] { "retrieve(int)" }));

        if (getCEID() == null) {
			NullPointerException npe = new NullPointerException(
					"Cannot retrieve document(VoucherImage) with null CEID.");
			logger.fatal("CEID is null", npe);
			throw npe;
		}

        if (!CEParaVerify.isValidCEID(getCEID())) {
            String errorMessage = "VoucherImage.retrieve() failed, due to CEID is not valid.";

			IllegalArgumentException iae = new IllegalArgumentException(
					errorMessage);
			logger.fatal(errorMessage, iae);
			throw iae;
		}

        // CE Document
        Document doc = null;

        // get long term object store, middle term object store and short term
		// object store
		String strLOS = ConfigurationManager.getInstance().getConfigValue(
				"LONGTERMOS");
		String strMOS = ConfigurationManager.getInstance().getConfigValue(
				"MIDTERMOS");
		String strSOS = ConfigurationManager.getInstance().getConfigValue(
				"SHORTTERMOS");
		ObjectStore los = null;
		ObjectStore mos = null;
		ObjectStore sos = null;
		// All three stores are fetched before any lookup. If any one of them fails, the method
		// returns false even if the document sits in a store that was obtained.
		try {
			los = CEHelper.getObjectStore(getDomain(), strLOS);
			mos = CEHelper.getObjectStore(getDomain(), strMOS);
			sos = CEHelper.getObjectStore(getDomain(), strSOS);
		} catch (com.filenet.api.exception.EngineRuntimeException ere) {
			logger.fatal("retrieve() - Failed when get Object Stores from CE",
					ere);
			return false;
		}
		
		if (logger.isDebugEnabled()) {
            logger.debug("retrieve(), long term OS is " + strLOS + ".");
            logger.debug("retrieve(), middle term OS is " + strMOS + ".");
            logger.debug("retrieve(), short term OS is " + strSOS + ".");
            logger.debug("retrieve(), retrieve level is " + retrieveLevel + ".");
        }

        switch (retrieveLevel) {
        // Stores are searched short-term, then middle-term, then long-term, and the first hit
        // wins. Only E_OBJECT_NOT_FOUND moves on to the next store; any other engine error returns
        // false.
        case CEConstants.RETRIEVE_IMAGE_INFO:
            try {
                doc = CEHelper.fetchDocumentById(sos, getCEID(),
                        getPropertyNames());
                fillProperties(doc);
                // setObjectStore runs after fillProperties, so the store that held the document
                // replaces any long term store that setVoucherType chose for a special type.
                setObjectStore(sos);
            } catch (com.filenet.api.exception.EngineRuntimeException ere) {
                if (ere.getExceptionCode().equals(
                        ExceptionCode.E_OBJECT_NOT_FOUND)) {
                    logger.debug("retrieve() - There is no this voucher image stored in short term os.");

                    try {
                        doc = CEHelper.fetchDocumentById(mos, getCEID(),
                                getPropertyNames());
                        fillProperties(doc);
                        setObjectStore(mos);
                    } catch (com.filenet.api.exception.EngineRuntimeException ere2) {
                        if (ere2.getExceptionCode().equals(
                                ExceptionCode.E_OBJECT_NOT_FOUND)) {
                            logger.debug("retrieve() - There is no this voucher image stored in middle term os.");
							
							try {
								doc = CEHelper.fetchDocumentById(los, getCEID(),
										getPropertyNames());
								fillProperties(doc);
								setObjectStore(los);
							} catch (com.filenet.api.exception.EngineRuntimeException ere3) {
								// In the last store, every engine error, whatever its code, ends
								// in the not-found messages and a false result.
								logger.debug("retrieve() - There is no this voucher image stored in long term os.");
								logger.info("retrieve() - There is no this voucher image stored in all os in CE.");
								return false;
							}
						} else {
							logger.error(
									"retrieve() - Meet exception when Fetch Document from CE.",
									ere2);
							return false;
						}
					}

				} else {
					logger
							.error(
									"retrieve() - Meet exception when Fetch Document from CE.",
									ere);
					return false;
				}
			}

			// ceDocument is replaced only when a store returned the document. On every false path,
			// fillProperties has not run on a new document either.
			setCeDocument(doc);

			break;
		// Performs the same three-store search as the info level, then also opens the document's
		// image content.
		case CEConstants.RETRIEVE_IMAGE_INFO_CONTENT:
			try {
				doc = CEHelper.fetchDocumentById(sos, getCEID(),
						getPropertyNames());
				fillProperties(doc);
				setObjectStore(sos);
			} catch (com.filenet.api.exception.EngineRuntimeException ere) {
				if (ere.getExceptionCode().equals(
						ExceptionCode.E_OBJECT_NOT_FOUND)) {
					logger.debug("retrieve() - There is no this voucher image stored in short term os.");

					try {
						doc = CEHelper.fetchDocumentById(mos, getCEID(),
								getPropertyNames());
						fillProperties(doc);
						setObjectStore(mos);
					} catch (com.filenet.api.exception.EngineRuntimeException ere2) {
						if (ere2.getExceptionCode().equals(
								ExceptionCode.E_OBJECT_NOT_FOUND)) {
							logger.debug("retrieve() - There is no this voucher image stored in middle term os.");
							
							try {
								doc = CEHelper.fetchDocumentById(los, getCEID(),
										getPropertyNames());
								fillProperties(doc);
								setObjectStore(los);
							} catch (com.filenet.api.exception.EngineRuntimeException ere3) {
								logger.debug("retrieve() - There is no this voucher image stored in long term os.");
								logger.info("retrieve() - There is no this voucher image stored in all os in CE.");
								return false;
							}
						} else {
							logger.error(
									"retrieve() - Meet exception when Fetch Document from CE.",
									ere2);
							return false;
						}
					}
				} else {
					logger
							.error(
									"retrieve() - Meet exception when Fetch Document from CE.",
									ere);
					return false;
				}
			}
			setCeDocument(doc);
			
			ContentElementList contentList = null;
			try {
				// ContentElements was fetched along with the other properties, so reading it here
				// uses the document already in memory.
				contentList = doc.get_ContentElements();
				if (logger.isDebugEnabled()) {
					logger
							.debug("retrieve(), get content elements as a ContentElementList.");
					if ((contentList != null) && (contentList.size() > 0)) {
						logger.debug("retrieve(), content list size is "
								+ contentList.size());
					} else {
						logger
								.debug("retrieve(), no content in this voucher image.");
					}
				}
			} catch (com.filenet.api.exception.EngineRuntimeException ere) {
				logger.error("retrieve() - Get content element failed in CE.",
						ere);
				return false;
			}

			// A document with no content element is treated as an internal error and throws
			// RuntimeException instead of returning false.
			if ((contentList == null) || (contentList.size() == 0)) {
				String errorMessage = "Internal error: no image found in VoucherImage instance.";
				RuntimeException rte = new RuntimeException(errorMessage);
				logger.fatal(errorMessage, rte);
				throw rte;
			}

			int size = contentList.size();
			// The outcome depends on the element count: 0 has already thrown above, 1 opens its
			// stream, and more than 1 throws in the branch below. The opened stream is stored as
			// this object's image stream, and getImage or getImageByVICEID reads it later.
			if (contentList.iterator().hasNext() && (size == 1)) {
				ContentTransfer ct = null;
				try {
					ct = (ContentTransfer) contentList.iterator().next();
					setImageStream(ct.accessContentStream());
				} catch (com.filenet.api.exception.EngineRuntimeException ere) {
					logger.error(
							"retrieve() - Get content stream failed in CE.",
							ere);
					return false;
				}
			} else if (size > 1) {
				String errorMessage = "Internal error: more than one image found in VoucherImage instance.";
				RuntimeException rte = new RuntimeException(errorMessage);
				logger.fatal(errorMessage, rte);
				throw rte;
			}

			break;
		// This check runs only after the three object stores have been fetched, so a bad level can
		// still first return false on a store failure.
		default:
			// incorrect value of retrieveLevel
			String errorMessage = "Bad argument (retrieveLevel must be CEConstants.RETRIEVE_IMAGE_INFO or CEConstants.RETRIEVE_IMAGE_INFO_CONTENT)";
			IllegalArgumentException iae = new IllegalArgumentException(
					errorMessage);
			logger.fatal(errorMessage, iae);
			throw iae;

		}

		 logger.info(LogUtil.buildLogMessage("FN_IMAGE_INFO_RETRIEVE_SUCC",
		 new Object[] { "VoucherImage", retrieveLevel }));
		if (logger.isDebugEnabled()) {
		}

		long end = System.currentTimeMillis();
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_EXIT_DURATION",
				new Object[] { "retrieve(int)", (end - start) }));
		return true;
	}

    /**
     * 请见getImageByVICEID(String fileName)函数说明
     * 
     * @param fileFullPathName
     * @return
     */
    public boolean getImage(String fileFullPathName) throws IOException {
        // Writes the stream already held by this object and does not call retrieve itself. It
        // returns false, without checking the path, when no stream is held, for example after an
        // info-level retrieve only. The stream is read to its end and is not closed or reset, so a
        // later call with the same stream reads nothing more.
        long start = System.currentTimeMillis();
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_METHOD_BEGIN",
				new Object[] { "getImage(String)" }));

        boolean isExist = false;

        // 若VoucherImage对象对应的ceDocument是召回的
        // 直接将该ceDocument对象中的ContentStream的部分写入文件，上传到指定的丛夹中
        InputStream is = this.getImageStream();
        if (is == null) {

            return isExist;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("getImage(), fileFullPathName is "
                         + fileFullPathName + ".");
        }

        // 若指定全路径文件的子目录不存在，则抛出异常"指定文收的母文件夹不存在"
        File downloadtarget = new File(fileFullPathName);
        // getAbsoluteFile comes first because a bare name such as "a.jpg" has a null parent.
        // Resolved against the working directory, it gets a real parent directory to check.
        File downloadtargetDir = downloadtarget.getAbsoluteFile().getParentFile();
        // Only an existing directory is rejected. A missing file is fine, and an existing file is
        // overwritten by writeToFile.
        if (downloadtarget.isDirectory()) {
            String errorMessage = "VoucherImage.getImage() failed - specified file full path name should be a filename, not be a dir name.";

            IllegalArgumentException iae = new IllegalArgumentException(
                    errorMessage);
            logger.fatal(errorMessage, iae);
            throw iae;
        }
        if (!downloadtargetDir.exists()) {
            String errorMessage = "VoucherImage.getImage() failed - specified file full path, its dir does not exist.";

            IllegalArgumentException iae = new IllegalArgumentException(
                    errorMessage);
            logger.fatal(errorMessage, iae);
            throw iae;
        }

        this.writeToFile(is, fileFullPathName);// 将ContentStream部分的内容上传到指定的全路径文件中

        is = null;
        isExist = true;
		
		logger.info(LogUtil.buildLogMessage("FN_IMAGE_INFO_DOWNLOAD_SUCC",
				new Object[] { getCEID() }));
		if (logger.isDebugEnabled()) {
		}

		long end = System.currentTimeMillis();
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_EXIT_DURATION",
				new Object[] { "getImage(String)", (end - start) }));
		return isExist;
	}

	/**
	 * 输入参数为不含扩展名的全路径文件名，根据当前CEID从CE召回凭证图像并写入该文件（扩展名为FileExt）<br>
	 * 若CE中对应的VoucherImage不存在，则抛出异常(IllegalArgumentException): 找不到召回的凭证 (说明这个CEID不存在);<br>
	 * 若本地指定目录下存在该文件，则覆盖该文件
	 * 
	 * @param pathFileNoExt
	 * @return
	 */
    public boolean getImageByVICEID(String pathFileNoExt) throws IOException {
        // Always runs a content-level retrieve first, so this object's fields, object store and
        // stream are replaced with what the engine holds. Exceptions from retrieve, such as null
        // CEID or a content count other than one, propagate unchanged. A not-found result becomes
        // an IllegalArgumentException.
        long start = System.currentTimeMillis();
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_METHOD_BEGIN",
				new Object[] { "getImageByVICEID(String)" }));

        boolean isExist = false;

        // 通过这个CEID，去CE中查找到这个ceDocument (1302: 召回属性信息及图像内容)
        isExist = this.retrieve(CEConstants.RETRIEVE_IMAGE_INFO_CONTENT);
		
		if (!isExist) {
			String errorMessage = "VoucherImage.getImageByVICEID() failed - Specified CEID cannot be found from CE.";
			IllegalArgumentException iae = new IllegalArgumentException(
					errorMessage);
			logger.fatal(errorMessage, iae);
			throw iae;
		}

		// 若VoucherImage对象对应的ceDocument是召回的
		// 直接将该ceDocument对象中的ContentStream的部分写入文件，（用序号+文件的后缀名FileExt）生成一个文件，上传到指定的丛夹中
		InputStream is = this.getImageStream();
		if (is == null) {

			return isExist;
		}

        // FileExt is trimmed before use. For example, "out/v1" with FileExt " jpg " gives
        // "out/v1.jpg", while a null or blank FileExt gives "out/v1" unchanged.
        String strExt = (this.getFileExt() == null) ? null : this.getFileExt().trim();
        String fullPathName = "";
        // 若FileExt为空，则不生成后缀名
        if ((strExt == null) || strExt.equals("")) {
            fullPathName = pathFileNoExt;
        } else {
            fullPathName = pathFileNoExt + "." + strExt;
        }

        // 若指定全路径文件的子目录不存在，则抛出异常"指定文收的母文件夹不存在"
        File downloadtarget = new File(fullPathName);

		// As in getImage, the absolute form gives a bare file name the working directory as its
		// parent.
		File downloadtargetDir = downloadtarget.getAbsoluteFile().getParentFile();
		if (downloadtarget.isDirectory()) {
			String errorMessage = "VoucherImage.getImageByVICEID() failed - specified file full path name should be a filename, not be a dir name.";
			IllegalArgumentException iae = new IllegalArgumentException(
					errorMessage);
			logger.fatal(errorMessage, iae);
			throw iae;
		}
		if (!downloadtargetDir.exists()) {
			String errorMessage = "VoucherImage.getImageByVICEID() failed - specified file full path, its dir does not exist.";
			IllegalArgumentException iae = new IllegalArgumentException(
					errorMessage);
			logger.fatal(errorMessage, iae);
			throw iae;
		}
		
		this.writeToFile(is, fullPathName);// 将ContentStream部分的内容上传到指定的全路径文件中
		// The stream is closed once its content is on disk. Clearing the local variable does not
		// clear the field, so getImageStream still returns this closed stream.
		is.close();

        is = null;
        isExist = true;
		
		long end = System.currentTimeMillis();
		logger
				.trace(LogUtil.buildLogMessage(
						"FN_IMAGE_TRACE_PERF_EXIT_DURATION",
						new Object[] { "getImageByVICEID(String)", (end - start) }));
		return isExist;
	}

    /**
     * 将ContentStream部分的内容上传到指定的全路径文件中
     * 
     * @param is
     * @param fileFullPathName
     */
    private void writeToFile(InputStream is, String fileFullPathName)
            throws IOException {
        // Copies the stream to the file in chunks of up to 1024 bytes; for example, 2500 bytes are
        // written as 1024, 1024 and 452. FileOutputStream truncates an existing file. The input
        // stream is left open for the caller to close.
        long start = System.currentTimeMillis();
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_METHOD_BEGIN",
				new Object[] { "writeToFile(InputStream, String)" }));
		
		BufferedOutputStream bos = null;
		try {
			bos = new BufferedOutputStream(new FileOutputStream(new File(
					fileFullPathName)));
			byte[] buffer = new byte[1024];
			int len = 0;
			// read returns -1 at end of stream. It cannot return 0 here because the buffer is
			// never empty, so the test ends the loop only at end of stream.
			while ((len = is.read(buffer)) > 0) {
				bos.write(buffer, 0, len);
			}
			bos.flush();
		} catch (IOException ioe) {
			ioe.printStackTrace();
			String errorMessage = "Internal error: cannot write disk.";
			RuntimeException rte = new RuntimeException(errorMessage, ioe);
			logger.fatal(errorMessage, rte);
			throw rte;
		} finally {
			// Closing in finally releases the file handle even when copying failed. A failure to
			// close is only printed.
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		long end = System.currentTimeMillis();
		logger
				.trace(LogUtil.buildLogMessage(
						"FN_IMAGE_TRACE_PERF_EXIT_DURATION",
						new Object[] { "writeToFile(InputStream, String)", (end - start) }));
	}

    /**
     * 直接设置本地的图像的文件路径名 对比设置contentStream
     * 
     * @param fileFullPathName
     * @return
     * @throws FileNotFoundException
     */
    public boolean setImage(String fileFullPathName) throws FileNotFoundException {
        // Opens the file by its absolute path and throws FileNotFoundException if it cannot be
        // opened. Otherwise it always returns true. The open stream becomes the content for the
        // next create or update, and this method does not close it.
        File internalFile = new File(fileFullPathName);
        FileInputStream fileIS = new FileInputStream(internalFile
                .getAbsolutePath());

        setImageStream(fileIS);

        return true;
    }


}
