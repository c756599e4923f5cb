/*
 * Part of the Content Engine stand-in (stubs/), written from this project's calls, not from IBM's API.
 * A handle on a folder, known by its path. A new folder is made under its parent when saved.
 */
package com.filenet.api.core;

import com.filenet.api.constants.AutoUniqueName;
import com.filenet.api.constants.DefineSecurityParentage;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.util.Id;

import java.util.HashMap;

public class Folder extends EngineObject {
	final ObjectStore os;
	/** Null until a new folder is saved. */
	String path;
	private Folder parent;
	private String folderName;

	Folder(ObjectStore os, String path) {
		super(newId());
		this.os = os;
		this.path = path;
	}

	public void set_Parent(Folder parent) {
		this.parent = parent;
	}

	public void set_FolderName(String folderName) {
		this.folderName = folderName;
	}

	@Override
	public void save(RefreshMode mode) {
		if (path != null) {
			return;
		}
		String parentPath = parent.path;
		if (parentPath.length() > 1 && parentPath.endsWith("/")) {
			parentPath = parentPath.substring(0, parentPath.length() - 1);
		}
		if (!os.folders.containsKey(parentPath)) {
			throw notFound(parentPath);
		}
		String newPath = (parentPath.equals("/") ? "" : parentPath) + "/" + folderName;
		if (os.folders.containsKey(newPath)) {
			throw new EngineRuntimeException(ExceptionCode.E_NOT_UNIQUE, "A folder " + newPath + " already exists.");
		}
		os.folders.put(newPath, new HashMap<String, Id>());
		path = newPath;
	}

	/** Files a Document (the only Containable the engine makes) under the name when saved. */
	public ReferentialContainmentRelationship file(Containable object, AutoUniqueName autoUniqueName,
			String containmentName, DefineSecurityParentage parentage) {
		return new ReferentialContainmentRelationship(this, ((EngineObject) object).id, containmentName);
	}
}
