/*
 * Part of the Content Engine stand-in (stubs/), written from this project's calls, not from IBM's API.
 * The one in-memory engine of this JVM: its object stores, made empty on first use, and the compound
 * links, which may join documents in different stores.
 */
package com.filenet.api.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Domain {
	static final Domain ENGINE = new Domain();

	private final Map<String, ObjectStore> stores = new HashMap<String, ObjectStore>();
	/** In save order. */
	final List<LinkRecord> links = new ArrayList<LinkRecord>();

	private Domain() {
	}

	synchronized ObjectStore store(String name) {
		ObjectStore os = stores.get(name);
		if (os == null) {
			os = new ObjectStore(name, this);
			stores.put(name, os);
		}
		return os;
	}

	/** The parent's links by sort order, ties in save order. */
	List<LinkRecord> linksFrom(SeriesRecord parent) {
		List<LinkRecord> found = new ArrayList<LinkRecord>();
		for (LinkRecord link : links) {
			if (link.parent == parent) {
				found.add(link);
			}
		}
		Collections.sort(found, new Comparator<LinkRecord>() {
			public int compare(LinkRecord a, LinkRecord b) {
				return a.order.compareTo(b.order);
			}
		});
		return found;
	}

	List<LinkRecord> linksTo(SeriesRecord child) {
		List<LinkRecord> found = new ArrayList<LinkRecord>();
		for (LinkRecord link : links) {
			if (link.child == child) {
				found.add(link);
			}
		}
		return found;
	}

	/** The order a link gets when saved without one: the parent's highest + 1000, 1000 for the first. */
	int nextOrder(SeriesRecord parent) {
		int highest = 0;
		for (LinkRecord link : linksFrom(parent)) {
			highest = Math.max(highest, link.order);
		}
		return highest + 1000;
	}

	void deleteVersion(DocumentRecord version) {
		version.os.documents.remove(version.id);
		version.series.versions.remove(version);
		if (version.series.versions.isEmpty()) {
			deleteSeries(version.series);
		}
	}

	/**
	 * Removes every version and every link to or from the series; the children of its cascading
	 * links go with it.
	 */
	void deleteSeries(SeriesRecord series) {
		if (series.deleted) {
			return;
		}
		series.deleted = true;
		for (DocumentRecord version : series.versions) {
			version.os.documents.remove(version.id);
		}
		List<SeriesRecord> children = new ArrayList<SeriesRecord>();
		for (LinkRecord link : new ArrayList<LinkRecord>(links)) {
			if (link.parent == series || link.child == series) {
				links.remove(link);
				if (link.parent == series && link.cascade) {
					children.add(link.child);
				}
			}
		}
		for (SeriesRecord child : children) {
			deleteSeries(child);
		}
	}
}
