/*
 * Part of the Content Engine stand-in (stubs/), written from this project's calls, not from IBM's API.
 * A named store of documents, folders (by path, "/" always there) and storage areas.
 */
package com.filenet.api.core;

import com.filenet.api.admin.StorageArea;
import com.filenet.api.util.Id;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ObjectStore {
	final String name;
	final Domain domain;
	/** Every stored version, in creation order. */
	final Map<Id, DocumentRecord> documents = new LinkedHashMap<Id, DocumentRecord>();
	/** Folder path to the names filed in it. */
	final Map<String, Map<String, Id>> folders = new HashMap<String, Map<String, Id>>();
	final List<StorageArea> storageAreas = new ArrayList<StorageArea>();

	ObjectStore(String name, Domain domain) {
		this.name = name;
		this.domain = domain;
		folders.put("/", new HashMap<String, Id>());
	}

	/** Keeps a saved storage area. */
	public void keep(StorageArea area) {
		if (!storageAreas.contains(area)) {
			storageAreas.add(area);
		}
	}

	/**
	 * What a search of this store reads: for each released document of exactly that class, or
	 * each storage area for "StorageArea", its property values by name.
	 */
	public List<Map<String, Object>> searchable(String className) {
		List<Map<String, Object>> objects = new ArrayList<Map<String, Object>>();
		if ("StorageArea".equals(className)) {
			for (StorageArea area : storageAreas) {
				Map<String, Object> values = new HashMap<String, Object>();
				values.put("Id", area.id);
				values.put("DisplayName", area.get_DisplayName());
				objects.add(values);
			}
			return objects;
		}
		for (DocumentRecord record : documents.values()) {
			if (record.released && record.className.equals(className)) {
				Map<String, Object> values = new HashMap<String, Object>(record.properties);
				values.put("Id", record.id);
				objects.add(values);
			}
		}
		return objects;
	}

	@Override
	public String toString() {
		return "ObjectStore " + name;
	}
}
