/*
 * Holds shared int codes and string names as static final fields. These are selectors for
 * retrieving batch, transaction and image data, model and property names used in queries,
 * verification modes, configuration keys and batch-image update actions. Nothing here is computed.
 * QueryCondition reads the property names directly, so changing a value changes the text of the
 * conditions it generates.
 */
package com.talvivik.pb.i.imageplatform.util;

public class CEConstants{
	//获取 Batch的方式（按照 BatchNO查找）
	public static final int RETRIEVE_BATCH_INFO = 1101;
	//获取 Batch的方式（按照 TranCeID查找）
	public static final int RETRIEVE_BATCH_INFO_TRANCEID = 1102;
	//获取 Transaction信息
	public static final int RETRIEVE_TRAN_INFO = 1201;
	//获取 Transaction信息
	public static final int RETRIEVE_TRAN_INFO_IMAGECEID = 1202;
	//获取 Image信息
	public static final int RETRIEVE_IMAGE_INFO = 1301;
	//获取 Image Content信息
	public static final int RETRIEVE_IMAGE_INFO_CONTENT = 1302;
	
	//CE Model
	public static final String 	CEMODEL_BATCH = "BATCH";
	public static final String 	CEMODEL_TRANSACTION = "TRANSACTION";
	public static final String 	CEMODEL_IMAGE = "VOUCHERIMAGE";
	public static final String	CEMODEL_DOCUMENT = "Document Title";
	
	//CE Model Property
	public static final String 	CEMODEL_BATCH_BATCHNO  = "BatchNO";
	/**
	 * Property names repeat across models: TellerID, OrgUnit and CreateDateTime have the same
	 * values here as in the transaction and image groups, so a condition built with one constant
	 * matches the others' property name.
	 */
	public static final String 	CEMODEL_BATCH_TELLERID  = "TellerID";
	public static final String 	CEMODEL_BATCH_ORGUNIT  = "OrgUnit";
	public static final String 	CEMODEL_BATCH_CREATEDATETIME  = "CreateDateTime";
	public static final String 	CEMODEL_BATCH_TRANCOUNT  = "TranCount";
	
	/**
	 * QueryCondition writes Transq as a literal rather than through this constant, so both
	 * spellings must stay the same.
	 */
	public static final String 	CEMODEL_TRANSACTION_TRANSQ = "Transq";
	public static final String 	CEMODEL_TRANSACTION_TRANCODE  = "TranCode";
	public static final String 	CEMODEL_TRANSACTION_TELLERID  = "TellerID";
	public static final String 	CEMODEL_TRANSACTION_ORGUNIT  = "OrgUnit";
	public static final String 	CEMODEL_TRANSACTION_CREATEDATETIME  = "CreateDateTime";
	public static final String 	CEMODEL_TRANSACTION_UPDATEDATETIME  = "UpdateDateTime";
	public static final String 	CEMODEL_TRANSACTION_IMAGECOUNT  = "ImageCount";

	public static final String 	CEMODEL_IMAGE_VOUCHERTYPE  = "VoucherType";
	public static final String 	CEMODEL_IMAGE_VOUCHERSUBTYPE  = "VoucherSubType";
	public static final String 	CEMODEL_IMAGE_VOUCHERNO  = "VoucherNO";
	public static final String 	CEMODEL_IMAGE_TELLERID = "TellerID";
	public static final String 	CEMODEL_IMAGE_FILENAME  = "FileName";
	public static final String 	CEMODEL_IMAGE_FILEEXT = "FileExt";
	public static final String 	CEMODEL_IMAGE_CREATEDATETIME  = "CreateDateTime";
	public static final String 	CEMODEL_IMAGE_POSITIVEFLAG = "PositiveFlag";
	public static final String 	CEMODEL_IMAGE_VERIFYSTAMP  = "VerifyStamp";
	public static final String 	CEMODEL_IMAGE_VERIFYSEAL  = "VERIFYSEAL";
	
	//校验图像的方式
	public static final int VERIFY_STAMP = 2101;
	public static final int VERIFY_SEAL = 2102;
	public static final int VERIFY_SIGN = 2103;
	
	//配置文件参数
	public static final String CONFFILE_PARA_CEURI = "CEURI";
	public static final String CONFFILE_PARA_CEJAASCONFFILE = "CEJAASCONFFILE";
	public static final String CONFFILE_PARA_CEDOMAIN = "CEDOMAIN";
	
	public static final String CONFFILE_PARA_LONGTERMOS = "LONGTERMOS";
	public static final String CONFFILE_PARA_MIDTERMOS = "MIDTERMOS";
	public static final String CONFFILE_PARA_SHORTTERMOS = "SHORTTERMOS";
	
	public static final String CONFFILE_PARA_LCODE = "LCODE";
	public static final String CONFFILE_PARA_MCODE = "MCODE";
	
	//查询记录最大条数
	public static final String CONFFILE_PARA_QUERYMAXRESULT = "QUERYMAXRESULT";
	
	public static final String CONFFILE_PARA_SPECIAL_VOUCHER_TYPES = "SPECIAL_VOUCHER_TYPES";
	public static final String CONFFILE_PARA_DAILY_STORAGE_AREA = "DAILY_STORAGE_AREA";
	
	/**
	 * Update actions for batch images, including an explicit code for doing nothing.
	 */
	public static final int UPDATE_BATCHIMAGE_DELETE = 2201;
	public static final int UPDATE_BATCHIMAGE_UPDATE = 2202;
	public static final int UPDATE_BATCHIMAGE_INSERT = 2203;
	public static final int UPDATE_BATCHIMAGE_DONOTHING = 2204;
	
}
