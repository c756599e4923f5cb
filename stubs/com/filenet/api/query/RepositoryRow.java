/*
 * Part of the Content Engine stand-in (stubs/), written from this project's calls, not from IBM's API.
 * One search result: the selected properties, in select-list order.
 */
package com.filenet.api.query;

import com.filenet.api.property.Properties;

public class RepositoryRow {
	private final Properties properties;

	RepositoryRow(Properties properties) {
		this.properties = properties;
	}

	public Properties getProperties() {
		return properties;
	}
}
