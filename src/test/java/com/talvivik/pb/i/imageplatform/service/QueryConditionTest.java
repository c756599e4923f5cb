/*
 * Shows how QueryCondition builds its filter text from the fields that are set, and how its result
 * cap is bounded by configuration.
 */
package com.talvivik.pb.i.imageplatform.service;

import static org.junit.Assert.assertEquals;

import com.talvivik.pb.i.imageplatform.util.CEHelper;

import java.util.Date;

import org.junit.Test;

public class QueryConditionTest {

	@Test
	public void joinsEachSetFilterWithAnd() {
		QueryCondition condition = new QueryCondition();
		assertEquals("", condition.getConditionString());
		condition.setTellerID("T1");
		// Each filter starts with a space; with nothing set the string is empty.
		assertEquals(" TellerID='T1'", condition.getConditionString());
		Date start = new Date(0);
		Date end = new Date();
		condition.setTransq("Q1");
		condition.setTranCode("1001");
		condition.setOrgUnit("O1");
		condition.setStartDate(start);
		condition.setEndDate(end);
		// Filters appear in a fixed order joined by " and ", with the date range last in brackets.
		assertEquals(" Transq='Q1' and TranCode='1001' and TellerID='T1' and OrgUnit='O1' and (CreateDateTime >= "
				+ CEHelper.getDateStringForQuery(start) + " and CreateDateTime <= "
				+ CEHelper.getDateStringForQuery(end) + ")", condition.getConditionString());
	}

	@Test
	public void ignoresOneDateAloneAndDoublesQuotes() {
		QueryCondition condition = new QueryCondition();
		// An end date without a start date adds no date clause.
		condition.setEndDate(new Date());
		condition.setOrgUnit("O'Neil");
		// A single quote inside a value is doubled.
		assertEquals(" OrgUnit='O''Neil'", condition.getConditionString());
	}

	@Test
	public void aConditionSetByHandWinsUnlessEmpty() {
		QueryCondition condition = new QueryCondition();
		condition.setTransq("Q1");
		condition.setConditionString("");
		// An empty hand-set string falls back to the built filter; a non-empty one replaces it.
		assertEquals(" Transq='Q1'", condition.getConditionString());
		condition.setConditionString("TellerID='T9'");
		assertEquals("TellerID='T9'", condition.getConditionString());
	}

	@Test
	public void theCapFromConfigurationOnlyLowers() {
		QueryCondition condition = new QueryCondition();
		int configured = ConfigurationManager.getInstance().getConfigValueAsInt("QUERYMAXRESULT");
		assertEquals(configured, condition.getMaxResult().intValue());
		condition.setMaxResult(configured + 1);
		// A value above the configured cap is clamped to the cap, while a lower value such as 3 is
		// kept.
		assertEquals(configured, condition.getMaxResult().intValue());
		condition.setMaxResult(3);
		assertEquals(3, condition.getMaxResult().intValue());
	}
}
