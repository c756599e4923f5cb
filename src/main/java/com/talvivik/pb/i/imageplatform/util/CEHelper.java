package com.talvivik.pb.i.imageplatform.util;

import com.filenet.api.admin.StorageArea;
import com.filenet.api.collection.ContentElementList;
import com.filenet.api.collection.DocumentSet;
import com.filenet.api.collection.RepositoryRowSet;
import com.filenet.api.constants.AutoClassify;
import com.filenet.api.constants.AutoUniqueName;
import com.filenet.api.constants.CheckinType;
import com.filenet.api.constants.ComponentCascadeDeleteAction;
import com.filenet.api.constants.ComponentRelationshipType;
import com.filenet.api.constants.CompoundDocumentState;
import com.filenet.api.constants.DefineSecurityParentage;
import com.filenet.api.constants.MergeMode;
import com.filenet.api.constants.RefreshMode;
import com.filenet.api.constants.ReservationType;
import com.filenet.api.constants.VersionBindType;
import com.filenet.api.core.ComponentRelationship;
import com.filenet.api.core.Containable;
import com.filenet.api.core.ContentTransfer;
import com.filenet.api.core.CustomObject;
import com.filenet.api.core.Document;
import com.filenet.api.core.Domain;
import com.filenet.api.core.Factory;
import com.filenet.api.core.Folder;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.core.ReferentialContainmentRelationship;
import com.filenet.api.core.UpdatingBatch;
import com.filenet.api.core.VersionSeries;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.property.FilterElement;
import com.filenet.api.property.Properties;
import com.filenet.api.property.Property;
import com.filenet.api.property.PropertyFilter;
import com.filenet.api.query.RepositoryRow;
import com.filenet.api.query.SearchSQL;
import com.filenet.api.query.SearchScope;
import com.filenet.api.util.Id;
import com.talvivik.pb.i.imageplatform.service.ConfigurationManager;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.log4j.Logger;

public class CEHelper {
	private static Logger logger = Logger.getLogger(CEHelper.class);

	public CEHelper() {
	}

	/**
	 * Does nothing.
	 * 
	 * @param domain
	 * @param os
	 * @param containingFolder
	 * @param contentStream
	 */
	public static void upload(Domain domain, ObjectStore os,
			String containingFolder, InputStream contentStream) {
	}

	/**
	 * Returns the folder at the given path, creating its last path segment when it does not exist
	 * yet. Any creation is saved at once, not in a batch.
	 */
	public static Folder getOrCreateFolder(ObjectStore os, String folderFullPathName) {

		PropertyFilter pf = new PropertyFilter();
		pf.addIncludeProperty(new FilterElement(null, null, null, "Id", null));
		pf.addIncludeProperty(new FilterElement(null, null, null, "FolderName",
				null));

		Folder folder = null;
		try {
			//Fetch the existing folder instance first.
			folder = Factory.Folder.fetchInstance(os, folderFullPathName, pf);
		} catch (EngineRuntimeException ere) {
		    // Only "not found" falls through to creation; every other fetch error goes to the
		    // caller.
		    if (ere.getExceptionCode() != ExceptionCode.E_OBJECT_NOT_FOUND) {
			logger.error("Fetching Folder failed in CE server", ere);
			throw ere;
		    }
		}
		if (folder != null) {
		    return folder;
		}
		
		//if the folder not exists, then create it. 
		int lastSlash = folderFullPathName.lastIndexOf("/");
		// Splits the path at the last slash, e.g. "/A/B" gives lastSlash 2, folderPath "/A/" and
		// folderName "B".
		String folderPath = folderFullPathName.substring(0, lastSlash + 1);
		// A path without a slash, e.g. "B", gives an empty parent path here, so the root folder is
		// used as the parent.
		if (lastSlash == -1) {
			folderPath = "/";
		}
		String folderName = folderFullPathName.substring(lastSlash + 1,
				folderFullPathName.length());
		folder = Factory.Folder.createInstance(os, null);
		// The parent is referenced by path without a fetch, and only one level is created, so the
		// parent folder must already exist.
		Folder rootFolder = Factory.Folder.getInstance(os,
				null, folderPath);
		folder.set_Parent(rootFolder);
		folder.set_FolderName(folderName);
		try {
			folder.save(RefreshMode.REFRESH);
		} catch (EngineRuntimeException ere) {
			ExceptionCode code = ere.getExceptionCode();
			// Another client created the same folder between our fetch and our save, so wait a
			// moment and fetch it again.
			if (code == ExceptionCode.E_NOT_UNIQUE) {
				//The folder might be created just before by other applications.
				logger.warn("It seems the Folder " + folderName + " exists, ignore creating.");
				//wait for 1 second.
				try {
					Thread.sleep(1000); 
				} catch (InterruptedException e) {
					e.printStackTrace();
					Thread.currentThread().interrupt();
				}
				//Try to fetch the folder object again.
				folder = Factory.Folder.fetchInstance(os, folderFullPathName, pf);
				// If the second fetch gives nothing, the original not-unique error is rethrown.
				if (folder != null) {
				    return folder;
				} else {
				    logger.error("Both Fetch and Ceate Folder failed in CE server", ere);
				    throw ere;
				}
			} else {
			    logger.error("Ceating Folder failed in CE server", ere);
			    throw ere;
			}
		}
		
		return folder;
	}

	/**
	 * File a Document or CustomObject in the directory under the Objectstore's
	 * root Folder. The path of the containing Folder is the input parameter.
	 *
	 * @param os
	 * @param o
	 *            The Document or CustomObject to be filed.
	 * @param docName
	 *            Name of instance of Document or CustomObject in folder.
	 * @param folderPath
	 *            Pathname of the containing Folder for the Document or
	 *            CustomObject
	 */
	public static void fileObject(ObjectStore os, Containable o, String docName,
			String folderPath) {
		Folder folder = getOrCreateFolder(os, folderPath);

		fileObject(os, o, docName, folder);
	}

	/**
	 * File a Document or CustomObject in the directory under the Objectstore's
	 * root Folder. The path of the containing Folder is the input parameter.
	 *
	 * @param os
	 * @param o
	 *            The Document or CustomObject to be filed.
	 * @param docName
	 *            Name of instance of Document or CustomObject in folder.
	 * @param folderPath
	 *            Pathname of the containing Folder for the Document or
	 *            CustomObject
	 * @param batch
	 */
	public static void fileObject(ObjectStore os, Containable o, String docName,
			String folderPath, UpdatingBatch batch) {
		// The folder is fetched or created and saved right away, outside the batch, so it stays
		// even if the batch later fails.
		Folder folder = getOrCreateFolder(os, folderPath);

		fileObject(os, o, docName, folder, batch);
	}

	/**
	 * File a Document or CustomObject in the input Folder.
	 *
	 * @param folder
	 */
	public static void fileObject(ObjectStore os, Containable o, String docName,
			Folder folder) {

		fileObject(os, o, docName, folder, null);
	}

	/**
	 * File a Document or CustomObject in the input Folder.
	 *
	 * @param folder
	 */
	public static void fileObject(ObjectStore os, Containable o, String docName,
			Folder folder, UpdatingBatch batch) {
		ReferentialContainmentRelationship rcr;

		if (o instanceof Document) {
			// AUTO_UNIQUE gives the entry a unique name when docName is already used in the folder
			// instead of failing. The folder does not become the security parent.
			rcr = folder.file((Document) o, AutoUniqueName.AUTO_UNIQUE, docName,
					DefineSecurityParentage.DO_NOT_DEFINE_SECURITY_PARENTAGE);
		}

		else {
			// Any Containable that is not a Document is cast to CustomObject, so other types throw
			// ClassCastException.
			rcr = folder.file((CustomObject) o, AutoUniqueName.AUTO_UNIQUE,
					docName,
					DefineSecurityParentage.DO_NOT_DEFINE_SECURITY_PARENTAGE);
		}

		// With a batch, the filing is saved only when the caller runs updateBatch.
		if (batch != null) {
			batch.add(rcr, null);
		} else {
			rcr.save(RefreshMode.REFRESH);
		}
	}

	private static Document createDocWithContent(InputStream is,
			String mimeType, ObjectStore os, Map<String, Object> properties,
			String docClass, boolean isCompound) {
		Document doc = createDocNoContent(os, properties, docClass, isCompound);

		ContentElementList cel = createContentElements(is, mimeType);

		if (cel != null) {
			doc.set_ContentElements(cel);
		}

		return doc;

	}

	private static Document createDocNoContent(ObjectStore os,
			Map<String, Object> properties, String docClass, boolean isCompound) {
		Document doc = null;

		// An empty class name creates the default Document class; docClass must not be null.
		if (docClass.equals("")) {
			doc = Factory.Document.createInstance(os, null);
		} else {
			doc = Factory.Document.createInstance(os, docClass);
		}

		setProperties(doc, properties);

		if (isCompound) {
			doc.set_CompoundDocumentState(CompoundDocumentState.COMPOUND_DOCUMENT);
		}
		
		// The storage area is chosen here, before the first save.
		setStorageArea(os,doc);
		
		return doc;
	}

	/**
	 * If DAILY_STORAGE_AREA configuration was enabled, then store the ce document to the storage area named after the current date. if not enabled, then use the default value from CE server.
	 * If no storage area with this name exists, the default is kept as well.
	 * @param os
	 * @param doc
	 */
	private static void setStorageArea(ObjectStore os, Document doc) {
		String enabled = ConfigurationManager.getInstance().getConfigValue("DAILY_STORAGE_AREA");
		logger.info("Reading DAILY_STORAGE_AREA configuration value: " + enabled);
		// Only the exact lowercase value "true" turns this on; a missing value or any other text
		// keeps the server's default storage area.
		if (!"true".equals(enabled)) { //using default storage area. 
			logger.info("DAILY_STORAGE_AREA not enabled..");
			return;
		}
		logger.info("DAILY_STORAGE_AREA enabled.");
		// The name is "y", the four-digit year, "m", the two-digit month and "d", the two-digit
		// day of the current date, so month 3 day 5 ends in "m03d05". A new area name, and so a
		// new cache entry, comes up every day.
		String storageAreaName = String.format("y%1$tYm%1$tmd%1$td", Calendar.getInstance());
		
	    StorageArea storageArea = getStorageArea(os, storageAreaName);
	    // When no area with that name exists, the document keeps the default storage area.
	    if (storageArea != null) {
		doc.set_StorageArea(storageArea);
	    }
	}
	
	/**
	 * The synchronized map keeps single get and put calls consistent, but two threads missing at
	 * once both query the server and the later put wins.
	 */
	private static Map<String, StorageArea> storageAreaMap = Collections.synchronizedMap(new HashMap<String, StorageArea>());
	/**
	 * Because the storage area will not be changed frequently, then the storage area is cached in the local cache.
	 * @param os
	 * @param storageAreaName
	 * @return
	 */
	static StorageArea getStorageArea(ObjectStore os, String storageAreaName) {
	    String sOs = os.toString();
	    // The key joins the object store's string form with the area name, so equal names in
	    // different stores get separate entries as long as the stores print differently.
	    String key = sOs + storageAreaName;
	    StorageArea storageArea = storageAreaMap.get(key);
	    
	    // Only areas that were found are cached; a missing area is looked up on the server again
	    // on every call. Entries are never removed.
	    if (storageArea == null) {
		logger.info("StorageArea " + storageAreaName + " not exists in local cache. Fetch from server.");
		String mySQLString = "SELECT  Id FROM StorageArea WHERE DisplayName = '" + storageAreaName + "'";
		SearchSQL sqlObject = new SearchSQL();
		sqlObject.setMaxRecords(1);
		sqlObject.setQueryString(mySQLString);

		SearchScope searchScope = new SearchScope(os);

		// Fetch the results using the SearchSQL object you created
		RepositoryRowSet rowSet = searchScope.fetchRows(sqlObject, null, null,
				new Boolean(true));
		
		Id objectId = null;
		
		// Use the RowSet to access the individual rows and their cells
		Iterator iter = rowSet.iterator();
		// The query is capped at one row, so at most one Id is taken.
		while (iter.hasNext()) {
			RepositoryRow row = (RepositoryRow) iter.next();
			objectId = row.getProperties().get("Id").getIdValue();
		}
		if (objectId != null) {
		    storageArea = Factory.StorageArea.fetchInstance(os, objectId, null);
		    logger.info("StorageArea fetched from server, cache it!");
		    storageAreaMap.put(key, storageArea);
		}
	    } else {
		logger.info("Good! StorageArea " + storageAreaName + " exists in local cache, reuse it.");
	    }
	    return storageArea;
	}

	private static void setProperties(Document doc,
			Map<String, Object> properties) {
		Set<String> keys = properties.keySet();
		Iterator<String> keyIterator = keys.iterator();
		while (keyIterator.hasNext()) {
			String key = keyIterator.next();
			doc.getProperties().putObjectValue(key, properties.get(key));
		}
	}

	/**
	 * Wraps the stream as a single content element. The stream is read when the document is saved,
	 * so it must stay open until then.
	 */
	private static ContentElementList createContentElements(InputStream is, String mimeType) {
		ContentElementList cel = null;

		ContentTransfer ctNew = Factory.ContentTransfer.createInstance();

		ctNew.setCaptureSource(is);
		ctNew.set_ContentType(mimeType);

		cel = Factory.ContentElement.createList();
		cel.add(ctNew);

		return cel;
	}

	/**
	 * Create a Document with content and file it to the target Folder.
	 * 
	 * @param dom
	 * @param os
	 * @param is
	 * @param mimeType
	 * @param properties
	 * @param docClass
	 * @param isCompound
	 * @param docName
	 * @param folderPath
	 * @return
	 */
	public static Document createAndFileDocument(Domain dom, ObjectStore os,
			InputStream is, String mimeType, Map<String, Object> properties,
			String docClass, boolean isCompound, String docName,
			String folderPath) {

		Document doc = createDocWithContent(is, mimeType, os, properties,
				docClass, isCompound);

		// The document is checked in before its first save, so the single save creates it as a
		// released major version.
		doc.checkin(AutoClassify.DO_NOT_AUTO_CLASSIFY,
				CheckinType.MAJOR_VERSION);

		UpdatingBatch ub = UpdatingBatch.createUpdatingBatchInstance(dom,
				RefreshMode.REFRESH);

		// The document is added before its containment relationship, so it exists by the time the
		// filing is saved.
		ub.add(doc, null);

		fileObject(os, doc, docName, folderPath, ub);

		// The document and its filing are committed in one round trip; only the folder creation
		// happened earlier.
		ub.updateBatch();

		return doc;
	}

	/**
	 * Use a UpdatingBatch
	 * 
	 * @param dom
	 * @param os
	 * @param is
	 * @param mimeType
	 * @param properties
	 * @param docClass
	 * @param isCompound
	 * @param docName
	 * @param folderPath
	 * @param batch
	 * @return
	 */
	public static Document createAndFileDocument(Domain dom, ObjectStore os,
			InputStream is, String mimeType, Map<String, Object> properties,
			String docClass, boolean isCompound, String docName,
			String folderPath, UpdatingBatch batch) {

		Document doc = createDocWithContent(is, mimeType, os, properties,
				docClass, isCompound);

		doc.checkin(AutoClassify.DO_NOT_AUTO_CLASSIFY,
				CheckinType.MAJOR_VERSION);

		// Nothing but the folder is saved here; the caller must run updateBatch on the batch.
		batch.add(doc, null);

		fileObject(os, doc, docName, folderPath, batch);

		return doc;
	}

	/**
	 * Create a no content doc, then file the doc to a target Folder.
	 * 
	 * @param dom
	 * @param os
	 * @param properties
	 * @param docClass
	 * @param isCompound
	 * @param docName
	 * @param folderPath
	 * @return
	 */
	public static Document createAndFileDocument(Domain dom, ObjectStore os,
			Map<String, Object> properties, String docClass,
			boolean isCompound, String docName, String folderPath) {

		Document doc = createDocNoContent(os, properties, docClass, isCompound);

		doc.checkin(AutoClassify.DO_NOT_AUTO_CLASSIFY,
				CheckinType.MAJOR_VERSION);

		UpdatingBatch ub = UpdatingBatch.createUpdatingBatchInstance(dom,
				RefreshMode.REFRESH);

		ub.add(doc, null);

		fileObject(os, doc, docName, folderPath, ub);

		ub.updateBatch();

		return doc;
	}

	/**
	 * Use a UpdatingBatch to update.
	 * 
	 * @param dom
	 * @param os
	 * @param properties
	 * @param docClass
	 * @param isCompound
	 * @param docName
	 * @param folderPath
	 * @param batch
	 * @return
	 */
	public static Document createAndFileDocument(Domain dom, ObjectStore os,
			Map<String, Object> properties, String docClass,
			boolean isCompound, String docName, String folderPath,
			UpdatingBatch batch) {

		Document doc = createDocNoContent(os, properties, docClass, isCompound);

		doc.checkin(AutoClassify.DO_NOT_AUTO_CLASSIFY,
				CheckinType.MAJOR_VERSION);

		batch.add(doc, null);

		fileObject(os, doc, docName, folderPath, batch);

		return doc;
	}

	/**
	 * Check out the document, apply properties and optional new content, and check it in as a new major version.
	 * 
	 * @param os
	 * @param CEID
	 * @param properties
	 * @param is
	 * @return
	 */
	public static Document updateDocument(ObjectStore os, String CEID,
			Map<String, Object> properties, InputStream is) {
		return updateDocument(os, CEID, properties, is, null);
	}

	/**
	 * Check out the document, apply properties and optional new content, and check it in as a new major version.
	 * The checkout is saved immediately; the checkin is added to the batch when one is given.
	 * 
	 * @param os
	 * @param CEID
	 * @param properties
	 * @param is
	 * @param batch
	 * @return
	 */
	public static Document updateDocument(ObjectStore os, String CEID,
			Map<String, Object> properties, InputStream is, UpdatingBatch batch) {

		// getInstance does not go to the server; the document must exist, or the checkout save
		// fails.
		Document doc = Factory.Document.getInstance(os, "Document", new Id(
				CEID));
		doc.checkout(ReservationType.EXCLUSIVE, null, null, null);
		// The checkout is saved at once so the reservation exists on the server. If a given batch
		// is never committed, the document stays checked out.
		doc.save(RefreshMode.REFRESH);

		// The reservation is the new version that receives the properties, the content and the
		// checkin.
		Document res = (Document) doc.get_Reservation();

		setProperties(res, properties);
		
		// With a null stream no content elements are set on the reservation.
		if (is != null) {
			ContentElementList list = Factory.ContentElement.createList();
			ContentTransfer element = Factory.ContentTransfer.createInstance();
			element.setCaptureSource(is);
			list.add(element);
			res.set_ContentElements(list);
		}

		res.checkin(AutoClassify.DO_NOT_AUTO_CLASSIFY,
				CheckinType.MAJOR_VERSION);

		if (batch == null) {
			// The original version is saved before the reservation it refers to.
			doc.save(RefreshMode.REFRESH);
			res.save(RefreshMode.REFRESH);
		} else {
			batch.add(doc, null);
			batch.add(res, null);
		}

		// Returns the version that was checked out, not the newly checked-in version.
		return doc;
	}

	/**
	 * Udpate a document w/ properties.
	 * 
	 * @param os
	 * @param CEID
	 * @param properties
	 * @return
	 */
	public static Document updateDocument(ObjectStore os, String CEID,
			Map<String, Object> properties) {
		return updateDocument(os, CEID, properties, (UpdatingBatch) null);
	}

	/**
	 * Udpate a document w/ properties.
	 * 
	 * @param os
	 * @param CEID
	 * @param properties
	 * @param batch
	 * @return
	 */
	public static Document updateDocument(ObjectStore os, String CEID,
			Map<String, Object> properties, UpdatingBatch batch) {
		Document doc = null;
		// Unlike the content variant, this fetches the document and changes it in place, without
		// making a new version.
		doc = Factory.Document.fetchInstance(os, new Id(CEID), null);
		setProperties(doc, properties);

		if (batch == null) {
			doc.save(RefreshMode.REFRESH);
		} else {
			batch.add(doc, null);
		}

		return doc;
	}

	/**
	 * Deletes only this document version, not its version series.
	 * @param os
	 * @param CEID
	 */
	public static void deleteDocument(ObjectStore os, String CEID) {
		// Only the given version is removed; the other versions of the series remain.
		Document doc = Factory.Document.getInstance(os, "Document", new Id(
				CEID));
		doc.delete();
		// NO_REFRESH because the object no longer exists after the delete.
		doc.save(RefreshMode.NO_REFRESH);
	}

	/**
	 * Use this method to delete the document and its versions.
	 * @param os
	 * @param CEID
	 * @param batch
	 */
	public static void deleteDocument(ObjectStore os, String CEID, UpdatingBatch batch) {
		PropertyFilter pf = new PropertyFilter();
		// Only the VersionSeries property is fetched, as it is the only one needed.
		pf.addIncludeProperty(new FilterElement(null, null, null, "VersionSeries", null));
		Document doc = Factory.Document.fetchInstance(os, CEID, pf);
		VersionSeries verSeries = doc.get_VersionSeries();
		// Deleting the version series removes every version, but only once the caller runs
		// updateBatch.
		verSeries.delete();
		batch.add(verSeries, null);
	}

	/**
	 * Utility method that sets up a compound document relationship. It's a
	 * default, non-sorted relationship.
	 * 
	 * @param os
	 * @param parent
	 * @param child
	 * @param batch
	 */
	public static ComponentRelationship setupCompoundRelationship(ObjectStore os,
			Document parent, Document child, UpdatingBatch batch) {

		ComponentRelationship cr = Factory.ComponentRelationship
				.createInstance(os, null);

		cr.set_ParentComponent(parent);
		cr.set_ChildComponent(child);

		// The child bound is always the latest major version of the child, and deleting the parent
		// deletes the child too.
		cr.set_ComponentRelationshipType(ComponentRelationshipType.DYNAMIC_CR);
		cr.set_VersionBindType(VersionBindType.LATEST_MAJOR_VERSION);

		cr.set_ComponentCascadeDelete(ComponentCascadeDeleteAction.CASCADE_DELETE);

		batch.add(cr, null);

		return cr;

	}

	/**
	 * Utility method that sets up a compound document relationship. It's a sorted
	 * relationship.
	 * 
	 * @param os
	 * @param parent
	 * @param child
	 * @param order
	 * @param batch
	 */
	public static ComponentRelationship setupCompoundRelationship(ObjectStore os,
			Document parent, Document child, int order, UpdatingBatch batch) {

		ComponentRelationship cr = Factory.ComponentRelationship
				.createInstance(os, null);

		cr.set_ParentComponent(parent);
		cr.set_ChildComponent(child);
		// Sets the position of this child among the parent's children.
		cr.set_ComponentSortOrder(new Integer(order));

		cr.set_ComponentRelationshipType(ComponentRelationshipType.DYNAMIC_CR);
		cr.set_VersionBindType(VersionBindType.LATEST_MAJOR_VERSION);

		cr.set_ComponentCascadeDelete(ComponentCascadeDeleteAction.CASCADE_DELETE);

		batch.add(cr, null);

		return cr;
	}

	public static Document fetchDocumentById(ObjectStore os, String id, List<String> filterProperties) {
		PropertyFilter pf = new PropertyFilter();
		// A null list fetches without a filter; an empty list gives a filter with no included
		// properties.
		if (filterProperties != null) {
			Iterator<String> iterator = filterProperties.iterator();
			while(iterator.hasNext()) {
				pf.addIncludeProperty(new FilterElement(null, null, null, iterator.next(), null));
			}
		} else {
			pf = null;
		}
		
		Id id1 = new Id(id);
		Document doc = Factory.Document.fetchInstance(os, id1, pf);
		return doc;
	}

	/**
	 * Matching is case-insensitive; any unknown extension maps to "text/plain". extName must not
	 * be null.
	 */
	public static String getMimeTypeFromExtName(String extName) {
		String mimeType = "";

		if (extName.equalsIgnoreCase("gif")) {
			mimeType = "image/gif";
		} else if (extName.equalsIgnoreCase("jpg") || extName.equalsIgnoreCase("jpeg")) {
			mimeType = "image/jpeg";
		} else if (extName.equalsIgnoreCase("tif") || extName.equalsIgnoreCase("tiff")) {
			mimeType = "image/tiff";
		} else if (extName.equalsIgnoreCase("mpg") || extName.equalsIgnoreCase("mpeg")) {
			mimeType = "video/mpeg";
		} else if (extName.equalsIgnoreCase("doc")) {
			mimeType = "application/msword";
		} else if (extName.equalsIgnoreCase("pdf")) {
			mimeType = "application/pdf";
		} else if (extName.equalsIgnoreCase("xls")) {
			mimeType = "application/vnd.ms-excel";
		} else if (extName.equalsIgnoreCase("ppt")) {
			mimeType = "application/vnd.ms-powerpoint";
		} else if (extName.equalsIgnoreCase("bmp")) {
			mimeType = "image/bmp";
		} else {
			// ext is such as txt, html, htm ...
			mimeType = "text/plain";
		}

		return mimeType;
	}

	public static ObjectStore getObjectStore(Domain dom, String osName) {
		return Factory.ObjectStore.getInstance(dom, osName);
	}

	public static ObjectStore[] getObjectStores(Domain dom, String[] osNames) {
		// A null or empty name array gives null, not an empty array.
		if (osNames != null && osNames.length != 0) {
			ObjectStore[] objectStores = new ObjectStore[osNames.length];
			for (int i = 0; i < osNames.length; i++) {
				objectStores[i] = Factory.ObjectStore.getInstance(dom, osNames[i]);
			}
			return objectStores;
		} else {
			return null ;
		}

	}

	public static RepositoryRowSet fetchResultsRowSet(ObjectStore os, String select, String from, String where, int rows) {
		RepositoryRowSet rrs = null;
		SearchSQL q = new SearchSQL();
		SearchScope ss = new SearchScope(os);
		q.setSelectList(select); 
		q.setFromClauseInitialValue(from, null, false); 
		// An empty where clause is left out; where must not be null. A row count of 0 means no
		// limit.
		if (!where.equals("")) {
			q.setWhereClause(where); 
		}
		if (rows != 0) {
			q.setMaxRecords(rows); 
		}
		rrs = ss.fetchRows(q, null, null, null); 
		return rrs;
	}

	public static RepositoryRowSet fetchResultsRowSet(ObjectStore[] oss, String select, String from, String where, int rows) {
		RepositoryRowSet rrs = null;
		SearchSQL q = new SearchSQL();
		// INTERSECTION lets the query use only classes and properties that exist in every one of
		// the object stores.
		SearchScope ss = new SearchScope(oss, MergeMode.INTERSECTION);
		q.setSelectList(select); 
		q.setFromClauseInitialValue(from, null, false); 
		if (!where.equals("")) {
		    if (logger.isDebugEnabled()) {
			logger.debug("fetchResultsRowSet(), query condition:<"+where+">.");
		    }
		    q.setWhereClause(where); 
		}
		if (rows != 0) {
			q.setMaxRecords(rows); 
		}
		rrs = ss.fetchRows(q, null, null, null); 
		return rrs;
	}
	
	/**
	 * Collects the string form of every Id-valued property in the RepositoryRowSet.
	 * @param rrs
	 * @return an array list of Id strings, like {F9DDE77D-5491-48E6-9D5D-B99F60EE3FE2}
	 */
	public static ArrayList<String> getCEIdByRepositoryRowSet(RepositoryRowSet rrs) {
		// Every Id-valued column of every row is added, so a row selecting several Id columns adds
		// several entries.
		ArrayList<String> ceids = new ArrayList<String> ();
		Iterator<RepositoryRow> rowIt = rrs.iterator();
		while(rowIt.hasNext()) {
		    RepositoryRow rr = rowIt.next();
		    Properties ps = rr.getProperties();
		    Iterator<Property> propertyIt = ps.iterator();
		    while (propertyIt.hasNext()) {
			Property pt = propertyIt.next();
			Object pValue = pt.getObjectValue();
			if (pValue instanceof Id) {
			    String ceid = ((Id) pValue).toString();
			    if (logger.isDebugEnabled()) {
				logger.debug("getCEIdByRepositoryRowSet(), get a CEID from RepositoryRowSet: " + ceid);
			    }
			    ceids.add(ceid);
			}
		    }
		}
		return ceids;
	}
	
	/**
	 * If the CE Query just set only one parameter, Ex: SELECT TranCode FROM FAB_OutstandingTran WHERE F_K_Origin = 'CNP', then the result would look like: 
	 * "TranCode=PAA"
	 * "TranCode=PAC"
	 * "TranCode=PAM"
	 * "TranCode=PAR"
 	 * the method will return only TranCode Array List: [PAA, PAC, PAM, PAR]
	 * @param rrs
	 * @return
	 */
	public static ArrayList<String> getTranCodeByRepositoryRowSet(RepositoryRowSet rrs) {
		ArrayList<String> ceTranCodes = new ArrayList<String> ();
		Iterator<RepositoryRow> rowIt = rrs.iterator();
		while(rowIt.hasNext()) {
		    RepositoryRow rr = rowIt.next();
		    Properties ps = rr.getProperties();
		    Iterator<Property> propertyIt = ps.iterator();
		    while (propertyIt.hasNext()) {
			Property pt = propertyIt.next();
			String pName = pt.getPropertyName();
			Object pValue = pt.getObjectValue();
			// Only a column named exactly "TranCode" is taken, and its value must be a non-null
			// String.
			if (pName.equals("TranCode")) {
			    String ceTranCode = ((String) pValue).toString();
			    if (logger.isDebugEnabled()) {
				logger.debug("getTranCodeByRepositoryRowSet(), get a trantype from RepositoryRowSet: " + ceTranCode);
			    }
			    ceTranCodes.add(ceTranCode);
			}
		    }
		}
		return ceTranCodes;
	}

	/**
	 * 
	 * @param os
	 * @param parentIdStr
	 * @return child Ids with the format of {F9DDE77D-5491-48E6-9D5D-B99F60EE3FE2}, or null if there are none
	 */
	public static  ArrayList<String> getChildCEId(ObjectStore os, String parentIdStr) { 
		PropertyFilter pf = new PropertyFilter(); 
		FilterElement fele = new FilterElement(null, null, null,"ChildDocuments", null); 
		
		pf.addIncludeProperty(fele); 
		Document parentDoc = Factory.Document.fetchInstance(os, parentIdStr, pf); 
		if (parentDoc == null) {
		    logger.debug("getChildCEId(), the specified CEId cannot found any document in this OS, getChildCEId has to be stopped.");
		    return null;
		}
		DocumentSet ds = parentDoc.get_ChildDocuments(); 
		// Returns null, not an empty list, when the parent has no children.
		if ((ds == null) || ds.isEmpty()) {
			return null;
		}
	
		Iterator<Document> iter = ds.iterator();
		ArrayList<String> childIdStrs = new ArrayList<String> ();
		while (iter.hasNext()){
			Document childDoc = iter.next();
			PropertyFilter pfchild = new PropertyFilter(); 
			pfchild.addIncludeProperty(new FilterElement(null, null,null, "Id", null)); 
			String childIdStr = (childDoc.get_Id()).toString();
			
			childIdStrs.add(childIdStr);
			
		}
		
		return childIdStrs;
	}
	
	/**
	 * Gives "yyyyMMdd", "T", "HHmmss", "Z", e.g. 14:05:09 UTC gives a time part of "T140509Z". Both
	 * parts are in UTC, as the "Z" says.
	 */
	public static String getDateStringForQuery(Date date) {
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd"); 
		sdf1.setTimeZone(TimeZone.getTimeZone("UTC"));
		String strDate = sdf1.format(date);

		SimpleDateFormat sdf2 = new SimpleDateFormat("HHmmss"); 
		sdf2.setTimeZone(TimeZone.getTimeZone("UTC"));
		String strTime = sdf2.format(date);

		return strDate+"T" + strTime+"Z";
	}

	/**
	 * Find with string start/end point respectively
	 * yyyyMMddThhmmssZ from the specified Date date value.
	 * 
	 * @param date
	 */
	public static String[] getDateDurationForQuery(Date date) {		
		Calendar day = Calendar.getInstance();
		day.setTime(date);

		// The day of the JVM's default time zone spans 00:00:00 to 23:59:59, both given in UTC.
		day.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE), 0, 0, 0);
		String startPoint = getDateStringForQuery(day.getTime());
		day.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE), 23, 59, 59);
		String endPoint = getDateStringForQuery(day.getTime());
		String[] duration= {startPoint,endPoint};

		return duration;
	}
	
	public static String getDateStringYYYYMM(Date date) {
		// e.g. July gives a string ending in "-07".
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM"); 
		String strDateMonth = sdf.format(date);

		return strDateMonth;
	}
}
