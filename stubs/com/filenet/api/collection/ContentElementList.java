/*
 * Part of the Content Engine stand-in (stubs/), written from this project's calls, not from IBM's API.
 * A document's content elements.
 */
package com.filenet.api.collection;

import com.filenet.api.core.ContentTransfer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ContentElementList implements Iterable<ContentTransfer> {
	private final List<ContentTransfer> elements = new ArrayList<ContentTransfer>();

	public boolean add(ContentTransfer element) {
		return elements.add(element);
	}

	public int size() {
		return elements.size();
	}

	public Iterator<ContentTransfer> iterator() {
		return elements.iterator();
	}
}
