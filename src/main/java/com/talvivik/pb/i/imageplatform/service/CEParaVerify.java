/*
 * Static checks on Content Engine connection parameters, identifiers, transaction query
 * conditions, local files, integers and transaction lists. Each check returns a boolean instead of
 * throwing, and logs an error that names the rule that failed. The credential, JAAS, URI, CEID and
 * common-number checks also log debug entry, return and exit messages built by LogUtil from
 * message keys. The query-condition check applies the common-number and date checks to each field,
 * and the one-argument common-number check calls the two-argument one with a limit of 32.
 */
package com.talvivik.pb.i.imageplatform.service;

import com.talvivik.pb.i.imageplatform.util.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

class CEParaVerify {
	private static Logger logger = Logger.getLogger(CEParaVerify.class);
	
	/**
	 * Accepts 1 to 255 characters drawn from ASCII letters, digits, underscore, dot and hyphen. A
	 * null username is logged and rejected before any pattern is built.
	 */
	static boolean isValidUserName(String username){
		if(logger.isDebugEnabled()){
			logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_BEGIN", new Object[] {"isValidUsername(String)"}));
		}
		
		
		if(username == null){
			logger.error(LogUtil.buildLogMessage("FN_IMAGE_ERROR_CEPARAVERIFY_NULL",new Object[] {"username", "username"}));
			if(logger.isDebugEnabled()){
				logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_RETURN", new Object[] {"isValidUsername(String)", "false"}));
				logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_END", new Object[] {"isValidUsername(String)"}));
			}
			
			return false;
		}
		
		
		// matches() must cover the whole string, so "john.doe-1" passes while "john doe" fails on
		// the space and "" fails the minimum of one.
		Pattern p = Pattern.compile("[\\w\\.-]{1,255}+"); 
		Matcher m = p.matcher(username); 		
		boolean isValid = m.matches();
		
		if(isValid){
			if(logger.isDebugEnabled()){
				logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_CEPARAVERIFY_SUCCESS", new Object[] {"username"}));
			}
		}else{
			logger.error(LogUtil.buildLogMessage("FN_IMAGE_ERROR_CEPARAVERIFY_VIOLATE",new Object[] {"username", "username", "username charactors rule"}));
		}
		
		if(logger.isDebugEnabled()){
			logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_RETURN", new Object[] {"isValidUsername(String)", String.valueOf(isValid)}));
			logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_END", new Object[] {"isValidUsername(String)"}));
		}
		
		return isValid;
	}
	
	/**
	 * Same shape as the username check, but the character set has no dot or hyphen.
	 */
	static boolean isValidPassWord(String password){
		if(logger.isDebugEnabled()){
			logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_BEGIN", new Object[] {"isValidPassWord(String)"}));
		}
		
		
		if(password == null){
			logger.error(LogUtil.buildLogMessage("FN_IMAGE_ERROR_CEPARAVERIFY_NULL",new Object[] {"password", "password"}));
			if(logger.isDebugEnabled()){
				logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_RETURN", new Object[] {"isValidPassWord(String)", "false"}));
				logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_END", new Object[] {"isValidPassWord(String)"}));
			}
			
			return false;
		}
		
		
		// Only ASCII letters, digits and underscore, 1 to 255 of them, so "Passw0rd_1" passes and
		// "pass-word" or "p@ss" fails.
		Pattern p = Pattern.compile("[\\w]{1,255}+"); 
		Matcher m = p.matcher(password); 		
		boolean isValid = m.matches();
		
		if(isValid){
			if(logger.isDebugEnabled()){
				logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_CEPARAVERIFY_SUCCESS", new Object[] {"password"}));
			}
		}else{
			logger.error(LogUtil.buildLogMessage("FN_IMAGE_ERROR_CEPARAVERIFY_VIOLATE",new Object[] {"password", "password", "password charactor rule"}));
		}
		
		if(logger.isDebugEnabled()){
			logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_RETURN", new Object[] {"isValidPassWord(String)", String.valueOf(isValid)}));
			logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_END", new Object[] {"isValidPassWord(String)"}));
		}
		
		return isValid;
	}
	
	/**
	 * Checks only the name text, not whether the file exists on disk.
	 */
	static boolean isValidJAASFile(String jaasFile){
		if(logger.isDebugEnabled()){
			logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_BEGIN", new Object[] {"isValidJAASFile(String)"}));
		}
		
		if(jaasFile == null){
			logger.error(LogUtil.buildLogMessage("FN_IMAGE_ERROR_CEPARAVERIFY_NULL",new Object[] {"jaasFile", "jaasFile"}));
			if(logger.isDebugEnabled()){
				logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_RETURN", new Object[] {"isValidJAASFile(String)", "false"}));
				logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_END", new Object[] {"isValidJAASFile(String)"}));
			}
			
			return false;
		}
		
		String verifyString = jaasFile;
		// This is a substring test, so "/opt/app/jaas.conf.WSI" and "jaas.conf.WSI.bak" both pass.
		if(verifyString.indexOf("jaas.conf.WSI") < 0){		// jaas file name must contain "jaas.conf.WSI"
			logger.error(LogUtil.buildLogMessage("FN_IMAGE_ERROR_CEPARAVERIFY", new Object[] {"verify JAAS file, " +
					"since jaasFile name should like 'jaas.conf.WSI'"}));
			
			logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_RETURN", new Object[] {"isValidJAASFile(String)", "false"}));
			logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_END", new Object[] {"isValidJAASFile(String)"}));
			
			return false;
		}else{
			if(logger.isDebugEnabled()){
				logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_CEPARAVERIFY_SUCCESS", new Object[] {"JAAS file"}));
			}
		}
		
		if(logger.isDebugEnabled()){
			logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_RETURN", new Object[] {"isValidJAASFile(String)", "true"}));
			logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_END", new Object[] {"isValidJAASFile(String)"}));
		}
		
		
		return true;
	}
	
	/**
	 * Checks only the prefix and suffix of the address; it does not try to connect.
	 */
	static boolean isValidCEURI(String ceURI){
		if(logger.isDebugEnabled()){
			logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_BEGIN", new Object[] {"isValidCEURI(String)"}));
		}
		
		if(ceURI == null){
			logger.error(LogUtil.buildLogMessage("FN_IMAGE_ERROR_CEPARAVERIFY_NULL",new Object[] {"CE URI", "CE URI"}));
			logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_RETURN", new Object[] {"isValidCEURI(String)", "false"}));
			logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_END", new Object[] {"isValidCEURI(String)"}));
			
			return false;
		}
		
		String verifyString = ceURI;
		if(!(verifyString.startsWith("http://") && verifyString.endsWith("/wsi/FNCEWS40MTOM/"))){		
			logger.error(LogUtil.buildLogMessage("FN_IMAGE_ERROR_CEPARAVERIFY", new Object[] {"verify CE URI, " +
							"since CE URI should like 'http://HOSTNAME:PORT/wsi/FNCEWS40MTOM/'"}));
			
			logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_RETURN", new Object[] {"isValidCEURI(String)", "false"}));
			logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_END", new Object[] {"isValidCEURI(String)"}));
			
			return false;
		}else{
			if(logger.isDebugEnabled()){
				logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_CEPARAVERIFY_SUCCESS", new Object[] {"CE URI"}));
			}
		}

		if(logger.isDebugEnabled()){
			logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_RETURN", new Object[] {"isValidCEURI(String)", "true"}));
			logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_END", new Object[] {"isValidCEURI(String)"}));
		}
		
		return true;
	}
	
	/**
	 * Unlike the username and password checks, this one also rejects the empty string in its first
	 * test, before the pattern runs.
	 */
	static boolean isValidCEID(String ceid){
		if(logger.isDebugEnabled()){
			logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_BEGIN", new Object[] {"isValidCEID(String)"}));
		}
		
		if((ceid == null) || ceid.equals("")){
			logger.error(LogUtil.buildLogMessage("FN_IMAGE_ERROR_CEPARAVERIFY_NULLEMPTY",new Object[] {"CEID", "CEID"}));
			logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_RETURN", new Object[] {"isValidCEID(String)", "false"}));
			logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_END", new Object[] {"isValidCEID(String)"}));
			
			return false;
		}
		
		
		// Brace-wrapped groups of 8, 4, 4, 4 and 12 characters drawn from 0-9 and upper-case A-Z,
		// as in "{0123ABCD-4567-89AB-CDEF-0123456789AB}". Lower-case letters or missing braces
		// fail.
		Pattern p = Pattern.compile("^[\\{][0-9A-Z]{8}" + "[\\-][0-9A-Z]{4}" 
									  + "[\\-][0-9A-Z]{4}" + "[\\-][0-9A-Z]{4}" 
									  + "[\\-][0-9A-Z]{12}[\\}]$"); 			// CE ID is a GUID in braces, upper-case characters
		
		Matcher m = p.matcher(ceid); 		
		boolean isValid = m.matches();
		
		if(isValid){
			if(logger.isDebugEnabled()){
				logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_CEPARAVERIFY_SUCCESS", new Object[] {"CEID"}));
			}
		}else{
			logger.error(LogUtil.buildLogMessage("FN_IMAGE_ERROR_CEPARAVERIFY", new Object[] {"verify CEID failed, " +
					"since this CEID input is not a standerd GUID."}));
			
			logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_RETURN", new Object[] {"isValidCEID(String)", "false"}));
			logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_END", new Object[] {"isValidCEID(String)"}));
			
			return false;
		}
		
		if(logger.isDebugEnabled()){
			logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_RETURN", new Object[] {"isValidCEID(String)", "true"}));
			logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_END", new Object[] {"isValidCEID(String)"}));
		}
		
		return isValid;
	}
	
	/**
	 * The default limit is 32 word characters.
	 */
	static boolean isValidCommonNO(String commonNo){
		return isValidCommonNO(commonNo, 32);
	}
	
	/**
	 * Rejects null or empty input, then requires 1 to max ASCII word characters. max must be at
	 * least 1. Otherwise the repetition range in the pattern is invalid and Pattern.compile throws
	 * PatternSyntaxException.
	 */
	static boolean isValidCommonNO(String commonNo, int max){
		if(logger.isDebugEnabled()){
			logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_BEGIN", new Object[] {"isValidCommonNO(String, int)"}));
		}
		
		if((commonNo == null) || commonNo.equals("")){
			logger.error(LogUtil.buildLogMessage("FN_IMAGE_ERROR_CEPARAVERIFY_NULLEMPTY",new Object[] {"common NO", "common NO"}));
			logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_RETURN", new Object[] {"isValidCommonNO(String)", "false"}));
			logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_END", new Object[] {"isValidCommonNO(String)"}));
			
			return false;
		}
		
		// The limit is spliced into the pattern text: with max 10 the pattern is [\w]{1,10}+, so
		// "TX0001" passes and an 11-character value fails.
		Pattern p = Pattern.compile("[\\w]{1," + max + "}+"); 						// common NO can only be word characters
		Matcher m = p.matcher(commonNo); 		
		boolean isValid = m.matches();
		
		if(isValid){
			if(logger.isDebugEnabled()){
				logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_CEPARAVERIFY_SUCCESS", new Object[] {"common NO"}));
			}
		}else{
			logger.error(LogUtil.buildLogMessage("FN_IMAGE_ERROR_CEPARAVERIFY_VIOLATE",new Object[] {"common NO", "common NO", "common NO rule"}));
		}
		
		// The boolean is passed as an Object argument here, where the other checks pass
		// String.valueOf of the result.
		logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_RETURN", new Object[] {"isValidCommonNO(String)", isValid}));
		logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_END", new Object[] {"isValidCommonNO(String)"}));
		
		return isValid;
	}
	
	/**
	 * Logs plain messages rather than LogUtil keys, and writes no entry or exit debug lines.
	 */
	static boolean isValidOSString(String strOS){
		
		if((strOS == null) || strOS.equals("")){
			logger.error("Verify OS name failed, since the OS name is null or empty.");
			return false;
		}
		
		// Up to 20 ASCII word characters: "Windows7" passes, "Mac OS" fails on the space.
		Pattern p = Pattern.compile("[\\w]{1,20}+");
		Matcher m = p.matcher(strOS);
		boolean isValid = m.matches();
		
		if(isValid){
			if(logger.isDebugEnabled()){
				logger.debug("Verify OS name successfully.");
			}
		}else{
			logger.error("Verify OS name failed, since it violates OS name rule.");
		}
		
		return isValid;
	}
	
	/**
	 * Only a null test; any non-null Date is accepted whatever its value.
	 */
	static boolean isValidDate(Date date){
		if(date == null){
			logger.error("Verify date failed, since the date is null.");
			return false;
		}
		
		return true;
	}
	
	/**
	 * A null field counts as an unset filter and is skipped. A non-null field must pass its check,
	 * and the first failing field ends the scan with false.
	 */
	static boolean isValidTranQueryCondition(QueryCondition qc){
		if(qc == null){
			logger.error("Verify transaction query condition failed, since it is null.");
			return false;
		}
		
		
		// Text fields use the one-argument common-number check, so each is limited to 32 word
		// characters, and an empty string fails rather than being treated as unset.
		String strTranSeqID = qc.getTransq();
		if((strTranSeqID != null) && !isValidCommonNO(strTranSeqID)){
			logger.error("Verify transaction query condition failed, since transaction sequence id is invalid.");
			return false;
		}
		
		
		String strTranCode = qc.getTranCode();
		if((strTranCode != null) && !isValidCommonNO(strTranCode)){
			logger.error("Verify transaction query condition failed, since transaction type is invalid.");
			return false;
		}
		
		
		String strTellerID = qc.getTellerID();
		if((strTellerID != null) && !isValidCommonNO(strTellerID)){
			logger.error("Verify transaction query condition failed, since teller id is invalid.");
			return false;
		}
		
		
		String strOrgUnit = qc.getOrgUnit();
		if((strOrgUnit != null) && !isValidCommonNO(strOrgUnit)){
			logger.error("Verify transaction query condition failed, since org unit is invalid.");
			return false;
		}
		
		
		// No order between the start and end dates is checked here.
		Date startDate = qc.getStartDate();
		if((startDate != null) && !isValidDate(startDate)){
			logger.error("Verify transaction query condition failed, since start date is invalid.");
			return false;
		}
		
		Date endDate = qc.getEndDate();
		if((endDate != null) && !isValidDate(endDate)){
			logger.error("Verify transaction query condition failed, since end date is invalid.");
			return false;
		}
		
		return true;
	}
	
	/**
	 * File.exists is also true for a directory, so a folder path passes.
	 */
	static boolean isValidLocalFile(String fileFullPathName){
		// A null path makes the File constructor throw NullPointerException rather than return
		// false.
		File file = new File(fileFullPathName);
		boolean isFileExist = file.exists();
	
		if(isFileExist){
			if(logger.isDebugEnabled()){
				logger.debug("File " + fileFullPathName + " exists in local system.");
			}
		
		}else{
			logger.error("File " + fileFullPathName + " DOES NOT exist in local system.");		
			return false;
		}
		
		return true;
	}
	
	/**
	 * Zero passes here; the positive check below rejects it.
	 */
	static boolean isValidNONNegetiveInteger(int intValue){
		if(intValue >= 0){
			return true;
		}
		
		logger.error("Integer " + intValue + " is not >= 0");
		return false;
	}
	
	static boolean isValidPositiveInteger(int intValue){
		if(intValue > 0){
			return true;
		}
		
		logger.error("Integer " + intValue + " is not > 0");
		return false;
	}
	
	/**
	 * Only the list itself is checked; its elements, including null entries, are not inspected.
	 */
	static boolean isValidTransactions(ArrayList<Transaction> trans){
		if(trans == null){
			logger.error("Transaction array list is null.");
			return false;
		}
		
		if(trans.size() <= 0){
			logger.error("Transaction array list size is 0.");
			return false;
		}
		
		return true;
	}
	
	/**
	 * Prints the existence check for a fixed local path to standard output.
	 */
	public static void main(String[] args){
		String verify = "D:\\tmp\\ceimages";
		
		System.out.println(isValidLocalFile(verify));
	}
	
	
}
