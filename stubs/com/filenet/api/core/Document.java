/*
 * Part of the Content Engine stand-in (stubs/), written from this project's calls, not from IBM's API.
 * A handle on one document version. Properties, content, storage area, checkin, checkout and delete
 * set on it stay pending until save. A new document checked in before its first save becomes the
 * first major version of a new series.
 */
package com.filenet.api.core;

import com.filenet.api.admin.StorageArea;
import com.filenet.api.collection.ComponentRelationshipSet;
import com.filenet.api.collection.ContentElementList;
import com.filenet.api.collection.DocumentSet;
import com.filenet.api.constants.AutoClassify;
import com.filenet.api.constants.CheckinType;
import com.filenet.api.constants.CompoundDocumentState;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.constants.ReservationType;
import com.filenet.api.property.Properties;
import com.filenet.api.util.Id;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Document extends EngineObject implements Containable {
	final ObjectStore os;
	private final String className;
	private boolean isNew;
	private final Map<String, Object> pending = new LinkedHashMap<String, Object>();
	private ContentElementList pendingContent;
	private StorageArea pendingStorageArea;
	private boolean checkinPending;
	private boolean checkoutPending;
	private boolean deletePending;

	Document(ObjectStore os, Id id, String className, boolean isNew) {
		super(id);
		this.os = os;
		this.className = className;
		this.isNew = isNew;
	}

	static Document of(DocumentRecord record) {
		return record == null ? null : new Document(record.os, record.id, record.className, false);
	}

	private DocumentRecord record() {
		DocumentRecord record = os.documents.get(id);
		if (record == null) {
			throw notFound(id);
		}
		return record;
	}

	public Id get_Id() {
		return id;
	}

	public Properties getProperties() {
		DocumentRecord record = os.documents.get(id);
		return new Properties(pending, record == null ? null : record.properties);
	}

	public ContentElementList get_ContentElements() {
		if (pendingContent != null) {
			return pendingContent;
		}
		ContentElementList list = new ContentElementList();
		DocumentRecord record = record();
		List<byte[]> content = record.content();
		for (int i = 0; i < content.size(); i++) {
			list.add(new ContentTransfer(content.get(i), record.contentTypes.get(i)));
		}
		return list;
	}

	public void set_ContentElements(ContentElementList elements) {
		pendingContent = elements;
	}

	/** Any document may be a link parent here, so the state changes nothing. */
	public void set_CompoundDocumentState(CompoundDocumentState state) {
	}

	public void set_StorageArea(StorageArea area) {
		pendingStorageArea = area;
	}

	public VersionSeries get_VersionSeries() {
		return new VersionSeries(os.domain, record().series);
	}

	public DocumentSet get_ChildDocuments() {
		List<Document> children = new ArrayList<Document>();
		for (LinkRecord link : os.domain.linksFrom(record().series)) {
			children.add(of(link.child.current()));
		}
		return new DocumentSet(children);
	}

	public ComponentRelationshipSet get_ChildRelationships() {
		return handles(os.domain.linksFrom(record().series));
	}

	public ComponentRelationshipSet get_ParentRelationships() {
		return handles(os.domain.linksTo(record().series));
	}

	private ComponentRelationshipSet handles(List<LinkRecord> links) {
		List<ComponentRelationship> handles = new ArrayList<ComponentRelationship>();
		for (LinkRecord link : links) {
			handles.add(new ComponentRelationship(link));
		}
		return new ComponentRelationshipSet(handles);
	}

	/** The version made by a saved checkout, until it is checked in; else null. */
	public Object get_Reservation() {
		return of(record().reservation);
	}

	/**
	 * Both arguments are ignored in this stub: saving just marks the version released, whereas the
	 * Content Engine checks in a major or minor version as the CheckinType says.
	 */
	public void checkin(AutoClassify autoClassify, CheckinType checkinType) {
		checkinPending = true;
	}

	/**
	 * All four arguments are ignored in this stub. The reservation always gets a new Id and copies
	 * the class and properties, unlike the Content Engine, which uses a given reservation Id,
	 * class and properties.
	 */
	public void checkout(ReservationType type, Id reservationId, String reservationClass, Properties reservationProperties) {
		checkoutPending = true;
	}

	public void delete() {
		deletePending = true;
	}

	/**
	 * The refresh mode is ignored in this stub, whereas the Content Engine refreshes the handle's
	 * properties only for REFRESH.
	 */
	@Override
	public void save(RefreshMode mode) {
		DocumentRecord record = os.documents.get(id);
		if (record == null) {
			if (!isNew) {
				throw notFound(id);
			}
			record = new DocumentRecord(id, className, os, new SeriesRecord());
			os.documents.put(id, record);
			isNew = false;
		}
		if (deletePending) {
			deletePending = false;
			os.domain.deleteVersion(record);
			return;
		}
		record.properties.putAll(pending);
		pending.clear();
		if (pendingStorageArea != null) {
			record.storageArea = pendingStorageArea;
			pendingStorageArea = null;
		}
		if (pendingContent != null) {
			record.setContent(read(pendingContent));
			record.contentTypes = new ArrayList<String>();
			for (ContentTransfer element : pendingContent) {
				record.contentTypes.add(element.get_ContentType());
			}
			pendingContent = null;
		}
		if (checkoutPending) {
			checkoutPending = false;
			record.reserve(newId());
		}
		if (checkinPending) {
			checkinPending = false;
			record.checkin();
		}
	}

	/** The capture streams are read when the document is saved. */
	private static List<byte[]> read(ContentElementList elements) {
		List<byte[]> contents = new ArrayList<byte[]>();
		for (ContentTransfer element : elements) {
			contents.add(element.bytes());
		}
		return contents;
	}
}
