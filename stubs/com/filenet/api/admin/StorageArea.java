/*
 * Part of the Content Engine stand-in (stubs/), written from this project's calls, not from IBM's API.
 * A place where documents keep their content.
 */
package com.filenet.api.admin;

import com.filenet.api.core.EngineObject;

public abstract class StorageArea extends EngineObject {
	String displayName;
	String rootDirectoryPath;

	StorageArea() {
		super(newId());
	}

	public String get_DisplayName() {
		return displayName;
	}

	/** Read by the engine, which keeps each document's content in files under it. */
	public String get_RootDirectoryPath() {
		return rootDirectoryPath;
	}
}
