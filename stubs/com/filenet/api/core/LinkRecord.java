/*
 * Part of the Content Engine stand-in (stubs/), written from this project's calls, not from IBM's API.
 * A saved compound link. It binds the parent's and the child's series, so the child read through it
 * is always the child's current version.
 */
package com.filenet.api.core;

import com.filenet.api.util.Id;

class LinkRecord {
	final Id id;
	final ObjectStore os;
	final SeriesRecord parent;
	final SeriesRecord child;
	Integer order;
	boolean cascade;

	LinkRecord(Id id, ObjectStore os, SeriesRecord parent, SeriesRecord child) {
		this.id = id;
		this.os = os;
		this.parent = parent;
		this.child = child;
	}
}
