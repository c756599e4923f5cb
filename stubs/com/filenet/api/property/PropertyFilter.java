/*
 * Part of the Content Engine stand-in (stubs/), written from this project's calls, not from IBM's API.
 * The stand-in fetches every property, so filters are ignored.
 */
package com.filenet.api.property;

public class PropertyFilter {
	public void addIncludeProperty(FilterElement element) {
	}
}
