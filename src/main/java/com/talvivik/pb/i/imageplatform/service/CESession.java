/*
 * Wraps one FileNet Content Engine login and is the entry point for looking up batches,
 * transactions and voucher images. A constructor reads the engine URI and JAAS file name from
 * ConfigurationManager and rejects bad values. logon then sets the JAAS system property, opens a
 * Connection, pushes a Subject built from the credentials onto the UserContext and fetches the
 * Domain that the object-store queries and the update batch use. Each query method reads object
 * store names from configuration, builds a where clause, runs it through CEHelper and wraps each
 * returned CE ID in a Batch, Transaction or VoucherImage that receives this session. Package-level
 * begin and end bracket one shared UpdatingBatch, and logoff pops the pushed Subject and clears
 * the connected flag.
 */
package com.talvivik.pb.i.imageplatform.service;

import com.filenet.api.collection.RepositoryRowSet;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.Connection;
import com.filenet.api.core.Domain;
import com.filenet.api.core.Factory;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.core.UpdatingBatch;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.util.UserContext;
import com.talvivik.pb.i.imageplatform.util.CEConstants;
import com.talvivik.pb.i.imageplatform.util.CEHelper;
import com.talvivik.pb.i.imageplatform.util.LogUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import javax.security.auth.Subject;

import org.apache.log4j.Logger;

/**
 * 此类是FileNet P8 Java API与图像平台的接口类之一。
 * 它属于Service层对象。
 * 此类的实例封装了登入FileNet P8的一些信息，如FileNet P8 URL,用于登入FileNet P8的用户名信息和FileNet P8 域信息。
 * 该类也提供了Batch、Transaction和VoucherImage对象查询的入口。
 *
 */



public class CESession {
	/**
	 * Shared by all instances; validation and query failures are logged here before the method
	 * throws or returns null.
	 */
	private static Logger logger = Logger.getLogger(CESession.class);
	
	/**
	 * Set by logon once both credential checks pass, even if the later connection or domain fetch
	 * fails; null before any logon.
	 */
	private  String          username;          // FileNet P8 user name
	/**
	 * Assigned at the same point in logon as the user name and handed back unchanged by
	 * getPassword.
	 */
	private  String          password;          // Security string - user's password
	/**
	 * Engine URI chosen by the constructor from configuration and passed to
	 * Factory.Connection.getConnection during logon.
	 */
	private  String          ceURI;
	/**
	 * Subject built in logon from the connection and credentials; it is what logon pushes onto the
	 * UserContext and what logoff expects to pop.
	 */
	private  Subject         ceSubject;
	/**
	 * Null until logon fetches it; the object store lookups and the UpdatingBatch created in begin
	 * need it, so those calls require a prior successful logon.
	 */
	private  Domain          ceDomain;             
	/**
	 * Created in logon and read only by fetchDomain.
	 */
	private  Connection      ceConn;            // FileNet P8 connection
	
	/**
	 * Boxed Boolean, unboxed by isConnected; true only after logon obtains a non-null domain, and
	 * false again after logoff.
	 */
	private  Boolean         isConnected = false;
   
	/**
	 * logon writes this name to the java.security.auth.login.config system property, which is
	 * JVM-wide, so it affects every later JAAS lookup in the process, not just this session.
	 */
	private  String          jaasFile;

	/**
	 * Field initialisers run before either constructor body, which is why the constructors can
	 * already read CEURI and CEJAASCONFFILE through this instance.
	 */
	private ConfigurationManager configurationManager = ConfigurationManager.getInstance();

	/**
	 * Null when no update batch is open; begin creates it and end commits and clears it.
	 */
	private UpdatingBatch updatingBatch;
	
	/**
	 * 此类的构造函数。
	 * 该构造函数需要从配置文件中读取FileNet Engine URI和jaas配置文件信息。
	 * 这些信息分别来自于配置文件项“CEURI”和“CEJAASCONFFILE”。
	 */
	public CESession() {
		// Both values are checked before anything is assigned, and a failing check throws, so no
		// instance is returned for bad configuration.
		String strCEURI = configurationManager.getConfigValue("CEURI");    
		String strJAASFile = configurationManager.getConfigValue("CEJAASCONFFILE");
		//verify parameter
		if(!CEParaVerify.isValidCEURI(strCEURI)){
			// Logged at fatal level, unlike the per-call argument checks in the query methods,
			// which log at error level; then thrown to abort construction.
			String errorMessage = "CESession init failed - invalid CEURI.";
			IllegalArgumentException iae = new IllegalArgumentException(errorMessage);
			logger.fatal(errorMessage, iae);
			throw iae;
		}
			
		if(!CEParaVerify.isValidJAASFile(strJAASFile)){
			String errorMessage = "CESession init failed - invalid JAAS file name.";
			IllegalArgumentException iae = new IllegalArgumentException(errorMessage);
			logger.fatal(errorMessage, iae);
			throw iae;
		}
		
		this.ceURI     = strCEURI;
		this.jaasFile  = strJAASFile;
		
		// A new session is never connected; logon must succeed before any query or begin call.
		this.isConnected = false;		
		logger.info(LogUtil.buildLogMessage("FN_IMAGE_INFO_CONSTRUCT_SUCC", new Object[]{"CESession"}));
	}

	/**
	 * 此类的构造函数。
	 * 该构造函数需要从配置文件中读取FileNet Engine URI和jaas配置文件信息。
	 * 这些信息分别来自于配置文件项“CEURI”加实例名和“CEJAASCONFFILE”。
	 */	
	public CESession(String ceInstance) {
		// The URI key is CEURI with the instance name appended, e.g. ceInstance "2" reads the
		// CEURI2 entry, and a null instance reads CEURInull by string concatenation. The JAAS key
		// has no suffix, so every instance shares one JAAS file.
		String strCEURI = configurationManager.getConfigValue("CEURI" + ceInstance);    
		String strJAASFile = configurationManager.getConfigValue("CEJAASCONFFILE");
		//verify parameter
		if(!CEParaVerify.isValidCEURI(strCEURI)){
			String errorMessage = "CESession init failed - invalid CEURI.";
			IllegalArgumentException iae = new IllegalArgumentException(errorMessage);
			logger.fatal(errorMessage, iae);
			throw iae;
		}
			
		if(!CEParaVerify.isValidJAASFile(strJAASFile)){
			String errorMessage = "CESession init failed - invalid JAAS file name.";
			IllegalArgumentException iae = new IllegalArgumentException(errorMessage);
			logger.fatal(errorMessage, iae);
			throw iae;
		}
		
		this.ceURI     = strCEURI;
		this.jaasFile  = strJAASFile;
		
		this.isConnected = false;		
		logger.info(LogUtil.buildLogMessage("FN_IMAGE_INFO_CONSTRUCT_SUCC", new Object[]{"CESession"}));
	}
	/**
	 * 获取FileNet域的信息。
	 * 
	 * @return FileNet域的信息。如果登入成功则返回该信息，否则返回空。
	 * 
	 */
	public Domain getDomain() {
		return this.ceDomain;
	}
	
	/**
	 * 获取用于初始化登入FileNet的用户名。
	 * 
	 * @return 用于初始化登入FileNet的用户名。
	 */
	public String getUserName() {
		return this.username;
	}
	
	/**
	 * 获取用于初始化登入FileNet的用户密码。
	 * 
	 * @return 用于初始化登入FileNet的用户密码。
	 */
	public String getPassword() {
		return this.password;
	}
	
	/**
	 * 获取用于登入FileNet的FileNet Engine的URI信息。
	 * 
	 * @return 用于登入FileNet的FileNet Engine的URI信息。
	 */
	public String getCEURI() {
		return this.ceURI;
	}
	
	/**
	 * 获取用于保存JAAS配置信息的jaas配置文件的文件名。
	 * 
	 * @return 用于保存JAAS配置信息的jaas配置文件的文件名。
	 */
	public String getJAASFile() {
		return this.jaasFile;
	}
	
	/**
	 * 根据用户名和密码登入FileNet。
	 * 此方法不仅完成真正意义上的登入，即初始化相关FileNet P8 JAVA API对象，而且初始化登入FileNet P8后所要用的FileNet域对象。
	 * 
	 * @param username 登入FileNet用户名。
	 * @param password 登入FileNet用户密码。
	 */
	public void logon(String username, String password) {
		//log method start
		long start = System.currentTimeMillis();
		// Timing is recorded twice: start and end via currentTimeMillis for the final duration
		// trace, and the rightNow1 and rightNow2 Calendars for the entry, exit and duration
		// traces.
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_METHOD_BEGIN", new Object[]{"logon(String, String)"}));
		if(logger.isDebugEnabled()){
			logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_BEGIN", new Object[]{"logon(String, String)"}));
		}
		Calendar rightNow1 = Calendar.getInstance();        //获取系统当前时间	
		//log performance information
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_PERF_ENTRY", 
				new Object[]{"logon(String, String)", rightNow1.getTime()}));
		
		//verify parameter
		if(!CEParaVerify.isValidUserName(username)){
			// Credential checks run before any field changes, so a rejected name or password
			// leaves the previous credentials, connection and connected flag untouched.
			String errorMessage = "logon() failed - invalid user name string '" + username +"'.";
			IllegalArgumentException iae = new IllegalArgumentException(errorMessage);
			logger.error(errorMessage, iae);
			throw iae;
		}
			
		if(!CEParaVerify.isValidPassWord(password)){
			String errorMessage = "logon() failed - invalid password string.";
			IllegalArgumentException iae = new IllegalArgumentException(errorMessage);
			logger.error(errorMessage, iae);
			throw iae;
		}
		//initialization for logon 
		this.username  = username;
		// Stored before the connection is attempted, so the getters report these credentials even
		// when the domain fetch below fails.
		this.password  = password;
		if(logger.isDebugEnabled()){
			logger.debug("logon(), username is " + this.username+".");
			logger.debug("logon(), jaasFile is " + this.jaasFile+".");
			logger.debug("logon(), ceURI is  " + this.ceURI+".");
		}
		
				
		//initialization FileNet CE Connetion object
		System.setProperty("java.security.auth.login.config", jaasFile);
		// The JAAS property is set before createSubject so the login configuration file is in
		// place when the Subject is created for this connection.
		ceConn = Factory.Connection.getConnection(ceURI); 
		
		// Pushing the Subject makes it the identity for the Content Engine calls that follow under
		// this UserContext, starting with the domain fetch.
		ceSubject = UserContext.createSubject(ceConn, username, password, null);
		UserContext.get().pushSubject(ceSubject);		
		
		//initialization domain
		try{
			// Any exception from the fetch is rethrown as IllegalArgumentException, with the
			// original only in the log, so callers see one exception type for both engine and
			// other failures.
			this.ceDomain = fetchDomain();
		}
		catch(EngineRuntimeException ere){
			logger.error("logon(), fail to fetch domain due to CE exception", ere);
			String errorMessage = "logon(), fail to fetch domain due to CE exception";
			IllegalArgumentException iae = new IllegalArgumentException(errorMessage);
			throw iae;
		}
		catch(Exception e){
			// Catches anything that is not an EngineRuntimeException; as above, the cause is
			// logged but not attached to the rethrown exception.
			logger.error("logon(), fail to fetch domain due to common exception", e);
			String errorMessage = "logon(), fail to fetch domain due to common exception";
			IllegalArgumentException iae = new IllegalArgumentException(errorMessage);
			throw iae;
		}
		// A null domain without an exception counts as a failed logon. It is logged and
		// isConnected stays false, but nothing is thrown, so callers must check isConnected.
		if ( this.ceDomain != null ) {
			this.isConnected = true;
			logger.info(LogUtil.buildLogMessage("FN_IMAGE_INFO_LOGON_SUCC", new Object[]{this.getUserName(), this.getCEURI()}));
			if(logger.isDebugEnabled()){
				logger.debug("logon(), isConnected is " + this.isConnected+".");
			}
		} 
		else {
			logger.info(LogUtil.buildLogMessage("FN_IMAGE_INFO_LOGON_FAIL", new Object[]{this.getUserName(), this.getCEURI()}));
			if(logger.isDebugEnabled()){
				logger.debug("logon(), isConnected is " + this.isConnected+".");
			}
			this.isConnected = false;
		}
		
		//log method end
		Calendar rightNow2 = Calendar.getInstance();        //获取系统当前时间	
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_PERF_EXIT", 
				new Object[]{"logon(String, String)", rightNow2.getTime()}));
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_PERF_DURATION", 
				new Object[]{"logon(String, String)", rightNow2.getTimeInMillis()-rightNow1.getTimeInMillis()}));
		if(logger.isDebugEnabled()){
			logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_END", new Object[]{"logon(String, String)"}));
		}
		long end = System.currentTimeMillis();
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_EXIT_DURATION", 
				new Object[]{"logon(String, String)", end-start}));
	}

	/**
	 * 从FileNet注销。
	 */
	public void logoff() {
		// Pops whatever Subject is on top of the UserContext stack; it pairs with the push in
		// logon, so call it once for each logon that reached that push.
		UserContext.get().popSubject();
		this.isConnected = false;
		logger.info(LogUtil.buildLogMessage("FN_IMAGE_INFO_LOGOFF_SUCC", new Object[]{this.getUserName(), this.getCEURI()}));
	}

	/**
	 * 检查是否成功登入FileNet
	 * 
	 * @return 如果成功登入FileNet则返回<CODE>true</CODE>，否则返回<CODE>false</CODE>
	 */
	public boolean isConnected () {
		return this.isConnected;
	}
	
	/**
	 * 在实例化FileNet P8 连接对象的初期提取重要的整体域信息，
	 * 它们将用于目标FileNet域中所需的其他对象的下一级实例化。
	 * 
	 * @return 以Domain对象形式返回的FileNet域信息。
	 */
	public Domain fetchDomain() {
		// Reads ceConn, so it only works after logon has created the connection; null is passed as
		// both the domain name and the property filter.
		Domain domain = Factory.Domain.fetchInstance(this.ceConn, null, null);
		return domain;
	}
	
	/**
	 * Opens the shared UpdatingBatch only if none is open. A second begin before end reuses the
	 * existing batch, so with nested pairs the first end commits everything and the second end
	 * does nothing. It needs a logged-on domain from getDomain, and RefreshMode.REFRESH asks the
	 * engine to refresh the batched objects after the update.
	 */
	void begin(){
		if(this.updatingBatch==null)
			this.updatingBatch = UpdatingBatch.createUpdatingBatchInstance(this.getDomain(), RefreshMode.REFRESH);
	}
	
	/**
	 * Commits all pending changes in the open batch with one updateBatch call, then clears the
	 * field so the next begin starts fresh; with no open batch it does nothing. If updateBatch
	 * throws, the field is not cleared and the same batch stays open.
	 */
	void end(){		
		if(this.updatingBatch!=null){
			this.updatingBatch.updateBatch();
			this.updatingBatch =null;
		}
	}
	
	/**
	 * Returns null outside a begin/end pair; being package-private, only classes in this package
	 * can reach the open batch.
	 */
	UpdatingBatch getUpdatingBatch(){
		return this.updatingBatch;
	}
	
	/**
	 * 根据批号查询批对象
	 * 
	 * @param batchNO 批号
	 * @return 查询返回的<CODE>Batch</CODE>对象，如果没有查询到<CODE>Batch</CODE>对象或查询失败，则返回<CODE>null</CODE>。
	 */ 
	public Batch queryBatch(String batchNO) {
		//log method start
		long start = System.currentTimeMillis();
		// The exit trace at the end runs only on the normal path; the catch blocks return null
		// without it.
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_METHOD_BEGIN", new Object[]{"queryBatch(String)"}));
		//verify parameter
		if(!CEParaVerify.isValidCommonNO(batchNO)){
			String errorMessage = "CESession.queryBatch() failed - invalid batchNO.";
			IllegalArgumentException iae = new IllegalArgumentException(errorMessage);
			logger.error(errorMessage, iae);
			throw iae;
		}
		//prepare basic SQL query construction config items
		String select = "Id";
		String from = "BATCH";
		// batchNO goes inside single quotes as given, e.g. B001 yields BatchNO = 'B001'; a
		// maxRecords of 1 means at most one matching row is read.
		String where = "BatchNO = '" + batchNO + "'";
		int maxRecords = 1;
		// Batches are searched only in the store named by SHORTTERMOS, whereas transactions and
		// voucher images span three stores.
		String strSOS = ConfigurationManager.getInstance().getConfigValue("SHORTTERMOS");  
		if(logger.isDebugEnabled()){
			logger.debug("queryBatch(), target OS is " + strSOS+".");
		}
		// This check sits before the try block, so a bad store name is thrown to the caller rather
		// than turned into a null result.
		if(!CEParaVerify.isValidOSString(strSOS)){
			String errorMessage = "CESession.queryBatch() failed - invalid short term OS.";
			IllegalArgumentException iae = new IllegalArgumentException(errorMessage);
			logger.fatal(errorMessage, iae);
			throw iae;
		}
		
		//execute SQL query
		Batch batch = null;
		try{
			ObjectStore sOS = CEHelper.getObjectStore(this.ceDomain, strSOS);
			RepositoryRowSet rrs = CEHelper.fetchResultsRowSet(sOS, select, from, where, maxRecords);
			ArrayList<String> ceIds =CEHelper.getCEIdByRepositoryRowSet(rrs);	
			//return query results
			if(ceIds==null || ceIds.size()==0){
				logger.info(LogUtil.buildLogMessage("FN_IMAGE_INFO_SQUERY_RESULT", new Object[]{"Batch", 0}));
				batch = null;
			}
			else{
				//new batch and assign CE ID
				logger.info(LogUtil.buildLogMessage("FN_IMAGE_INFO_SQUERY_RESULT", new Object[]{"Batch", 1}));
				// Only the first ID is used, matching the one-row limit.
				String ceId = ceIds.get(0);
				if(logger.isDebugEnabled()){
					logger.debug("Batch CEID is "+ceId+".");
				}
				// The Batch gets this session and its CE ID only; none of its other properties are
				// loaded here.
				batch = new Batch(this);
				batch.setCEID(ceId);
			}
		}
		catch(EngineRuntimeException ere){
			// Any engine or other failure during the lookup yields null, so callers cannot tell a
			// failure from no match except through the log.
			logger.error("Failed to query batch since CE exception.", ere);
			return null;
		}
		catch(Exception e){
			logger.error("Failed to query batch since common exception", e);
			return null;
		}			
		//log method end
		long end = System.currentTimeMillis();
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_EXIT_DURATION", 
				new Object[]{"queryBatch(String)", end-start}));
		return batch;
	}
	
	/**
	 * 根据查询条件查询交易对象
	 * 
	 * @param queryCondition 交易对象的查询条件
	 * @return 查询返回的<CODE>Transaction</CODE>对象列表。
	 *         如果查询的结果为没有<CODE>Transaction</CODE>对象，则返回<CODE>null</CODE>。
	 */ 
	public ArrayList<Transaction> queryTransactions(QueryCondition queryCondition) {
		//log method start
		long start = System.currentTimeMillis();
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_METHOD_BEGIN", new Object[]{"queryTransactions(QueryCondition)"}));
		//prepare basic SQL query construction config items
		String select = "Id, TranCode";  //carry tranCode back to prevent subsequent query for it.
		String from = "TRANSACTION";
		if(logger.isDebugEnabled()){
			logger.debug("queryTransactions(), select clause is " + select + ".");
			logger.debug("queryTransactions(), from clause is " + from + ".");
		}
		//verify parameter
		if(!CEParaVerify.isValidTranQueryCondition(queryCondition)){
			String errorMessage = "CESession.queryTransactions() failed - invalid query condition.";
			IllegalArgumentException iae = new IllegalArgumentException(errorMessage);
			logger.error(errorMessage, iae);
			throw iae;
		}
		// The condition object supplies both the where clause and the row limit, used exactly as
		// it returns them.
		String where = queryCondition.getConditionString();
		int maxRecords = queryCondition.getMaxResult();
		if(logger.isDebugEnabled()){
			logger.debug("queryTransactions(), where clause is " + where + ".");
			logger.debug("queryTransactions(), maxRecords clause is " + maxRecords + ".");
		}

		// Store names are read and checked in long, mid, short order; the first invalid one throws
		// before any query runs.
		String strLOS = ConfigurationManager.getInstance().getConfigValue("LONGTERMOS");  
		if(!CEParaVerify.isValidOSString(strLOS)){
			String errorMessage = "CESession.queryTransactions() failed - invalid long term OS.";
			IllegalArgumentException iae = new IllegalArgumentException(errorMessage);
			logger.fatal(errorMessage, iae);
			throw iae;
		}
		String strMOS = ConfigurationManager.getInstance().getConfigValue("MIDTERMOS");
		if(!CEParaVerify.isValidOSString(strMOS)){
			String errorMessage = "CESession.queryTransactions() failed - invalid middle term OS.";
			IllegalArgumentException iae = new IllegalArgumentException(errorMessage);
			logger.fatal(errorMessage, iae);
			throw iae;
		}
		String strSOS = ConfigurationManager.getInstance().getConfigValue("SHORTTERMOS");  
		if(!CEParaVerify.isValidOSString(strSOS)){
			String errorMessage = "CESession.queryTransactions() failed - invalid short term OS.";
			IllegalArgumentException iae = new IllegalArgumentException(errorMessage);
			logger.fatal(errorMessage, iae);
			throw iae;
		}
		if(logger.isDebugEnabled()){
			logger.debug("queryTransactions(), target OS is " + strLOS+".");
			logger.debug("queryTransactions(), target OS is " + strMOS+".");
			logger.debug("queryTransactions(), target OS is " + strSOS+".");
		}
		//execute SQL query
		try{
			// The three stores go as one array into a single fetchResultsRowSet call together with
			// the condition's maxRecords.
			String [] osStrArrey = {strLOS, strMOS, strSOS};
			ObjectStore[] osArrey = CEHelper.getObjectStores(this.ceDomain, osStrArrey);
			
			RepositoryRowSet rrs = CEHelper.fetchResultsRowSet(osArrey, select, from, where, maxRecords);				
			ArrayList<String> ceIds =CEHelper.getCEIdByRepositoryRowSet(rrs);
			// IDs and tran codes are read from the same row set into two lists that are paired by
			// position below.
			ArrayList<String> ceTranCodes =CEHelper.getTranCodeByRepositoryRowSet(rrs);
			if(ceIds==null || ceIds.size()==0){
				logger.info(LogUtil.buildLogMessage("FN_IMAGE_INFO_MQUERY_RESULT", 
						new Object[]{"Transaction", 0}));
				return null;
			}
			else{
				if(ceTranCodes==null || ceTranCodes.size()==0){
					logger.info(LogUtil.buildLogMessage("FN_IMAGE_INFO_MQUERY_RESULTREASON", 
							new Object[]{"Transaction", 0, "cannot get tranCode"}));
					return null;
				}
				else{
					// A size mismatch would break the pairing by index, so the whole result is
					// dropped rather than partly returned; e.g. 3 IDs and 2 codes gives null.
					if(ceTranCodes.size() != ceIds.size()){
						logger.info(LogUtil.buildLogMessage("FN_IMAGE_INFO_MQUERY_RESULTREASON", 
								new Object[]{"Transaction", 0, "CEID and tranCode number is mismatch"}));
						return null;						
					}
					else{
						logger.info(LogUtil.buildLogMessage("FN_IMAGE_INFO_MQUERY_RESULT", 
								new Object[]{"Transaction", ceIds.size()}));
						ArrayList<Transaction> tranList = new ArrayList<Transaction>();
						// Each Transaction gets the session plus the ID and tran code from the
						// same index, so no later query for the tran code is needed.
						for(int i=0;i<ceIds.size();i++){
							Transaction tran = new Transaction(this);
							tran.setCEID(ceIds.get(i));
							tran.setTranCode(ceTranCodes.get(i));
							if(logger.isDebugEnabled()){
								logger.debug("Queried transaction CEID is " + ceIds.get(i) +".");
							}
							tranList.add(tran);
						}
						
						//log method end
						long end = System.currentTimeMillis();
						logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_EXIT_DURATION", 
								new Object[]{"queryTransactions(QueryCondition)", end-start}));	
						
						return tranList;
					}
				}				
			}
		}
		catch(EngineRuntimeException ere){
			// Failures and the three empty or mismatch cases all return null; this method never
			// returns an empty list.
			logger.error("Failed to query transactions due to CE exception.", ere);
			return null;
		}
		catch(Exception e){
			logger.error("Failed to query transactions due to common exception.", e);
			return null;
		}
	}
	
	/**
	 * 根据交易流水号查询交易对象
	 * 
	 * @param transq 交易流水号
	 * @return 查询返回的<CODE>Transaction</CODE>对象。
	 *         如果查询的结果为单个或以上<CODE>Transaction</CODE>对象，则返回第一个。
	 *         如果查询的结果为没有<CODE>Transaction</CODE>对象，则返回<CODE>null</CODE>。
	 */ 
	public Transaction queryTransaction(String transq) {
		//log method start
		long start = System.currentTimeMillis();
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_METHOD_BEGIN", new Object[]{"queryTransaction(String)"}));
		//verify parameter
		if(!CEParaVerify.isValidCommonNO(transq)){
			String errorMessage = "CESession.queryTransaction() failed - invalid transq.";
			IllegalArgumentException iae = new IllegalArgumentException(errorMessage);
			logger.error(errorMessage, iae);
			throw iae;
		}
		if(logger.isDebugEnabled()){
			logger.debug("queryTransaction(), transq is " + transq+".");
		}
		//call query transactions function
		QueryCondition querySet = new QueryCondition();
		// Only transq is set on a fresh QueryCondition, so the where clause and row limit are
		// whatever QueryCondition produces for that setting.
		querySet.setTransq(transq);
		// A null list covers both no match and a failed query.
		ArrayList<Transaction> tranList = queryTransactions(querySet);
		Transaction transaction=null;
		if(tranList==null){
			transaction=null;
		}
		else if(tranList.size() > 1){
			// Duplicates are not an error: a warning is logged and the first transaction in
			// row-set order is returned.
			logger.warn("This transq searched out more than one transaction, now only return the first one.");
			transaction=tranList.get(0);
		}
		else{
			// Reached with exactly one element, since queryTransactions returns null rather than
			// an empty list.
			transaction=tranList.get(0);
		}
		//log method end
		long end = System.currentTimeMillis();
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_EXIT_DURATION", 
				new Object[]{"queryTransaction(String)", end-start}));
		
		return transaction;
		
	}
	
	
	/**
	 * 根据交易CE ID查询凭证影像对象
	 * 
	 * @param tranCEID 该交易的CE ID
	 * @return 查询返回的<CODE>VoucherImage</CODE>对象列表。
	 *         如果查询的结果为没有凭证影像对象，则返回<CODE>null</CODE>。
	 */ 
	public ArrayList<VoucherImage> queryImagesByTranCEID(String tranCEID) {
		//log method start
		long start = System.currentTimeMillis();
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_METHOD_BEGIN", new Object[]{"queryImagesByTranCEID(String)"}));
		
		//verify parameter		
		if(!CEParaVerify.isValidCEID(tranCEID)){
			String errorMessage = "CESession.queryImagesByTranCEID() failed - invalid tranCEID.";
			IllegalArgumentException iae = new IllegalArgumentException(errorMessage);
			logger.error(errorMessage, iae);
			throw iae;
		}
		if(logger.isDebugEnabled()){
			logger.debug("queryImagesByTranCEID(), tranCEID is " + tranCEID+".");
		}
		//populate tran
		Transaction tran = new Transaction(this);
		// A fresh Transaction with only its CE ID set is filled in by retrieve with
		// CEConstants.RETRIEVE_TRAN_INFO_IMAGECEID; the checks below rely on that call populating
		// transq and the voucher images.
		tran.setCEID(tranCEID);
		tran.retrieve(CEConstants.RETRIEVE_TRAN_INFO_IMAGECEID);

		//check tran's existence
		ArrayList<VoucherImage> images = null;
		// A null transq after retrieve is taken to mean no transaction exists for this ID; it is
		// logged as a stopped query and null is returned.
		if(tran.getTransq()==null){
			logger.info(LogUtil.buildLogMessage("FN_IMAGE_INFO_QUERYVS_STOP", new Object[]{tranCEID}));
			images=null;
		}
		
		else if(tran.getVoucherImages()==null || tran.getVoucherImages().size()<=0){
			// An empty image list also returns null, so this method never returns an empty list.
			logger.info(LogUtil.buildLogMessage("FN_IMAGE_INFO_QUERYVS_RESULT", new Object[]{tranCEID, 0}));
			images=null;
		}
		else{
			ArrayList<VoucherImage> vis = tran.getVoucherImages();
			logger.info(LogUtil.buildLogMessage("FN_IMAGE_INFO_QUERYVS_RESULT", new Object[]{tranCEID, vis.size()}));
			// The list obtained from the Transaction is returned directly rather than built into a
			// new list here.
			images =vis;
		}
		
		//log method end
		long end = System.currentTimeMillis();
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_EXIT_DURATION", 
				new Object[]{"queryImagesByTranCEID(String)", end-start}));
		
		return images;
	}

	
	/**
	 * 根据凭证标识信息查询凭证影像对象。
	 * 
	 * @param voucherType 凭证类型
	 * @param voucherSubType 凭证子类型
	 * @param voucherNO 凭证号码
	 * @param createDate 开票日期，用于确定查询的时间范围。
	 * @param maxRecords 最大返回记录数
	 * 
	 * @return 查询返回的VoucherImage对象列表。
	 *         如果查询的结果为没有<CODE>VoucherImage</CODE>对象，则返回<CODE>null</CODE>。
	 *         返回的VoucherImage对象无任何属性信息，其CE ID属性值为相应凭证影像对象的CE ID。
	 */ 
	public ArrayList<VoucherImage> queryVoucherImage(String voucherType, 
			                                         String voucherSubType,
			                                         String voucherNO,
			                                         Date createDate,
			                                         int maxRecords) {
		//log method start
		long start = System.currentTimeMillis();
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_METHOD_BEGIN", 
				new Object[]{"queryVoucherImage(String, String, Date, int)"}));
		
		//verify parameter
		if(!CEParaVerify.isValidCommonNO(voucherType)){
			String errorMessage = "CESession.queryVoucherImage() failed - invalid voucherType.";
			IllegalArgumentException iae = new IllegalArgumentException(errorMessage);
			logger.error(errorMessage, iae);
			throw iae;
		}
		// voucherSubType is optional: null or empty skips both this check and the subtype filter,
		// and any other value must pass the same check as the voucher number.
		if((voucherSubType != null) && 
				!voucherSubType.equals("") &&
				!CEParaVerify.isValidCommonNO(voucherSubType)){
			String errorMessage = "CESession.queryVoucherImage() failed - invalid voucherSubType.";
			IllegalArgumentException iae = new IllegalArgumentException(errorMessage);
			logger.error(errorMessage, iae);
			throw iae;
		}
		if(!CEParaVerify.isValidCommonNO(voucherNO)){
			String errorMessage = "CESession.queryVoucherImage() failed - invalid voucherNO.";
			IllegalArgumentException iae = new IllegalArgumentException(errorMessage);
			logger.error(errorMessage, iae);
			throw iae;
		}
		// Unlike the string checks, date and row-limit failures build their message from a log key
		// and add a debug end marker before throwing.
		if(!CEParaVerify.isValidDate(createDate)){
			String errorMessage = 
				LogUtil.buildLogMessage("FN_IMAGE_ERROR_INVALIDPARA", 
						new Object[]{"queryVoucherImage(String, String, Date, int)", "createDate"});
			IllegalArgumentException iae = new IllegalArgumentException(errorMessage);
			logger.error(errorMessage, iae);
			if(logger.isDebugEnabled()){
				logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_ENDWITHEXCEPTION", 
						new Object[]{"queryVoucherImage(String, String, Date, int)"}));
			}
			throw iae;
		}
		// maxRecords must pass the positive-integer check; it later becomes the row limit for the
		// combined three-store query.
		if(!CEParaVerify.isValidPositiveInteger(maxRecords)){
			String errorMessage = 
				LogUtil.buildLogMessage("FN_IMAGE_ERROR_INVALIDPARA", 
						new Object[]{"queryVoucherImage(String, String, Date, int)", "maxRecord"});
			IllegalArgumentException iae = new IllegalArgumentException(errorMessage);
			logger.error(errorMessage, iae);
			if(logger.isDebugEnabled()){
				logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_ENDWITHEXCEPTION", 
						new Object[]{"queryVoucherImage(String, String, Date, int)"}));
			}
			throw iae;
		}
		
		// Same three-store lookup as queryTransactions, read and checked in the same order.
		String strLOS = ConfigurationManager.getInstance().getConfigValue("LONGTERMOS");  
		if(!CEParaVerify.isValidOSString(strLOS)){
			String errorMessage = "CESession.queryVoucherImage() failed - invalid long term OS.";
			IllegalArgumentException iae = new IllegalArgumentException(errorMessage);
			logger.fatal(errorMessage, iae);
			throw iae;
		}
		String strMOS = ConfigurationManager.getInstance().getConfigValue("MIDTERMOS");
		if(!CEParaVerify.isValidOSString(strMOS)){
			String errorMessage = "CESession.queryVoucherImage() failed - invalid middle term OS.";
			IllegalArgumentException iae = new IllegalArgumentException(errorMessage);
			logger.fatal(errorMessage, iae);
			throw iae;
		}
		String strSOS = ConfigurationManager.getInstance().getConfigValue("SHORTTERMOS");  
		if(!CEParaVerify.isValidOSString(strSOS)){
			String errorMessage = "CESession.queryVoucherImage() failed - invalid short term OS.";
			IllegalArgumentException iae = new IllegalArgumentException(errorMessage);
			logger.fatal(errorMessage, iae);
			throw iae;
		}
		if(logger.isDebugEnabled()){
			logger.debug("queryVoucherImage(), target OS is " + strLOS+".");
			logger.debug("queryVoucherImage(), target OS is " + strMOS+".");
			logger.debug("queryVoucherImage(), target OS is " + strSOS+".");
		}
		//execute SQL query
		String [] osStrArrey = {strLOS, strMOS, strSOS};
		
		// Store lookup has its own try block, so a failure here returns null before the date range
		// and where clause are built.
		ObjectStore[] osArrey = null;			
		try{
			osArrey = CEHelper.getObjectStores(this.ceDomain, osStrArrey);
		}
		catch(EngineRuntimeException ere){
			logger.error("Failed to query voucherimage when setting OS arrey due to CE exception.", ere);
			return null;
		}
		catch(Exception e){
			logger.error("Failed to query voucherimage when setting OS arrey due to common exception.", e);
			return null;
		}

		// getDateDurationForQuery returns a two-element array of lower and upper bounds derived
		// from createDate; they are inserted without quotes, so its output must already be in the
		// literal form the query expects.
		String [] duration = CEHelper.getDateDurationForQuery(createDate);
		String startTime = duration[0];
		String endTime = duration[1];
		
		//prepare basic SQL query construction config items
		String select = "Id";
		String from = "VOUCHERIMAGE";
		// For type 01 and number 123 the clause reads VoucherType = '01' and VoucherNO = '123' and
		// CreateDateTime >= S and CreateDateTime <= E, with S and E the two bounds, both
		// inclusive.
		String where = "VoucherType = '" + voucherType + "'" +
		               " and " +
		               "VoucherNO" + " = '" + voucherNO + "'"+
		               " and " +
		               "CreateDateTime" + " >= " + startTime +
		               " and " +
		               "CreateDateTime" + " <= " + endTime;
		// A subtype is prepended, not appended, e.g. subtype A gives VoucherSubType='A' and
		// VoucherType = '01' and the rest of the clause.
		if((voucherSubType != null) && !voucherSubType.equals("")){
			where = "VoucherSubType='" + voucherSubType + "'" +
            " and " + 
            where;
		}
		if(logger.isDebugEnabled()){
			logger.debug("Voucher Image Query condition is " + where);
		}
				
		//execute SQL query
		RepositoryRowSet rrs = null;
		ArrayList<String> ceIds = null;
		// Fetching and ID extraction share one try, so a failure in either returns null.
		try{
			rrs = 
				CEHelper.fetchResultsRowSet(osArrey, select, from, where, maxRecords);				
			ceIds =CEHelper.getCEIdByRepositoryRowSet(rrs);
		}
		catch(EngineRuntimeException ere){
			logger.error("Failed to query voucherimage when fetching rowset due to CE exception.", ere);
			return null;
		}
		catch(Exception e){
			logger.error("Failed to query voucherimage when fetching rowset due to common exception.", e);
			return null;
		}
		//return query results
		if(ceIds==null || ceIds.size()==0){
			// No IDs means null, not an empty list.
			logger.info(LogUtil.buildLogMessage("FN_IMAGE_INFO_MQUERY_RESULT", 
					new Object[]{"VoucherImage", 0}));
			return null;
		}
		
		ArrayList<VoucherImage> viList = new ArrayList<VoucherImage>();
		for(int i=0;i<ceIds.size();i++){
			// Only the session and CE ID are set; no properties of the voucher image are fetched
			// here.
			VoucherImage vi = new VoucherImage(this);
			vi.setCEID(ceIds.get(i));
			if(logger.isDebugEnabled()){
				logger.debug("Queried voucher image CEID is " + ceIds.get(i)+".");
			}
			viList.add(vi);
		}
		
		//log method end
		long end = System.currentTimeMillis();
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_EXIT_DURATION", 
				new Object[]{"queryVoucherImage(String, String, Date, int)", end-start}));
		
		return viList;
	}

	/**
	 * 根据凭证号码查询凭证影像对象。
	 *
	 * @param voucherNO 凭证号码
	 * @param maxRecords 最大返回记录数
	 * @return 查询返回的VoucherImage对象列表，如果查询的结果为没有<CODE>VoucherImage</CODE>对象，则返回<CODE>null</CODE>。
	 *                     返回的VoucherImage对象无任何属性信息，其CE ID属性值为相应凭证影像对象的CE ID。
	 */
	public ArrayList<VoucherImage> queryVoucherImage(String voucherNO,int maxRecords) {
		//log method start
		long start = System.currentTimeMillis();
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_METHOD_BEGIN",
				new Object[]{"queryVoucherImage(String, String, Date, int)"}));

		//verify parameter
		if(!CEParaVerify.isValidCommonNO(voucherNO)){
			String errorMessage = "CESession.queryVoucherImage() failed - invalid voucherNO.";
			IllegalArgumentException iae = new IllegalArgumentException(errorMessage);
			logger.error(errorMessage, iae);
			throw iae;
		}
		// Only the voucher number and row limit are checked; this overload takes no type, subtype
		// or date.
		if(!CEParaVerify.isValidPositiveInteger(maxRecords)){
			String errorMessage =
					LogUtil.buildLogMessage("FN_IMAGE_ERROR_INVALIDPARA",
							new Object[]{"queryVoucherImage(String, String, Date, int)", "maxRecord"});
			IllegalArgumentException iae = new IllegalArgumentException(errorMessage);
			logger.error(errorMessage, iae);
			if(logger.isDebugEnabled()){
				logger.debug(LogUtil.buildLogMessage("FN_IMAGE_DEBUG_METHOD_ENDWITHEXCEPTION",
						new Object[]{"queryVoucherImage(String, String, Date, int)"}));
			}
			throw iae;
		}

		String strLOS = ConfigurationManager.getInstance().getConfigValue("LONGTERMOS");
		if(!CEParaVerify.isValidOSString(strLOS)){
			String errorMessage = "CESession.queryVoucherImage() failed - invalid long term OS.";
			IllegalArgumentException iae = new IllegalArgumentException(errorMessage);
			logger.fatal(errorMessage, iae);
			throw iae;
		}
		String strMOS = ConfigurationManager.getInstance().getConfigValue("MIDTERMOS");
		if(!CEParaVerify.isValidOSString(strMOS)){
			String errorMessage = "CESession.queryVoucherImage() failed - invalid middle term OS.";
			IllegalArgumentException iae = new IllegalArgumentException(errorMessage);
			logger.fatal(errorMessage, iae);
			throw iae;
		}
		String strSOS = ConfigurationManager.getInstance().getConfigValue("SHORTTERMOS");
		if(!CEParaVerify.isValidOSString(strSOS)){
			String errorMessage = "CESession.queryVoucherImage() failed - invalid short term OS.";
			IllegalArgumentException iae = new IllegalArgumentException(errorMessage);
			logger.fatal(errorMessage, iae);
			throw iae;
		}
		if(logger.isDebugEnabled()){
			logger.debug("queryVoucherImage(), target OS is " + strLOS+".");
			logger.debug("queryVoucherImage(), target OS is " + strMOS+".");
			logger.debug("queryVoucherImage(), target OS is " + strSOS+".");
		}
		//execute SQL query
		String [] osStrArrey = {strLOS, strMOS, strSOS};

		ObjectStore[] osArrey = null;
		try{
			// As in the five-argument overload, a store lookup failure returns null before the
			// where clause is built.
			osArrey = CEHelper.getObjectStores(this.ceDomain, osStrArrey);
		}
		catch(EngineRuntimeException ere){
			logger.error("Failed to query voucherimage when setting OS arrey due to CE exception.", ere);
			return null;
		}
		catch(Exception e){
			logger.error("Failed to query voucherimage when setting OS arrey due to common exception.", e);
			return null;
		}

		//prepare basic SQL query construction config items
		String select = "Id";
		String from = "VOUCHERIMAGE";
		// The filter is the voucher number alone with no date range, so matches of any creation
		// date across the three stores share the maxRecords limit; e.g. 123 gives VoucherNO =
		// '123'.
		String where = "VoucherNO = '" + voucherNO+ "'";
		if(logger.isDebugEnabled()){
			logger.debug("Voucher Image Query condition is " + where);
		}

		//execute SQL query
		RepositoryRowSet rrs = null;
		ArrayList<String> ceIds = null;
		try{
			rrs =
					CEHelper.fetchResultsRowSet(osArrey, select, from, where, maxRecords);
			ceIds =CEHelper.getCEIdByRepositoryRowSet(rrs);
		}
		catch(EngineRuntimeException ere){
			logger.error("Failed to query voucherimage when fetching rowset due to CE exception.", ere);
			return null;
		}
		catch(Exception e){
			logger.error("Failed to query voucherimage when fetching rowset due to common exception.", e);
			return null;
		}
		//return query results
		if(ceIds==null || ceIds.size()==0){
			logger.info(LogUtil.buildLogMessage("FN_IMAGE_INFO_MQUERY_RESULT",
					new Object[]{"VoucherImage", 0}));
			// As in the other overload, no match gives null rather than an empty list.
			return null;
		}

		ArrayList<VoucherImage> viList = new ArrayList<VoucherImage>();
		for(int i=0;i<ceIds.size();i++){
			// Each result holds only this session and its CE ID, the same shape as the
			// five-argument overload returns.
			VoucherImage vi = new VoucherImage(this);
			vi.setCEID(ceIds.get(i));
			if(logger.isDebugEnabled()){
				logger.debug("Queried voucher image CEID is " + ceIds.get(i)+".");
			}
			viList.add(vi);
		}

		//log method end
		long end = System.currentTimeMillis();
		logger.trace(LogUtil.buildLogMessage("FN_IMAGE_TRACE_PERF_EXIT_DURATION",
				new Object[]{"queryVoucherImage(String, String, Date, int)", end-start}));

		return viList;
	}


	
	/**
	 * Empty entry point; running the class directly performs no logon or query.
	 */
	public static void main(String args[]) {
		
	
	}


}
