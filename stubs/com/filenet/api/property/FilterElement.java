/*
 * Part of the Content Engine stand-in (stubs/), written from this project's calls, not from IBM's API.
 * Names a property to fetch. The stand-in fetches every property, so filters are ignored.
 */
package com.filenet.api.property;

public class FilterElement {
	public FilterElement(Integer maxRecursion, Long maxSize, Boolean levelDependents, String value, Integer pageSize) {
	}
}
