/*
 * Part of the Content Engine stand-in (stubs/), written from this project's calls, not from IBM's API.
 * An object's identity, printed as {8-4-4-4-12} upper-case hex.
 */
package com.filenet.api.util;

public class Id {
	private final String value;

	public Id(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Id && value.equals(((Id) other).value);
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}
}
