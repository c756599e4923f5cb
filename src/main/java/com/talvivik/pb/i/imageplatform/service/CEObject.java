/*
 * Base holder for the state shared by Content Engine wrapper objects: the session, the domain
 * taken from it, an object store, a fetched document and a CEID string. Subclasses fill the object
 * store and document through the protected setters after construction.
 */
package com.talvivik.pb.i.imageplatform.service;

import com.filenet.api.core.Document;
import com.filenet.api.core.Domain;
import com.filenet.api.core.ObjectStore;

public class CEObject {

	protected String CEID;
	protected CESession session;
	protected Domain domain;
	protected ObjectStore objectStore;
	private Document ceDocument;
	
	/**
	 * The domain is read from the session here, so the session must not be null.
	 */
	protected CEObject(CESession session) {
		this.session = session;
		this.domain = session.getDomain();
	}

	protected CESession getSession() {
		return session;
	}

	/**
	 * Replacing the session here leaves the domain taken from the old session in place.
	 */
	protected void setSession(CESession session) {
		this.session = session;
	}

	public String getCEID() {
		return CEID;
	}

	public void setCEID(String cEID) {
		CEID = cEID;
	}

	protected Domain getDomain() {
		return domain;
	}

	protected void setDomain(Domain domain) {
		this.domain = domain;
	}

	protected ObjectStore getObjectStore() {
		return objectStore;
	}

	protected void setObjectStore(ObjectStore objectStore) {
		this.objectStore = objectStore;
	}

	protected Document getCeDocument() {
		return ceDocument;
	}

	protected void setCeDocument(Document ceDocument) {
		this.ceDocument = ceDocument;
	}

}
