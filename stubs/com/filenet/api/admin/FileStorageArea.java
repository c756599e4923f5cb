/*
 * Part of the Content Engine stand-in (stubs/), written from this project's calls, not from IBM's API.
 * A storage area on a root directory. Saving it keeps it in its store and makes nothing on disk;
 * the directory is made when a document first writes content there.
 */
package com.filenet.api.admin;

import com.filenet.api.constants.DirectoryStructure;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.ObjectStore;

public class FileStorageArea extends StorageArea {
	private final ObjectStore os;

	public FileStorageArea(ObjectStore os) {
		this.os = os;
	}

	public void set_RootDirectoryPath(String path) {
		this.rootDirectoryPath = path;
	}

	public void set_DisplayName(String displayName) {
		this.displayName = displayName;
	}

	/** Content goes straight under the root directory, whatever structure is asked for. */
	public void set_DirectoryStructure(DirectoryStructure structure) {
	}

	@Override
	public void save(RefreshMode mode) {
		os.keep(this);
	}
}
