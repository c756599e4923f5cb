/*
 * Tests CEHelper against the "HelperOS" object store reached through a Fixture logon. It covers
 * creating, versioning and deleting documents, making folders, linking compound children, MIME
 * types and query date strings, and placing content in a daily storage area. Each test instance
 * gets its own domain and store handle from the field initializers. Two tests change process-wide
 * state, the default time zone and the ConfigurationManager singleton, and put it back in a
 * finally block so later tests are unaffected.
 */
package com.talvivik.pb.i.imageplatform.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.filenet.api.constants.RefreshMode;
import com.filenet.api.core.Document;
import com.filenet.api.core.Domain;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.core.UpdatingBatch;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.talvivik.pb.i.imageplatform.service.ConfigurationManager;
import com.talvivik.pb.i.imageplatform.service.Fixture;
import com.talvivik.pb.i.imageplatform.service.Transaction;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CEHelperTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Domain domain = Fixture.logon().getDomain();
	private final ObjectStore os = CEHelper.getObjectStore(domain, "HelperOS");

	/**
	 * Returns the Ids of documents matching a raw where clause. Callers build the clause with
	 * titles from Fixture.unique, so only this test's documents match.
	 */
	private ArrayList<String> idsWhere(String where) {
		return CEHelper.getCEIdByRepositoryRowSet(CEHelper.fetchResultsRowSet(os, "Id", "Document", where, 0));
	}

	@Test
	public void createsUpdatesAndDeletesDocuments() {
		String title = Fixture.unique("T");
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("Title", title);
		String first = CEHelper.createAndFileDocument(domain, os, new ByteArrayInputStream("v1".getBytes()),
				"text/plain", properties, "", false, "doc", "/helper").get_Id().toString();

		properties.put("Title", title + "v2");
		CEHelper.updateDocument(os, first, properties, new ByteArrayInputStream("v2".getBytes()));
		// Updating with new content makes a new version with its own Id, found by the new title,
		// while the first version keeps the old title.
		String second = idsWhere("Title = '" + title + "v2'").get(0);
		assertNotEquals(first, second);
		assertEquals(title, CEHelper.fetchDocumentById(os, first, null).getProperties().getStringValue("Title"));

		properties.put("Title", title + "v3");
		// Without content the update changes that version in place, so the same Id now matches the
		// v3 title.
		CEHelper.updateDocument(os, second, properties);
		assertEquals(Arrays.asList(second), idsWhere("Title = '" + title + "v3'"));

		// Deleting the first version by Id leaves the later version in place.
		CEHelper.deleteDocument(os, first);
		assertTrue(idsWhere("Title = '" + title + "'").isEmpty());
		assertEquals(1, idsWhere("Title = '" + title + "v3'").size());
		// Through a batch, the delete takes effect only when updateBatch runs.
		UpdatingBatch batch = UpdatingBatch.createUpdatingBatchInstance(domain, RefreshMode.REFRESH);
		CEHelper.deleteDocument(os, second, batch);
		batch.updateBatch();
		assertTrue(idsWhere("Title = '" + title + "v3'").isEmpty());
	}

	@Test
	public void createsOnlyTheLastFolderOfAPath() {
		String path = "/" + Fixture.unique("F");
		CEHelper.getOrCreateFolder(os, path);
		// A second call with the same path must find the folder rather than fail.
		CEHelper.getOrCreateFolder(os, path);
		CEHelper.getOrCreateFolder(os, path + "/child");
		// Only the last path level is created, so a missing intermediate folder gives
		// E_OBJECT_NOT_FOUND.
		try {
			CEHelper.getOrCreateFolder(os, path + "/missing/child");
			fail("two folder levels created");
		} catch (EngineRuntimeException expected) {
			assertEquals(ExceptionCode.E_OBJECT_NOT_FOUND, expected.getExceptionCode());
		}
	}

	@Test
	public void linksChildrenPlainOrOrdered() {
		Map<String, Object> properties = new HashMap<String, Object>();
		UpdatingBatch batch = UpdatingBatch.createUpdatingBatchInstance(domain, RefreshMode.REFRESH);
		// All three documents and both links are saved together by the single updateBatch call
		// below.
		Document parent = CEHelper.createAndFileDocument(domain, os, properties, "", true, "parent", "/helper", batch);
		Document plain = CEHelper.createAndFileDocument(domain, os, properties, "", false, "plain", "/helper", batch);
		Document ordered = CEHelper.createAndFileDocument(domain, os, properties, "", false, "ordered", "/helper", batch);
		CEHelper.setupCompoundRelationship(os, parent, plain, batch);
		CEHelper.setupCompoundRelationship(os, parent, ordered, 500, batch);
		batch.updateBatch();

		// Children come back in sort order. The link given 500 is listed before the one made
		// without an order, so that one must sort above 500.
		assertEquals(Arrays.asList(ordered.get_Id().toString(), plain.get_Id().toString()),
				CEHelper.getChildCEId(os, parent.get_Id().toString()));
		// A document with no children and an Id not in the store both give null, not an empty
		// list.
		assertNull(CEHelper.getChildCEId(os, plain.get_Id().toString()));
		assertNull(CEHelper.getChildCEId(os, "{00000000-0000-0000-0000-000000000002}"));
	}

	@Test
	public void givesMimeTypesAndDateStringsForQueries() {
		// Extension lookup ignores case, as "JPEG" shows.
		assertEquals("image/jpeg", CEHelper.getMimeTypeFromExtName("JPEG"));
		assertEquals("image/tiff", CEHelper.getMimeTypeFromExtName("tif"));
		assertEquals("text/plain", CEHelper.getMimeTypeFromExtName("txt"));
		TimeZone zone = TimeZone.getDefault();
		// Fixed at Asia/Shanghai, UTC+8, so the expected UTC strings hold on any machine.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
		try {
			// Made after the zone change, so 14:05:09 on 5 July is Shanghai time; minus eight
			// hours gives 20260705T060509Z.
			Calendar time = Calendar.getInstance();
			time.set(2026, Calendar.JULY, 5, 14, 5, 9);
			assertEquals("20260705T060509Z", CEHelper.getDateStringForQuery(time.getTime()));
			// The day range runs from local midnight, 16:00:00Z the day before, to 23:59:59 local,
			// 15:59:59Z.
			assertArrayEquals(new String[] { "20260704T160000Z", "20260705T155959Z" },
					CEHelper.getDateDurationForQuery(time.getTime()));
			assertEquals("2026-07", CEHelper.getDateStringYYYYMM(time.getTime()));
		} finally {
			TimeZone.setDefault(zone);
		}
		// An empty array of store names gives null rather than an empty array.
		assertNull(CEHelper.getObjectStores(domain, new String[0]));
	}

	@Test
	public void putsNewContentInTodaysStorageAreaWhenOneExists() throws Exception {
		ConfigurationManager configuration = ConfigurationManager.getInstance();
		File root = new File(folder.getRoot(), "area");
		// The area name for today's date, e.g. y2026m07d05 for 5 July 2026.
		String today = String.format("y%1$tYm%1$tmd%1$td", Calendar.getInstance());
		new CEUtilities("tester", "secret", configuration.getConfigValue("CEURI"),
				configuration.getConfigValue("SHORTTERMOS")).createFileStorageArea(root.getPath(), today);
		// Switched on only after the area exists, and reset to false in the finally block.
		configuration.setConfigValue("DAILY_STORAGE_AREA", "true");
		try {
			Transaction shortTerm = Fixture.transaction(Fixture.logon(), "9999", "short page");
			shortTerm.save();
			Transaction midTerm = Fixture.transaction(Fixture.logon(), "2001", "mid page");
			midTerm.save();

			// Short-term content is written under today's area in a file named by the image's
			// CEID; the mid-term transaction's content is not.
			File content = new File(root, shortTerm.getVoucherImages().get(0).getCEID());
			assertEquals("short page", new String(Files.readAllBytes(content.toPath())));
			assertFalse(new File(root, midTerm.getVoucherImages().get(0).getCEID()).exists());
			// The stored page still reads back through the transaction's CEID.
			assertEquals(Arrays.asList("short page"), Fixture.pages(Fixture.logon(), shortTerm.getCEID()));
		} finally {
			configuration.setConfigValue("DAILY_STORAGE_AREA", "false");
		}
	}
}
