/*
 * End-to-end tests of folder content over HTTP: adding, listing, describing, removing, moving and
 * replacing objects, and bookmark shortcuts. Each test makes fresh root folders as alice through
 * folder(), so no folder state is shared between tests, while the object ids and the users alice
 * and carol come from the server's fixed data. items() and content() turn a listing into a map or
 * set keyed by physicalid, and items() checks the reported count against it.
 */
package com.lanvebex.FolderRestServices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import jakarta.json.JsonObject;

class ContentJobsTest {
	/**
	 * Fixed object ids known to the server. The assertions below show D02 is a document labelled
	 * Design Notes and D04 a CAD item labelled Bracket.
	 */
	static final String D01 = "D0000000000000000000000000000001", D02 = "D0000000000000000000000000000002", D04 = "D0000000000000000000000000000004";
	static final String D10 = "D0000000000000000000000000000010", D11 = "D0000000000000000000000000000011";
	/**
	 * Used as an object whose type the server refuses to put in a folder.
	 */
	static final String ROUTE = "E0000000000000000000000000000001";

	/**
	 * Each call makes a new root titled T4 and adds all docs in one request as a comma-separated
	 * IDs string; that add must succeed.
	 */
	private static String folder(String... docs) {
		String id = Api.createFolder("alice", null, "T4");
		if (docs.length > 0)
			assertEquals("success", add("alice", id, String.join(",", docs)).getString("status"));
		return id;
	}

	/**
	 * Adding answers HTTP 200 even when it fails, so only the status code is checked here and the
	 * outcome is read from the JSON body.
	 */
	private static JsonObject add(String user, String folder, String ids) {
		Api.Response r = Api.post("/" + folder + "/content", user, "{\"IDs\":\"" + ids + "\"}");
		assertEquals(200, r.status());
		return r.json();
	}

	/** physicalid -> item of the folder's listing. */
	private static Map<String, JsonObject> items(JsonObject listing) {
		Map<String, JsonObject> m = new HashMap<>();
		listing.getJsonArray("content").forEach(v -> m.put(v.asJsonObject().getString("id"), v.asJsonObject()));
		// The count comes back as a string and is compared with the number of distinct ids, so a
		// listing that repeats an id fails here.
		assertEquals(Integer.toString(m.size()), listing.getJsonObject("count").getString("count"));
		return m;
	}

	private static Set<String> content(String folder) {
		// Content=Content lists only objects, which is why the sub-folder and shortcut tests
		// switch to Content=All to see folders.
		return items(Api.get("/" + folder + "/content?Content=Content", "alice").json()).keySet();
	}

	@Test
	void addContentCountsAddedAndPresentAndMapsFailures() {
		String f = folder();
		JsonObject r = add("alice", f, D10 + "," + D01);
		assertEquals(2, r.getInt("objectsAdded"));
		// D01 is already linked and D02 is new, which gives objectsAdded 1 and
		// objectsAlreadyPresent 1.
		r = add("alice", f, D01 + "," + D02);
		assertEquals(1, r.getInt("objectsAdded"));
		assertEquals(1, r.getInt("objectsAlreadyPresent"));
		assertEquals(Set.of(D10, D01, D02), content(f));

		// Each refused add below is expected to leave the folder's content as it was, which is
		// checked after the last one.
		assertEquals("Objects of this type cannot be added to a folder.", add("alice", f, ROUTE).getString("error"));
		r = add("carol", f, D11);
		assertEquals("failure", r.getString("status"));
		assertEquals("You do not have the right to add content to this folder.", r.getString("error"));
		assertEquals("The object does not exist.", add("alice", f, "D0000000000000000000000000000099").getString("error"));
		assertEquals(Set.of(D10, D01, D02), content(f));
		// An unknown folder id is refused with HTTP 400, unlike the 200 failures above.
		assertEquals(400, Api.post("/F0000000000000000000000000000099/content", "alice", "{\"IDs\":\"" + D11 + "\"}").status());
	}

	@Test
	void listContentCarriesDocumentCadAndExtraFields() {
		String f = folder(D02, D04);
		String sub = Api.createFolder("alice", f, "T4sub");
		Map<String, JsonObject> m = items(Api.get("/" + f + "/content?Content=Content", "alice").json());
		assertEquals(Set.of(D02, D04), m.keySet());
		JsonObject doc = m.get(D02), cad = m.get(D04);
		assertEquals("Design Notes", doc.getString("label"));
		assertEquals("Engineering Team", doc.getString("project"));
		assertTrue(doc.getBoolean("checkout"));
		assertEquals("FALSE", doc.getString("locked"));
		assertEquals("TRUE", doc.getString("isLastMinorRevision"));
		assertTrue(doc.getString("icon").endsWith("/I_Document.png"));
		assertEquals("TRUE", cad.getString("isDuplicated"));
		assertEquals("bracket.svg", cad.getString("svg"));

		m = items(Api.post("/" + f + "/getContent", "alice",
				"{\"Content\":\"All\",\"select_predicate\":[\"ds6w:docExtension\",\"attribute[Title]\"],\"exceptIds\":[\"" + D04 + "\"]}").json());
		assertEquals(Set.of(D02, sub), m.keySet());
		assertEquals("txt, png", m.get(D02).getString("ds6w:docExtension"));
		assertEquals("Design Notes", m.get(D02).getString("attribute[Title]"));
		assertEquals("BOOKMARK", m.get(sub).getString("folderClassification"));
	}

	@Test
	void contentPropertiesDescribeOneObject() {
		folder(D04);
		// ContentProperties takes the object's own id where a folder id would go. GET returns
		// fixed fields, and POST also returns the requested select_predicate values.
		JsonObject cad = Api.get("/" + D04 + "/ContentProperties", "alice").json();
		assertEquals("Bracket", cad.getString("label"));
		assertEquals("MCAD Model", cad.getString("type"));
		assertEquals("TRUE", cad.getString("isDuplicated"));
		JsonObject doc = Api.post("/" + D02 + "/ContentProperties", "alice", "{\"select_predicate\":[\"attribute[Title]\"]}").json();
		assertEquals("Design Notes", doc.getString("attribute[Title]"));
		assertEquals("DOC-0002", doc.getString("name"));
	}

	@Test
	void removeContentUnlinksObjectsOnlyWithAccess() {
		String f = folder(D10, D01);
		// carol's request is refused. After alice removes D10, ContentProperties still answers
		// 200, so removing unlinks the object without deleting it.
		JsonObject r = Api.post("/" + f + "/removecontent", "carol", "{\"IDs\":\"" + D10 + "\"}").json();
		assertEquals("You do not have the right to remove content from this folder.", r.getString("error"));
		r = Api.post("/" + f + "/removecontent", "alice", "{\"IDs\":\"" + D10 + "\"}").json();
		assertEquals("success", r.getString("status"));
		assertEquals(Set.of(D01), content(f));
		assertEquals(200, Api.get("/" + D10 + "/ContentProperties", "alice").status());
	}

	@Test
	void removeOneObjectFromSeveralFolders() {
		String f1 = folder(D01, D10), f2 = folder(D01);
		// One request takes D01 out of both folders, leaving f2 empty.
		JsonObject r = Api.post("/removecontent", "alice", "{\"ObjectID\":\"" + D01 + "\",\"FolderIDs\":\"" + f1 + "," + f2 + "\"}").json();
		assertEquals("success", r.getString("status"));
		assertEquals(Set.of(D10), content(f1));
		assertEquals(Set.of(), content(f2));
	}

	@Test
	void moveContentSkipsObjectsAlreadyInTarget() {
		String source = folder(D10, D01), target = folder(D01);
		// D10 moves from source to target. D01, already in target, is only counted and stays in
		// source, which then still holds it.
		JsonObject r = Api.call("PUT", "/" + target + "/content", "alice", "{\"IDs\":\"" + D10 + "," + D01 + "\",\"SourceFolderId\":\"" + source + "\"}").json();
		assertEquals(1, r.getInt("objectsMoved"));
		assertEquals(1, r.getInt("objectsAlreadyPresent"));
		assertEquals(Set.of(D10, D01), content(target));
		assertEquals(Set.of(D01), content(source));
		r = Api.call("PUT", "/" + source + "/content", "carol", "{\"IDs\":\"" + D10 + "\",\"SourceFolderId\":\"" + target + "\"}").json();
		assertEquals("You do not have the right to add content to this folder.", r.getString("error"));
	}

	@Test
	void replaceByContentSwapsObjects() {
		String f = folder(D11, D01);
		// replacablecontent maps each removed id to the object put in its place.
		JsonObject r = Api.call("PUT", "/" + f + "/replacebycontent", "alice", "{\"IDsRemoved\":\"" + D11 + "\",\"IDsAdded\":\"" + D10 + "\"}").json();
		assertEquals("success", r.getString("status"));
		assertEquals(D10, r.getJsonObject("replacablecontent").getJsonObject(D11).getString("id"));
		assertEquals(1, r.getInt("noObjectsReplaced"));
		assertEquals(Set.of(D10, D01), content(f));

		r = Api.call("PUT", "/" + f + "/replacebycontent", "alice", "{\"IDsRemoved\":\"" + D10 + "\",\"IDsAdded\":\"D0000000000000000000000000000099\"}").json();
		assertEquals("The object does not exist.", r.getString("error"));
		// With two ids to remove and one to add the call fails, and the folder keeps both objects
		// it had.
		r = Api.call("PUT", "/" + f + "/replacebycontent", "alice", "{\"IDsRemoved\":\"" + D10 + "," + D01 + "\",\"IDsAdded\":\"" + D11 + "\"}").json();
		assertEquals("failure", r.getString("status"));
		assertEquals(Set.of(D10, D01), content(f));
	}

	@Test
	void shortcutsShowWithAllAndAreRemovedAsLinkedFolders() {
		String source = folder(D01), target = folder();
		// The shortcut from source to target shows only in the Content=All listing, marked
		// isLinkedFolder TRUE. Removing it with isLinkedFolder TRUE drops the shortcut and leaves
		// D01 in place.
		Api.Response r = Api.post("/AddBookmarkShortcut", "alice", "{\"input_physical_ids\":{\"sourceID\":\"" + source + "\",\"targetID\":[\"" + target + "\"]}}");
		assertEquals("SUCCESS", r.json().getString("folder"));
		Map<String, JsonObject> m = items(Api.get("/" + source + "/content?Content=All", "alice").json());
		assertEquals("TRUE", m.get(target).getString("isLinkedFolder"));
		assertEquals(Set.of(D01), content(source));

		Api.post("/" + source + "/removecontent", "alice", "{\"IDs\":\"" + target + "\",\"isLinkedFolder\":\"TRUE\"}");
		assertFalse(items(Api.get("/" + source + "/content?Content=All", "alice").json()).containsKey(target));
		assertEquals(Set.of(D01), content(source));
	}
}
