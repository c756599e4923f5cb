/*
 * Part of the Content Engine stand-in (stubs/), written from this project's calls, not from IBM's API.
 * Makes and finds the engine's objects. createInstance gives a new object, with its Id, that exists
 * once saved; fetchInstance looks the object up; getInstance looks nothing up.
 */
package com.filenet.api.core;

import com.filenet.api.property.PropertyFilter;
import com.filenet.api.util.Id;

public class Factory {

	public static class Connection {
		public static com.filenet.api.core.Connection getConnection(String uri) {
			return new com.filenet.api.core.Connection(uri);
		}
	}

	public static class Domain {
		/**
		 * Connection and name are ignored, and every call gives the one shared Domain.ENGINE,
		 * where the real factory fetches the named domain through the connection.
		 */
		public static com.filenet.api.core.Domain fetchInstance(com.filenet.api.core.Connection connection,
				String name, PropertyFilter filter) {
			return com.filenet.api.core.Domain.ENGINE;
		}
	}

	public static class ObjectStore {
		public static com.filenet.api.core.ObjectStore fetchInstance(com.filenet.api.core.Domain domain,
				String name, PropertyFilter filter) {
			return domain.store(name);
		}

		public static com.filenet.api.core.ObjectStore getInstance(com.filenet.api.core.Domain domain, String name) {
			return domain.store(name);
		}
	}

	public static class Folder {
		public static com.filenet.api.core.Folder fetchInstance(com.filenet.api.core.ObjectStore os, String path,
				PropertyFilter filter) {
			if (!os.folders.containsKey(path)) {
				throw EngineObject.notFound(path);
			}
			return new com.filenet.api.core.Folder(os, path);
		}

		/**
		 * The class name is ignored here, as it is for ComponentRelationship and FileStorageArea
		 * below, where the real factory makes an object of the named class.
		 */
		public static com.filenet.api.core.Folder createInstance(com.filenet.api.core.ObjectStore os, String className) {
			return new com.filenet.api.core.Folder(os, null);
		}

		public static com.filenet.api.core.Folder getInstance(com.filenet.api.core.ObjectStore os, String className,
				String path) {
			return new com.filenet.api.core.Folder(os, path);
		}
	}

	public static class Document {
		/** A null class gives a plain Document. */
		public static com.filenet.api.core.Document createInstance(com.filenet.api.core.ObjectStore os,
				String className) {
			return new com.filenet.api.core.Document(os, EngineObject.newId(),
					className == null ? "Document" : className, true);
		}

		/** Throws E_OBJECT_NOT_FOUND when this store holds no such document. */
		public static com.filenet.api.core.Document fetchInstance(com.filenet.api.core.ObjectStore os, Id id,
				PropertyFilter filter) {
			DocumentRecord record = os.documents.get(id);
			if (record == null) {
				throw EngineObject.notFound(id);
			}
			return com.filenet.api.core.Document.of(record);
		}

		/** Gives null when this store holds no such document. */
		public static com.filenet.api.core.Document fetchInstance(com.filenet.api.core.ObjectStore os, String id,
				PropertyFilter filter) {
			// The string is read only as an Id, while the real factory also takes a path to the
			// document.
			return com.filenet.api.core.Document.of(os.documents.get(new Id(id)));
		}

		public static com.filenet.api.core.Document getInstance(com.filenet.api.core.ObjectStore os,
				String className, Id id) {
			return new com.filenet.api.core.Document(os, id, className, false);
		}
	}

	public static class ComponentRelationship {
		public static com.filenet.api.core.ComponentRelationship createInstance(com.filenet.api.core.ObjectStore os,
				String className) {
			return new com.filenet.api.core.ComponentRelationship(os.domain);
		}
	}

	public static class ContentTransfer {
		public static com.filenet.api.core.ContentTransfer createInstance() {
			return new com.filenet.api.core.ContentTransfer(null, null);
		}
	}

	public static class ContentElement {
		public static com.filenet.api.collection.ContentElementList createList() {
			return new com.filenet.api.collection.ContentElementList();
		}
	}

	public static class StorageArea {
		public static com.filenet.api.admin.StorageArea fetchInstance(com.filenet.api.core.ObjectStore os, Id id,
				PropertyFilter filter) {
			for (com.filenet.api.admin.StorageArea area : os.storageAreas) {
				if (area.id.equals(id)) {
					return area;
				}
			}
			throw EngineObject.notFound(id);
		}
	}

	public static class FileStorageArea {
		public static com.filenet.api.admin.FileStorageArea createInstance(com.filenet.api.core.ObjectStore os,
				String className) {
			return new com.filenet.api.admin.FileStorageArea(os);
		}
	}
}
