/*
 * Part of the Content Engine stand-in (stubs/), written from this project's calls, not from IBM's API.
 * One named value; a property never set has a null value.
 */
package com.filenet.api.property;

import com.filenet.api.util.Id;

import java.util.Date;

public class Property {
	private final String name;
	private final Object value;

	public Property(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getPropertyName() {
		return name;
	}

	public Object getObjectValue() {
		return value;
	}

	public String getStringValue() {
		return (String) value;
	}

	public Id getIdValue() {
		return (Id) value;
	}

	public Date getDateTimeValue() {
		return (Date) value;
	}

	public Integer getInteger32Value() {
		return (Integer) value;
	}

	public Boolean getBooleanValue() {
		return (Boolean) value;
	}
}
