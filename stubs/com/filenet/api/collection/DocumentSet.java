/*
 * Part of the Content Engine stand-in (stubs/), written from this project's calls, not from IBM's API.
 * Holds a parent's child documents.
 */
package com.filenet.api.collection;

import com.filenet.api.core.Document;

import java.util.Iterator;
import java.util.List;

public class DocumentSet {
	private final List<Document> items;

	public DocumentSet(List<Document> items) {
		this.items = items;
	}

	public boolean isEmpty() {
		return items.isEmpty();
	}

	public Iterator<Document> iterator() {
		return items.iterator();
	}
}
