/*
 * Part of the Content Engine stand-in (stubs/), written from this project's calls, not from IBM's API.
 * A handle on a compound link from a parent document to a child. The engine keeps only the kind of
 * link the project makes: dynamic, bound to the child's latest major version. A link saved without a
 * sort order gets the parent's highest + 1000.
 */
package com.filenet.api.core;

import com.filenet.api.constants.ComponentCascadeDeleteAction;
import com.filenet.api.constants.ComponentRelationshipType;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.constants.VersionBindType;

public class ComponentRelationship extends EngineObject {
	private final Domain domain;
	/** Null until a new link is saved. */
	private LinkRecord record;
	private Document parent;
	private Document child;
	private Integer pendingOrder;
	private boolean pendingCascade;
	private boolean deletePending;

	ComponentRelationship(Domain domain) {
		super(newId());
		this.domain = domain;
	}

	ComponentRelationship(LinkRecord record) {
		super(record.id);
		this.domain = record.os.domain;
		this.record = record;
	}

	public void set_ParentComponent(Document parent) {
		this.parent = parent;
	}

	public void set_ChildComponent(Document child) {
		this.child = child;
	}

	/** The child series' current version. */
	public Document get_ChildComponent() {
		return record == null ? child : Document.of(record.child.current());
	}

	public void set_ComponentSortOrder(Integer order) {
		pendingOrder = order;
	}

	public Integer get_ComponentSortOrder() {
		return pendingOrder != null || record == null ? pendingOrder : record.order;
	}

	public void set_ComponentRelationshipType(ComponentRelationshipType type) {
	}

	public void set_VersionBindType(VersionBindType bindType) {
	}

	public void set_ComponentCascadeDelete(ComponentCascadeDeleteAction action) {
		pendingCascade = true;
	}

	public void delete() {
		deletePending = true;
	}

	@Override
	public void save(RefreshMode mode) {
		if (record == null) {
			DocumentRecord parentRecord = parent.os.documents.get(parent.id);
			DocumentRecord childRecord = child.os.documents.get(child.id);
			if (parentRecord == null || childRecord == null) {
				throw notFound(parentRecord == null ? parent.id : child.id);
			}
			record = new LinkRecord(id, parent.os, parentRecord.series, childRecord.series);
			record.order = pendingOrder != null ? pendingOrder : domain.nextOrder(parentRecord.series);
			domain.links.add(record);
		} else if (!domain.links.contains(record)) {
			throw notFound(id);
		} else if (pendingOrder != null) {
			record.order = pendingOrder;
		}
		record.cascade |= pendingCascade;
		pendingOrder = null;
		pendingCascade = false;
		if (deletePending) {
			deletePending = false;
			domain.links.remove(record);
		}
	}
}
