/*
 * End-to-end tests of folder jobs over HTTP: creating, listing roots and sub-folders, trees,
 * paths, parents, ordering, updates, counts, sub-types and access checks. Most tests build a fresh
 * tree R, A, A1, B through tree(), so the ids are compared by position in the returned array.
 * Other ids, such as DOC1 and the F… ids, refer to fixed server data.
 */
package com.lanvebex.FolderRestServices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import jakarta.json.JsonObject;

/** Folder jobs: create, list, tree, path, parent, order, properties, counts, types, access. */
class FolderJobsTest {
	static final String DOC1 = "D0000000000000000000000000000001";

	/** A root R holding A (holding A1) and B, owned by alice. */
	static String[] tree() {
		// Returns {R, A, A1, B}, with A1 under A and both A and B directly under R.
		String r = Api.createFolder("alice", null, "R");
		String a = Api.createFolder("alice", r, "A");
		return new String[] { r, a, Api.createFolder("alice", a, "A1"), Api.createFolder("alice", r, "B") };
	}

	static List<JsonObject> folders(Api.Response r) {
		// Every folder listing must answer 200, and the body is shown if it does not.
		assertEquals(200, r.status(), r.body());
		return r.json().getJsonArray("folders").getValuesAs(JsonObject.class);
	}

	static List<String> ids(Api.Response r) {
		return folders(r).stream().map(f -> f.getString("id")).toList();
	}

	static String post(String path, String body) {
		// Returns the raw body, for endpoints such as checkCount that answer with a bare value.
		return Api.post(path, "alice", body).body();
	}

	@Test
	void createSetsTypeAttributesAndParent() {
		String r = Api.createFolder("alice", null, "Root");
		// Because parentId is given, the folder is a Workspace Vault; inherited Specific is
		// reported back as inheritedaccess "no".
		String body = post("/create", "{\"members\":[{\"title\":\"Sub\",\"description\":\"dd\",\"kind\":\"Shared\",\"inherited\":\"Specific\",\"parentId\":\"" + r + "\"}]}");
		String s = jakarta.json.Json.createReader(new java.io.StringReader(body)).readObject().getJsonArray("results").getJsonObject(0).getString("physicalid");
		JsonObject root = Api.get("/" + r + "/properties", "alice").json();
		assertEquals("Workspace", root.getString("type"));
		assertEquals("alice", root.getString("owner"));
		JsonObject sub = Api.get("/" + s + "/properties", "alice").json();
		assertEquals(List.of("Workspace Vault", "Sub", "dd", "Shared", "no"), List.of(sub.getString("type"), sub.getString("label"),
				sub.getString("description"), sub.getString("folderClassification"), sub.getString("inheritedaccess")));
		String a1 = Api.createFolder("alice", s, "Deeper");
		assertEquals(s, Api.get("/" + a1 + "/parent", "alice").json().getString("id"));
		// An unknown parentId is refused with 400 and a "does not exist" message.
		Api.Response bad = Api.post("/create", "alice", "{\"members\":[{\"title\":\"x\",\"parentId\":\"FFFF0000000000000000000000000001\"}]}");
		assertEquals(400, bad.status());
		assertTrue(bad.body().contains("does not exist"), bad.body());
	}

	@Test
	void rootsFilterByOwnerCollabSpaceAndType() {
		String r = Api.createFolder("alice", null, "My root");
		// The root's entry includes project, status, responsible and classification, plus an ISO
		// time ending in Z and an absolute icon URL.
		List<JsonObject> all = folders(Api.get("/roots?Owner=alice&CollabSpace=Engineering&Type=All", "alice"));
		JsonObject mine = all.stream().filter(f -> f.getString("id").equals(r)).findFirst().orElseThrow();
		assertEquals(List.of("My root", "Engineering Team", "Workspace", "Active", "Alice Martin", "BOOKMARK"), List.of(mine.getString("label"),
				mine.getString("project"), mine.getString("type"), mine.getString("status"), mine.getString("responsible"), mine.getString("folderClassification")));
		assertTrue(mine.getString("created").endsWith("Z") && mine.getString("icon").startsWith("http"), mine.toString());
		// The Marketing collaborative space filter hides a root made in Engineering.
		assertFalse(ids(Api.get("/roots?Owner=All&CollabSpace=Marketing&Type=All", "alice")).contains(r));
		List<JsonObject> personal = folders(Api.get("/roots?Owner=alice&CollabSpace=All&Type=Personal", "alice"));
		assertTrue(personal.stream().anyMatch(f -> f.getString("id").equals("F0000000000000000000000000000006")), personal.toString());
		assertTrue(personal.stream().allMatch(f -> f.getString("type").equals("Personal Workspace")), personal.toString());
		// bob has no personal roots, while Owner=All lists the same personal roots, in the same
		// order, as Owner=alice.
		assertEquals(List.of(), ids(Api.get("/roots?Owner=bob&CollabSpace=All&Type=Personal", "alice")));
		assertEquals(personal.stream().map(f -> f.getString("id")).toList(), ids(Api.get("/roots?Owner=All&CollabSpace=All&Type=Personal", "alice")));
		// The POST form of roots also returns each select_predicate as a key of the entry.
		JsonObject extra = folders(Api.post("/roots", "alice", "{\"Owner\":\"alice\",\"CollabSpace\":\"All\",\"Type\":\"All\",\"select_predicate\":[\"type.kindof[Workspace]\"]}"))
				.stream().filter(f -> f.getString("id").equals(r)).findFirst().orElseThrow();
		assertEquals("TRUE", extra.getString("type.kindof[Workspace]"));
	}

	@Test
	void subFoldersByLevelCarryRelIdAndTreeOrder() {
		String[] t = tree();
		// Level=1 lists A and B in creation order, each with a 32-character RelId, a TreeOrder, a
		// count and inherited access "yes".
		List<JsonObject> one = folders(Api.get("/" + t[0] + "/folders?Level=1", "alice"));
		assertEquals(List.of(t[1], t[3]), one.stream().map(f -> f.getString("id")).toList());
		for (JsonObject f : one)
			assertTrue(f.getString("RelId").length() == 32 && f.containsKey("TreeOrder") && f.containsKey("count") && f.getString("inheritedaccess").equals("yes"), f.toString());
		// Level=All is depth-first, so A1 comes right after A; Level=2 puts A1 second at level
		// "2", and Level=0 gives the same result as Level=1.
		assertEquals(List.of(t[1], t[2], t[3]), ids(Api.get("/" + t[0] + "/folders?Level=All", "alice")));
		assertEquals("2", folders(Api.get("/" + t[0] + "/folders?Level=2", "alice")).get(1).getString("level"));
		assertEquals(List.of(t[1], t[3]), ids(Api.get("/" + t[0] + "/folders?Level=0", "alice")));
	}

	@Test
	void folderTreeByLevelExpandListAndRoots() {
		String[] t = tree();
		// Either level 2 or expanding A reaches A1, while an empty body lists only R's children.
		assertEquals(List.of(t[1], t[2], t[3]), ids(Api.post("/" + t[0] + "/folderTree", "alice", "{\"level\":\"2\"}")));
		assertEquals(List.of(t[1], t[2], t[3]), ids(Api.post("/" + t[0] + "/folderTree", "alice", "{\"expandList\":\"" + t[1] + "\"}")));
		assertEquals(List.of(t[1], t[3]), ids(Api.post("/" + t[0] + "/folderTree", "alice", "{}")));
		// With isRoot and explicitRoots, R is listed at level 1 and its expanded children at level
		// 2; A1 is absent because A is not expanded.
		List<JsonObject> roots = folders(Api.post("/x/folderTree", "alice", "{\"isRoot\":\"true\",\"explicitRoots\":[\"" + t[0] + "\"],\"expandList\":\"" + t[0] + "\"}"));
		assertEquals(List.of(t[0] + "1", t[1] + "2", t[3] + "2"), roots.stream().map(f -> f.getString("id") + f.getString("level")).toList());
		// Shortcuts from A1 and B to R are created before checking that R is still listed by a
		// plain isRoot call.
		for (String source : List.of(t[2], t[3]))
			Api.post("/AddBookmarkShortcut", "alice", "{\"input_physical_ids\":{\"sourceID\":\"" + source + "\",\"targetID\":[\"" + t[0] + "\"]}}");
		assertTrue(ids(Api.post("/x/folderTree", "alice", "{\"isRoot\":\"true\"}")).contains(t[0]));
	}

	@Test
	void pathParentAndContainers() {
		String[] t = tree();
		// Only folder ids become keys, each holding its chain from the root down; asking only for
		// a document answers 400.
		JsonObject path = Api.post("/path", "alice", "{\"folderIds\":\"" + t[2] + "," + DOC1 + "\"}").json();
		assertEquals(List.of(t[2]), List.copyOf(path.keySet()));
		assertEquals(List.of(t[0], t[1], t[2]), path.getJsonArray(t[2]).getValuesAs(JsonObject.class).stream().map(f -> f.getString("id")).toList());
		assertEquals(400, Api.post("/path", "alice", "{\"folderIds\":\"" + DOC1 + "\"}").status());
		assertEquals(t[1], Api.get("/" + t[2] + "/parent", "alice").json().getString("id"));
		// A root has no parent, so the call reports failure.
		assertEquals("failure", Api.get("/" + t[0] + "/parent", "alice").json().getString("status"));
		// A document's parent path starts at its nearest folder at level 1 and climbs upward.
		JsonObject up = Api.post("/getParentPath", "alice", "{\"IDs\":[\"D0000000000000000000000000000003\"]}").json().getJsonObject("expandData");
		assertEquals(List.of("Archive1", "Specs2", "Projects3"), up.getJsonArray("D0000000000000000000000000000003").getValuesAs(JsonObject.class).stream()
				.map(f -> f.getString("label") + f.getString("level")).toList().subList(0, 3));
		assertTrue(ids(Api.get("/" + DOC1 + "/getRelatedBookmarks", "alice")).contains("F0000000000000000000000000000002"));
	}

	@Test
	void treeOrderPutsMovedFolderBetweenNeighbours() {
		String r = Api.createFolder("alice", null, "Order");
		String a = Api.createFolder("alice", r, "a"), b = Api.createFolder("alice", r, "b"), c = Api.createFolder("alice", r, "c");
		// Sending a, c, b renumbers TreeOrder so that sorting by it puts c between a and b.
		List<JsonObject> list = folders(Api.post("/treeOrder", "alice", "{\"parentFolderId\":\"" + r + "\",\"IDs\":[\"" + a + "\",\"" + c + "\",\"" + b + "\"]}"));
		double[] order = new double[3];
		for (JsonObject f : list)
			order[List.of(a, b, c).indexOf(f.getString("id"))] = Double.parseDouble(f.getString("TreeOrder"));
		assertTrue(order[0] < order[2] && order[2] < order[1], java.util.Arrays.toString(order));
	}

	@Test
	void updateChangesPropertiesInOneTransaction() {
		String f = Api.createFolder("alice", null, "Before");
		assertEquals("After", Api.post("/" + f + "/update", "alice", "{\"Title\":\"After\",\"description\":\"new\"}").json().getString("label"));
		JsonObject read = Api.get("/" + f + "/properties", "alice").json();
		assertEquals(List.of("After", "new"), List.of(read.getString("label"), read.getString("description")));
		// An unknown attribute fails the update with 500, and the Title set in the same request is
		// not kept.
		assertEquals(500, Api.post("/" + f + "/update", "alice", "{\"Title\":\"Lost\",\"NoSuchAttr\":\"x\"}").status());
		assertEquals("After", Api.get("/" + f + "/properties", "alice").json().getString("label"));
	}

	@Test
	void countsFavoritesSubTypesAndConnectAccess() {
		String[] t = tree();
		// The count covers all folders below each id: R has A, A1 and B (3), and adding A's A1
		// gives 4.
		assertEquals("3", post("/checkCount", "{\"physicalIds\":\"" + t[0] + "\"}"));
		assertEquals("4", post("/checkCount", "{\"physicalIds\":\"" + t[0] + "," + t[1] + "\"}"));
		// The malformed id is skipped and only A is described.
		JsonObject fav = Api.post("/favoritesInformation", "alice", "{\"physicalids\":[\"" + t[1] + "\",\"bad!\"]}").json();
		assertEquals(List.of("A"), fav.getJsonArray("results").getValuesAs(JsonObject.class).stream().map(f -> f.getString("label")).toList());
		JsonObject types = Api.post("/getSubTypes", "alice", "{\"types\":[\"Workspace Vault\",\"DOCUMENTS\"]}").json();
		assertEquals("[\"Controlled Folder\"]", types.getJsonArray("Workspace Vault").toString());
		assertTrue(types.getJsonArray("DOCUMENTS").toString().contains("\"Document\""), types.toString());
		String body = "{\"IDs\":[\"" + t[1] + "\"]}";
		// checkConnectAccess puts A under accessData for alice and under noAccessData for carol.
		assertTrue(Api.post("/checkConnectAccess", "alice", body).json().getJsonObject("accessData").containsKey(t[1]));
		assertTrue(Api.post("/checkConnectAccess", "carol", body).json().getJsonObject("noAccessData").containsKey(t[1]));
	}

	@Test
	void idThatIsNoFolderOrBadlyFormedGives400() {
		// A document id answers 400 "is not a folder", and a malformed id answers 400 "target
		// physicalId not valid".
		Api.Response notFolder = Api.get("/" + DOC1 + "/folders", "alice");
		assertEquals(400, notFolder.status());
		assertTrue(notFolder.body().contains("is not a folder"), notFolder.body());
		Api.Response bad = Api.get("/zz/properties", "alice");
		assertEquals(400, bad.status());
		assertTrue(bad.body().contains("target physicalId not valid"), bad.body());
	}
}
