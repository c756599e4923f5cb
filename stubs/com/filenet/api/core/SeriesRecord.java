/*
 * Part of the Content Engine stand-in (stubs/), written from this project's calls, not from IBM's API.
 * A version series as the engine keeps it.
 */
package com.filenet.api.core;

import java.util.ArrayList;
import java.util.List;

class SeriesRecord {
	/** Oldest first; a reservation is last until checked in. */
	final List<DocumentRecord> versions = new ArrayList<DocumentRecord>();
	boolean deleted;

	/** The newest checked-in version, or null. */
	DocumentRecord current() {
		for (int i = versions.size() - 1; i >= 0; i--) {
			if (versions.get(i).released) {
				return versions.get(i);
			}
		}
		return null;
	}
}
