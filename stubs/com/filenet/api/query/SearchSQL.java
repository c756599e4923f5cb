/*
 * Part of the Content Engine stand-in (stubs/), written from this project's calls, not from IBM's API.
 * A query, given in parts or as "SELECT ... FROM ... [WHERE ...]".
 */
package com.filenet.api.query;

import com.filenet.api.exception.EngineRuntimeException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchSQL {
	private static final Pattern QUERY = Pattern.compile(
			"\\s*SELECT\\s+(.+?)\\s+FROM\\s+(\\w+)(?:\\s+WHERE\\s+(.*))?", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	String selectList;
	String from;
	String where;
	int maxRecords;

	public void setQueryString(String query) {
		Matcher m = QUERY.matcher(query);
		if (!m.matches()) {
			throw new EngineRuntimeException(null, "Cannot parse the query: " + query);
		}
		selectList = m.group(1);
		from = m.group(2);
		where = m.group(3);
	}

	public void setSelectList(String selectList) {
		this.selectList = selectList;
	}

	public void setFromClauseInitialValue(String className, String alias, boolean includeSubclasses) {
		this.from = className;
	}

	public void setWhereClause(String where) {
		this.where = where;
	}

	public void setMaxRecords(int maxRecords) {
		this.maxRecords = maxRecords;
	}
}
