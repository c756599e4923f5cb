/*
 * Part of the Content Engine stand-in (stubs/), written from this project's calls, not from IBM's API.
 * Holds a document's compound links, in sort order.
 */
package com.filenet.api.collection;

import com.filenet.api.core.ComponentRelationship;

import java.util.Iterator;
import java.util.List;

public class ComponentRelationshipSet {
	private final List<ComponentRelationship> items;

	public ComponentRelationshipSet(List<ComponentRelationship> items) {
		this.items = items;
	}

	public boolean isEmpty() {
		return items.isEmpty();
	}

	public Iterator<ComponentRelationship> iterator() {
		return items.iterator();
	}
}
