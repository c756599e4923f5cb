/*
 * Part of the Content Engine stand-in (stubs/), written from this project's calls, not from IBM's API.
 * The rows of a search; it can be iterated more than once.
 */
package com.filenet.api.collection;

import com.filenet.api.query.RepositoryRow;

import java.util.Iterator;
import java.util.List;

public class RepositoryRowSet implements Iterable<RepositoryRow> {
	private final List<RepositoryRow> rows;

	public RepositoryRowSet(List<RepositoryRow> rows) {
		this.rows = rows;
	}

	public Iterator<RepositoryRow> iterator() {
		return rows.iterator();
	}
}
