/*
 * Part of the Content Engine stand-in (stubs/), written from this project's calls, not from IBM's API.
 * Files an object in a folder when saved, under its name made unique when taken.
 */
package com.filenet.api.core;

import com.filenet.api.constants.RefreshMode;
import com.filenet.api.util.Id;

import java.util.Map;

public class ReferentialContainmentRelationship extends EngineObject {
	private final Folder folder;
	private final Id head;
	private final String name;

	ReferentialContainmentRelationship(Folder folder, Id head, String name) {
		super(newId());
		this.folder = folder;
		this.head = head;
		this.name = name;
	}

	@Override
	public void save(RefreshMode mode) {
		Map<String, Id> contents = folder.os.folders.get(folder.path);
		if (contents == null) {
			throw notFound(folder.path);
		}
		String unique = name;
		for (int n = 1; contents.containsKey(unique); n++) {
			unique = name + " (" + n + ")";
		}
		contents.put(unique, head);
	}
}
