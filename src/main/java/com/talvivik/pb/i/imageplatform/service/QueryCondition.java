/*
 * Collects optional filters for a transaction search and turns them into a condition string. The
 * constructor reads the QUERYMAXRESULT setting through ConfigurationManager, which fixes a cap
 * that setMaxResult can only lower. getConditionString returns a caller-supplied string when it is
 * non-empty. Otherwise it joins each non-null filter with "and", quoting values after their single
 * quotes are doubled. Field names come from CEConstants and dates are formatted by CEHelper.
 */
package com.talvivik.pb.i.imageplatform.service;

import com.talvivik.pb.i.imageplatform.util.CEConstants;
import com.talvivik.pb.i.imageplatform.util.CEHelper;

import java.util.Date;

import org.apache.log4j.Logger;

public class QueryCondition {
    private static Logger logger = Logger.getLogger(QueryCondition.class);
	/**
	 * Result cap: it starts at the configured value and is never raised afterwards.
	 */
	private Integer maxResult;
    private String transq;
    private String tranCode;
    private String tellerID;
    private String orgUnit;
    private Date startDate;
    private Date endDate;
    /**
     * When non-empty, this is returned as is and the individual filters are ignored.
     */
    private String conditionString;
	
    public QueryCondition(){
        int maxResultPara = ConfigurationManager.getInstance().getConfigValueAsInt("QUERYMAXRESULT");
        // A value of zero or less aborts construction, so every instance that is created holds a
        // positive cap.
        if (maxResultPara > 0)
            this.maxResult = maxResultPara;
        else {
            String runtimeExString = "Parameter QUERYMAXRESULT in ceconfig.properties must larger than 0.";
            logger.fatal(runtimeExString);
            throw new RuntimeException(runtimeExString);
        }
    }
	
	public void setMaxResult(Integer maxResult) {
		// Only a smaller value replaces the cap: with a configured 500, setMaxResult(100) gives
		// 100, but setMaxResult(1000) leaves 500.
		if ( this.maxResult.intValue() > maxResult.intValue() ){
			this.maxResult = maxResult;
		}
	}
	public Integer getMaxResult() {
		return maxResult;
	}
	public void setTransq(String transq) {
		this.transq = transq;
	}
	public String getTransq() {
		return transq;
	}
	public void setTranCode(String tranCode) {
		this.tranCode = tranCode;
	}
	public String getTranCode() {
		return tranCode;
	}
	public void setTellerID(String tellerID) {
		this.tellerID = tellerID;
	}
	public String getTellerID() {
		return tellerID;
	}
	public void setOrgUnit(String orgUnit) {
		this.orgUnit = orgUnit;
	}
	public String getOrgUnit() {
		return orgUnit;
	}
	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}
	public Date getStartDate() {
		return startDate;
	}
	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}
	public Date getEndDate() {
		return endDate;
	}
	public void setConditionString(String conditionString) {
		this.conditionString = conditionString;
	}
	public String getConditionString() {
		
		// An empty string counts as unset, so the clause is rebuilt from the filters.
		if ( this.conditionString != null && !this.conditionString.equals("") ){
			return this.conditionString;
		}
		
		String tmpString = "";
		/*
		 * 按照Transq
		 * 按照TranCode
		 * 按照TellerID
		 * 按照OrgUnit
		 * 按照时间段
		 */
		if (this.transq != null ){
			tmpString += " Transq='"+escapeLiteral(this.transq)+"'";
		}
		
		if (this.tranCode != null ){
			// Each filter checks all earlier ones to pick its separator: the first one present
			// gets only a leading space, and later ones get " and ". With transq "a'b" and
			// tranCode "X" the result is " Transq='a''b' and TranCode='X'".
			if ( this.transq == null ){
				tmpString += " ";
			}else{
				tmpString += " and ";
			}
			tmpString += CEConstants.CEMODEL_TRANSACTION_TRANCODE+"='"+escapeLiteral(this.tranCode)+"'";
		}

		if (this.tellerID != null ){
			if ( this.transq == null && this.tranCode == null ){
				tmpString += " ";
			}else{
				tmpString += " and ";
			}
			tmpString += CEConstants.CEMODEL_TRANSACTION_TELLERID + "='"+escapeLiteral(this.tellerID)+"'";
		}
		
		
		if (this.orgUnit != null ){
			if ( this.transq == null && this.tranCode == null  && this.tellerID == null ){
				tmpString += " ";
			}else{
				tmpString += " and ";
			}
			tmpString += CEConstants.CEMODEL_TRANSACTION_ORGUNIT + "='"+escapeLiteral(this.orgUnit)+"'";
		}

		// The range is added only when both dates are set, so a single bound is dropped; both
		// bounds are inclusive.
		if (this.startDate != null && this.endDate != null){
			if ( this.transq == null && this.tranCode == null  && this.tellerID == null && this.orgUnit == null){
				tmpString += " ";
			}else{
				tmpString += " and ";
			}
			tmpString += "("+CEConstants.CEMODEL_TRANSACTION_CREATEDATETIME + " >= "+ 
						CEHelper.getDateStringForQuery(this.startDate)+" and "+
						CEConstants.CEMODEL_TRANSACTION_CREATEDATETIME + " <= "+
						CEHelper.getDateStringForQuery(this.endDate)+")";
		}
		logger.debug("Query condition: <"+tmpString+">");
		// With no filters and no override this is the empty string.
		return tmpString;
	}
	
	// 单引号加倍，防止查询语句被注入
	private static String escapeLiteral(String value){
		return value.replace("'", "''");
	}
	
	public static void main(String[] args){

	}
}
