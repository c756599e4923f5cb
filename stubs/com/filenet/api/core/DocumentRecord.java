/*
 * Part of the Content Engine stand-in (stubs/), written from this project's calls, not from IBM's API.
 * One stored document version. Its content stays in memory, or, when it has a storage area, in
 * files named after its Id under the area's root directory.
 */
package com.filenet.api.core;

import com.filenet.api.admin.StorageArea;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.util.Id;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class DocumentRecord {
	final Id id;
	final String className;
	final ObjectStore os;
	final SeriesRecord series;
	final Map<String, Object> properties = new LinkedHashMap<String, Object>();
	StorageArea storageArea;
	/** Checked in: a version of its series that searches see. */
	boolean released;
	DocumentRecord reservation;
	DocumentRecord reservedFrom;

	private List<byte[]> content = new ArrayList<byte[]>();
	List<String> contentTypes = new ArrayList<String>();
	private int fileCount;

	DocumentRecord(Id id, String className, ObjectStore os, SeriesRecord series) {
		this.id = id;
		this.className = className;
		this.os = os;
		this.series = series;
		series.versions.add(this);
	}

	void setContent(List<byte[]> elements) {
		if (storageArea == null) {
			content = elements;
			return;
		}
		File root = new File(storageArea.get_RootDirectoryPath());
		root.mkdirs();
		try {
			for (int i = 0; i < elements.size(); i++) {
				Files.write(file(root, i).toPath(), elements.get(i));
			}
		} catch (IOException e) {
			throw new EngineRuntimeException(null, "Cannot write content to " + root + ": " + e);
		}
		fileCount = elements.size();
	}

	List<byte[]> content() {
		if (storageArea == null) {
			return content;
		}
		File root = new File(storageArea.get_RootDirectoryPath());
		List<byte[]> elements = new ArrayList<byte[]>();
		try {
			for (int i = 0; i < fileCount; i++) {
				elements.add(Files.readAllBytes(file(root, i).toPath()));
			}
		} catch (IOException e) {
			throw new EngineRuntimeException(null, "Cannot read content from " + root + ": " + e);
		}
		return elements;
	}

	private File file(File root, int index) {
		return new File(root, index == 0 ? id.toString() : id + "." + index);
	}

	/** Checkout: a new, not yet released version with a copy of the properties and content. */
	void reserve(Id reservationId) {
		DocumentRecord copy = new DocumentRecord(reservationId, className, os, series);
		copy.properties.putAll(properties);
		copy.storageArea = storageArea;
		copy.setContent(content());
		copy.contentTypes = contentTypes;
		copy.reservedFrom = this;
		os.documents.put(reservationId, copy);
		reservation = copy;
	}

	void checkin() {
		released = true;
		if (reservedFrom != null) {
			reservedFrom.reservation = null;
			reservedFrom = null;
		}
	}
}
