/*
 * Part of the Content Engine stand-in (stubs/), written from this project's calls, not from IBM's API.
 * An object that an UpdatingBatch can save. It gets its Id when created; what is set on it stays
 * pending until it is saved.
 */
package com.filenet.api.core;

import com.filenet.api.constants.RefreshMode;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.util.Id;

import java.util.UUID;

public abstract class EngineObject {
	protected final Id id;

	protected EngineObject(Id id) {
		this.id = id;
	}

	protected static Id newId() {
		return new Id("{" + UUID.randomUUID().toString().toUpperCase() + "}");
	}

	static EngineRuntimeException notFound(Object what) {
		return new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, "Requested item not found: " + what);
	}

	public abstract void save(RefreshMode mode);
}
