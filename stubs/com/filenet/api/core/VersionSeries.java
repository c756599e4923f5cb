/*
 * Part of the Content Engine stand-in (stubs/), written from this project's calls, not from IBM's API.
 * A handle on a document's version series; delete() and save remove every version.
 */
package com.filenet.api.core;

import com.filenet.api.constants.RefreshMode;

public class VersionSeries extends EngineObject {
	private final Domain domain;
	private final SeriesRecord series;
	private boolean deletePending;

	VersionSeries(Domain domain, SeriesRecord series) {
		super(null);
		this.domain = domain;
		this.series = series;
	}

	public void delete() {
		deletePending = true;
	}

	@Override
	public void save(RefreshMode mode) {
		if (deletePending) {
			deletePending = false;
			domain.deleteSeries(series);
		}
	}
}
