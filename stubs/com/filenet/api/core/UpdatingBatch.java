/*
 * Part of the Content Engine stand-in (stubs/), written from this project's calls, not from IBM's API.
 * Saves the queued objects in the order they were added, as they stand at commit time. Nothing is
 * rolled back when one fails.
 */
package com.filenet.api.core;

import com.filenet.api.constants.RefreshMode;
import com.filenet.api.property.PropertyFilter;

import java.util.ArrayList;
import java.util.List;

public class UpdatingBatch {
	private final RefreshMode mode;
	private final List<EngineObject> queued = new ArrayList<EngineObject>();

	private UpdatingBatch(RefreshMode mode) {
		this.mode = mode;
	}

	public static UpdatingBatch createUpdatingBatchInstance(Domain domain, RefreshMode mode) {
		return new UpdatingBatch(mode);
	}

	public void add(EngineObject object, PropertyFilter filter) {
		queued.add(object);
	}

	public void updateBatch() {
		List<EngineObject> saving = new ArrayList<EngineObject>(queued);
		queued.clear();
		for (EngineObject object : saving) {
			object.save(mode);
		}
	}
}
