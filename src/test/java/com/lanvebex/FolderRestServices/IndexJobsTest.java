/*
 * Exercises the index-backed folder endpoints through Api against one set of folders, links and
 * documents that data() builds once and the tests share. The tree, cloudView and ids helpers post
 * a request and reduce the JSON answer to a set or list. A set is used where order does not
 * matter, and a list where the sort order is what is being checked. The constants name objects
 * that must already hold specific content before data() runs. The static fields are only valid
 * after the BeforeAll method has filled them.
 */
package com.lanvebex.FolderRestServices;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import matrix.db.Context;
import standin.Db;

/** Jobs served through the search index: folder tree, cloud-view content, filtered content, filter, all links. */
class IndexJobsTest {
	/**
	 * Objects expected to exist beforehand. For example, SPECS must hold D1 and D2 and also show
	 * ARCHIVE, but ARCHIVE appears only when bookmarks are included.
	 */
	private static final String PROJECTS = "F0000000000000000000000000000001", SPECS = "F0000000000000000000000000000002",
			SHARED = "F0000000000000000000000000000005", D1 = "D0000000000000000000000000000001", D2 = "D0000000000000000000000000000002",
			ARCHIVE = "F0000000000000000000000000000004", MARKETING_DOC = "D0000000000000000000000000000005";
	private static String root, sub, assembly, part, product;

	/** A root with a sub-folder holding a link, and a sub-folder holding a shortcut, an assembly and its part (a structure). */
	@BeforeAll
	static void data() throws Exception {
		// root is top-level because its parent is null; sub and product become its children, so
		// expanding root yields three labels at levels 1 and 2.
		root = Api.createFolder("alice", null, "T7 Tree");
		sub = Api.createFolder("alice", root, "T7 Linked");
		// Adds exactly one link under sub. getAllLinksParsesTheLinksUnderTheRoots expects this
		// uri, service and display name back, with sub as the owner.
		Api.post("/" + sub + "/addlinkedcontent", "alice", "{\"data\":{\"items\":[{\"objectId\":\"https://127.0.0.1/t7\",\"serviceId\":\"svc\",\"displayName\":\"T7\"}]}}");
		product = Api.createFolder("alice", root, "T7 Product");
		// The shortcut from product to SHARED is why SHARED appears in product's cloud-view
		// content only with bookmarks=true.
		Api.post("/AddBookmarkShortcut", "alice", "{\"input_physical_ids\":{\"sourceID\":\"" + product + "\",\"targetID\":[\"" + SHARED + "\"]}}");
		Db db = Db.db();
		Context ctx = new Context("alice");
		// The nanoTime suffix gives each created name a distinct value.
		Db.Obj a = db.create(ctx, "Document", "T7-ASM-" + System.nanoTime(), "A", "Document Release");
		Db.Obj p = db.create(ctx, "Document", "T7-PRT-" + System.nanoTime(), "A", "Document Release");
		db.connect(ctx, db.find(product), "Vaulted Objects", a);
		db.connect(ctx, db.find(product), "Vaulted Objects", p);
		// This Sub Component link makes p a component of a. With filter=true only a is returned,
		// so without this connect the filtered assertions would see both.
		db.connect(ctx, a, "Sub Component", p);
		assembly = a.physicalid;
		part = p.physicalid;
	}

	/**
	 * Collects the string under key from every element, so comparisons ignore order and repeats.
	 */
	private static Set<String> ids(JsonArray a, String key) {
		return a.stream().map(v -> v.asJsonObject().getString(key)).collect(Collectors.toSet());
	}

	/**
	 * The body is a fragment of comma-separated members with no braces. It is appended after
	 * "Read":true inside one object, and a non-200 status fails with the response body as the
	 * message.
	 */
	private static JsonObject tree(String id, String body) {
		Api.Response r = Api.post("/" + id + "/folderTree", "alice", "{\"Read\":true," + body + "}");
		assertEquals(200, r.status(), r.body());
		return r.json();
	}

	@Test
	void folderTreeSearchesRootsPageByPageAndSortsChildren() {
		// Root mode with the explicit roots SHARED and root, one result per page, label ascending,
		// and root to be expanded. Page 1 from start 0 holds SHARED; page 2 from start 1 holds
		// root and its children.
		String roots = "\"isRoot\":\"true\",\"nresults\":1,\"sortOrder\":\"asc\",\"sortMode\":\"ds6w:label\",\"explicitRoots\":[\"" + SHARED + "\",\"" + root
				+ "\"],\"expandList\":\"" + root + "\"";
		// With nresults 1 and two explicit roots, the first page reports nmatches 2 and next_start
		// "1" (a string) as the start of the second page.
		JsonObject page1 = tree("x", roots + ",\"nextStart\":0");
		assertEquals("1", page1.getJsonObject("infos").getString("next_start"));
		assertEquals(2, page1.getJsonObject("infos").getInt("nmatches"));
		assertEquals(List.of(SHARED), page1.getJsonArray("folders").stream().map(f -> f.asJsonObject().getString("id")).toList());
		assertEquals("Shared", page1.getJsonArray("folders").getJsonObject(0).getString("folderClassification"));
		// root is expanded, so its two children follow it at level 2 while root itself is at level
		// 1.
		JsonArray page2 = tree("x", roots + ",\"nextStart\":1").getJsonArray("folders");
		assertEquals(List.of("T7 Tree:1", "T7 Linked:2", "T7 Product:2"), page2.stream().map(f -> f.asJsonObject().getString("label") + ":" + f.asJsonObject().getString("level")).toList());
		// The refine excludes items whose ds6w:responsible is bob. After that, the first folder at
		// start 0 is root rather than SHARED.
		JsonArray refined = tree("x", roots + ",\"nextStart\":0,\"refine\":{\"r\":[{\"sixw\":\"ds6w:responsible\",\"object\":[\"bob\"],\"excluded\":true}]}").getJsonArray("folders");
		assertEquals(root, refined.getJsonObject(0).getString("id"));

		// Non-root mode lists the children of PROJECTS. Descending TreeOrder puts Drawings (order
		// 2) before Specs (order 1), both at level 1.
		JsonArray children = tree(PROJECTS, "\"nresults\":10,\"nextStart\":0,\"sortOrder\":\"desc\",\"sortMode\":\"TreeOrder\"").getJsonArray("folders");
		assertEquals(List.of("Drawings:2:1", "Specs:1:1"), children.stream().map(f -> f.asJsonObject().getString("label") + ":" + f.asJsonObject().getString("TreeOrder") + ":" + f.asJsonObject().getString("level")).toList());

		// A fresh folder with two Bookmark members and one sub-folder, Delta. Sorted by
		// ds6w:description ascending, Delta is expected at index 2, the third place.
		String sorted = Api.createFolder("alice", null, "T7 Sort");
		for (String title : List.of("Alpha", "Beta"))
			Api.post("/create", "alice", "{\"members\":[{\"title\":\"" + title + "\",\"kind\":\"Bookmark\",\"parentId\":\"" + sorted + "\"}]}");
		Api.createFolder("alice", sorted, "Delta");
		children = tree(sorted, "\"nresults\":10,\"nextStart\":0,\"sortOrder\":\"asc\",\"sortMode\":\"ds6w:description\"").getJsonArray("folders");
		assertEquals("Delta", children.getJsonObject(2).getString("label"));
	}

	@Test
	void folderTreeWithoutNresultsFails() {
		// The body is sent without nresults, and the call is expected to fail with 500 instead of
		// falling back to a page size.
		assertEquals(500, Api.post("/" + PROJECTS + "/folderTree", "alice", "{\"Read\":true,\"nextStart\":0,\"sortOrder\":\"asc\"}").status());
	}

	/**
	 * Returns the resourceid of each result for the given filter/bookmarks query string.
	 */
	private static Set<String> cloudView(String folder, String query) {
		Api.Response r = Api.post("/" + folder + "/cloudViewContent?" + query, "alice", "{\"select_object\":[\"physicalid\",\"ds6w:label\"]}");
		assertEquals(200, r.status(), r.body());
		return ids(r.json().getJsonArray("results"), "resourceid");
	}

	@Test
	void cloudViewContentWithAndWithoutShortcutsAndStructureFilter() {
		// bookmarks=true adds shortcut targets (ARCHIVE, SHARED), and filter=true drops part
		// because it is a Sub Component of assembly.
		assertEquals(Set.of(D1, D2, ARCHIVE), cloudView(SPECS, "filter=false&bookmarks=true"));
		assertEquals(Set.of(D1, D2), cloudView(SPECS, "filter=false&bookmarks=false"));
		assertEquals(Set.of(assembly, part, SHARED), cloudView(product, "filter=false&bookmarks=true"));
		assertEquals(Set.of(assembly, part), cloudView(product, "filter=false&bookmarks=false"));
		assertEquals(Set.of(assembly), cloudView(product, "filter=true&bookmarks=false"));
	}

	@Test
	void getContentWithAnnotationFilterDropsSubComponents() {
		// getContent applies the same structure filter as cloud view: both documents without it,
		// only the assembly with it.
		JsonObject all = Api.post("/" + product + "/getContent?filter=false", "alice", "{}").json();
		assertEquals(Set.of(assembly, part), ids(all.getJsonArray("content"), "id"));
		JsonObject filtered = Api.post("/" + product + "/getContent?filter=true", "alice", "{}").json();
		assertEquals(Set.of(assembly), ids(filtered.getJsonArray("content"), "id"));
	}

	@Test
	void filterFolderKeepsOnlyReadableIds() {
		// IDs is one comma-separated string. Each user gets back only the ids they can read: alice
		// gets D1 and dave gets MARKETING_DOC.
		String body = "{\"IDs\":\"" + D1 + "," + MARKETING_DOC + "\"}";
		assertEquals(List.of(D1), Api.post("/" + SPECS + "/filterFolder", "alice", body).json().getJsonArray("physicalId").getValuesAs(jakarta.json.JsonString::getString));
		assertEquals(List.of(MARKETING_DOC), Api.post("/" + SPECS + "/filterFolder", "dave", body).json().getJsonArray("physicalId").getValuesAs(jakarta.json.JsonString::getString));
	}

	@Test
	void getAllLinksParsesTheLinksUnderTheRoots() {
		// Only root is given, yet the one link added under sub in data() is found, so links under
		// descendants count and owner names the folder that holds the link.
		JsonArray contents = Api.post("/getAllLinks", "alice", "{\"rootIds\":[\"" + root + "\"]}").json().getJsonArray("contents");
		assertEquals(1, contents.size());
		JsonObject link = contents.getJsonObject(0);
		assertEquals(List.of("https://127.0.0.1/t7", "svc", "T7", sub), List.of(link.getString("uri"), link.getString("service"), link.getString("appdata"), link.getString("owner")));
	}
}
