/*
 * Calls server-side plug-ins by class name through PluginHost and checks their JSON answers
 * against REST listings and the object store. The helpers build the host request (plugin, entry,
 * user, input), the data array of physical ids, folder-creation inputs and shared folders, so each
 * test states only ids and expected results. The tests cover folder creation and its refusals, the
 * new-application adapter, lifecycle delete, revise and duplicate entries, and the folder icons.
 * The D constants name documents that must exist before the tests run.
 */
package com.lanvebex.FolderRestServices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import standin.Db;
import standin.PluginHost;

class PluginsTest {
	/**
	 * Fully qualified plug-in class names; LC is a prefix completed with an object kind, as in LC
	 * + "Document".
	 */
	static final String PKG = "com.lanvebex.", NF = PKG + "FolderRestServices.util.FolderNGServices_newfolder",
			PLM = PKG + "FolderRestServices.util.FolderNGServices_PLMNewFolder", LC = PKG + "vplm.modeler.dmt.implementation.LifecycleServicesItf_";
	static final String D12 = "D0000000000000000000000000000012", D13 = "D0000000000000000000000000000013", D14 = "D0000000000000000000000000000014",
			D15 = "D0000000000000000000000000000015";

	private static JSONObject call(String plugin, String entry, String user, String input) throws Exception {
		return new JSONObject(PluginHost.call(new JSONObject().put("plugin", plugin).put("entry", entry).put("user", user).put("input", new JSONObject(input))));
	}

	private static String data(String... ids) {
		StringBuilder b = new StringBuilder("{\"data\":[");
		for (String id : ids)
			b.append(b.length() > 9 ? "," : "").append("{\"physicalid\":\"").append(id).append("\"}");
		return b.append("]}").toString();
	}

	private static JSONObject newFolder(String user, String current, String title) throws Exception {
		// current may also be a section name or "undefined"; the refusal tests pass
		// FolderSection_favorite and FolderSection_Trash here.
		return call(NF, "createContent", user, "{\"_CurrentFolderID\":\"" + current + "\",\"_Title\":\"" + title + "\",\"_fileName\":\"f.txt\"}");
	}

	private static String sharedFolder(String parent, String title) {
		// With a null parent the folder is created at top level; otherwise parentId is added.
		// Either way the folder's physicalid is returned.
		String p = parent == null ? "" : ",\"parentId\":\"" + parent + "\"";
		return Api.post("/create", "alice", "{\"members\":[{\"title\":\"" + title + "\",\"kind\":\"Shared\",\"inherited\":\"Inherited\"" + p + "}]}").json()
				.getJsonArray("results").getJsonObject(0).getString("physicalid");
	}

	private static JSONObject properties(String id) {
		return new JSONObject(Api.get("/" + id + "/properties", "alice").body());
	}

	@Test
	void createContentMakesATitledFolderWithAProperClassification() throws Exception {
		// The new folder's classification follows its parent: Shared under a Shared folder, and
		// Bookmark at top level when the current folder is "undefined".
		JSONObject r = newFolder("alice", sharedFolder(null, "T8 Shared"), "Minutes");
		assertTrue(r.getBoolean("succeeded"));
		JSONObject p = properties(r.getString("id"));
		assertEquals("Minutes", p.getString("label"));
		assertEquals("Shared", p.getString("folderClassification"));
		assertEquals("Bookmark", properties(newFolder("alice", "undefined", "T8 Top").getString("id")).getString("folderClassification"));
	}

	@Test
	void createContentRefusals() throws Exception {
		assertEquals("A folder cannot be created under a favorite.", newFolder("alice", "FolderSection_favorite", "x").getString("message"));
		assertEquals("A folder cannot be created under a deleted folder.", newFolder("alice", "FolderSection_Trash", "x").getString("message"));
		// A document id given as the current folder is refused with a generic message rather than
		// a specific one.
		JSONObject r = newFolder("alice", D12, "x");
		assertFalse(r.getBoolean("succeeded"));
		assertEquals("The folder could not be created.", r.getString("message"));
	}

	@Test
	void newApplicationAdapterOffersAProxyAndInsertsUnderTheParent() throws Exception {
		String parent = Api.createFolder("alice", null, "T8 PLM");
		JSONObject r = call(PLM, "insertNewObject", "alice", "{\"type\":\"Workspace Vault\",\"parentPIDs\":[\"" + parent
				+ "\"],\"Title\":\"Reviews\",\"description\":\"Design reviews\",\"Inherit Access\":\"false\"}");
		assertEquals("[\"Workspace Vault\"]", r.getJSONArray("types").toString());
		JSONObject form = r.getJSONObject("form");
		assertEquals("auto", form.getString("name"));
		assertEquals("Workspace Vault", form.getString("policy"));
		// The form's title is Bookmark followed by a positive integer with no leading zero,
		// whatever Title was passed in.
		assertTrue(form.getString("Title").matches("Bookmark[1-9]\\d*"));
		assertEquals("[\"true\"]", form.getJSONObject("Inherit Access").getJSONArray("value").toString());
		assertTrue(r.getString("connections").contains("type=Data Vaults, from=" + parent));
		JSONObject folders = new JSONObject(Api.get("/" + parent + "/folders", "alice").body());
		// parent was just created empty, so its first listed child is the folder inserted here.
		String child = folders.getJSONArray("folders").getJSONObject(0).getString("id");
		assertTrue(r.getString("connections").contains("to=" + child));
		// The stored folder takes Title and description from the input, and its inheritedaccess is
		// "no" as the input asked, although the form offered "true".
		JSONObject p = properties(child);
		assertEquals("Reviews", p.getString("label"));
		assertEquals("Design reviews", p.getString("description"));
		assertEquals("no", p.getString("inheritedaccess"));
		// For the Workspace type the form has no Inherit Access field.
		r = call(PLM, "createNewObject", "alice", "{\"type\":\"Workspace\"}");
		assertFalse(r.getJSONObject("form").has("Inherit Access"));
		assertTrue(r.getString("object").contains("type=Workspace,"));
	}

	@Test
	void newApplicationAdapterErrors() throws Exception {
		String in = "{\"type\":\"Workspace Vault\",\"parentPIDs\":[\"%s\"]}";
		JSONObject e = call(PLM, "insertNewObject", "alice", String.format(in, "FolderSection_Trash")).getJSONObject("error");
		assertEquals("LEADING_APP_CREATE", e.getString("code"));
		assertEquals("A folder cannot be created under a deleted folder.", e.getString("message"));
		e = call(PLM, "createNewObject", "alice", String.format(in, "F00000000000000000000000000000FF")).getJSONObject("error");
		assertEquals("The parent folder id is not valid.", e.getString("message"));
		// Counting the objects before and after shows that an insert refused for lack of rights
		// creates nothing.
		int objects = Db.db().objects().size();
		e = call(PLM, "insertNewObject", "carol", String.format(in, "F0000000000000000000000000000002")).getJSONObject("error");
		assertEquals("You do not have the right to create a folder in this folder.", e.getString("message"));
		assertEquals(objects, Db.db().objects().size());
		e = call(PLM, "insertNewObject", "alice", String.format(in, D12)).getJSONObject("error");
		assertEquals("The parent folder id is not valid.", e.getString("message"));
	}

	@Test
	void insertUnderASectionOrNoParentCreatesAtRoot() throws Exception {
		// Three ways of giving no parent: a section id, no parentPIDs at all, and Native_root.
		// Each yields empty connections and a root folder, so 3 objects are titled T17 Root.
		String[] inputs = { "{\"type\":\"Workspace Vault\",\"parentPIDs\":[\"FolderSection_myFolders\"],\"Title\":\"T17 Root\"}",
				"{\"type\":\"Workspace Vault\",\"Title\":\"T17 Root\"}", "{\"type\":\"Workspace\",\"parentPIDs\":[\"Native_root\"],\"Title\":\"T17 Root\"}" };
		for (String in : inputs)
			assertEquals("[]", call(PLM, "insertNewObject", "alice", in).getString("connections"));
		assertEquals(3, Db.db().objects().stream().filter(o -> "T17 Root".equals(o.attrs.get("Title"))).count());
	}

	@Test
	void documentDeleteReportsMissingIds() throws Exception {
		// One known and one unknown id: the status is failure, yet D12 is still deleted and listed
		// in results, and the unknown id is listed in the report.
		JSONObject r = call(LC + "Document", "delete", "alice", data(D12, "D00000000000000000000000000000FF"));
		assertEquals("failure", r.getString("status"));
		assertEquals(D12, r.getJSONArray("results").getJSONObject(0).getString("physicalid"));
		assertEquals("[\"D00000000000000000000000000000FF\"]", r.getJSONArray("report").getJSONObject(0).getJSONArray("physicalids").toString());
		assertNull(Db.db().find(D12));
	}

	@Test
	void workspaceDeletesTakeSubFoldersAndLeaveDocuments() throws Exception {
		// The chain is root, sub, vault, leaf, with D15 placed in leaf.
		String root = Api.createFolder("alice", null, "T8 Del"), sub = Api.createFolder("alice", root, "T8 Sub"), vault = Api.createFolder("alice", sub, "T8 V"),
				leaf = Api.createFolder("alice", vault, "T8 Leaf");
		Api.post("/" + leaf + "/content", "alice", "{\"IDs\":\"" + D15 + "\"}");
		// Deleting vault also removes its sub-folder leaf but leaves the document D15.
		JSONObject r = call(LC + "Workspace_Vault", "delete", "alice", data(vault));
		assertEquals("success", r.getString("status"));
		assertNull(Db.db().find(leaf));
		assertNotNull(Db.db().find(D15));
		// The same delete by a user without delete access fails with a "No delete access" report,
		// and root stays for the next call.
		r = call(LC + "Workspace", "delete", "carol", data(root));
		assertEquals("failure", r.getString("status"));
		assertTrue(r.getJSONArray("report").getJSONObject(0).getString("error").contains("No delete access"));
		r = call(LC + "Workspace", "delete", "alice", data(root));
		// Compared as one whole string, so an empty report and exactly one result are both
		// required.
		assertEquals("{\"report\":[],\"results\":[{\"physicalid\":\"" + root + "\"}],\"status\":\"success\"}", r.toString());
		assertNull(Db.db().find(sub));
	}

	@Test
	void workspaceDeleteGoesOnPastAnUnknownId() throws Exception {
		String root = Api.createFolder("alice", null, "T17 Del"), unknown = "F00000000000000000000000000000FF";
		// The unknown id makes the status failure, but root is still deleted and listed, and the
		// unknown id goes to the report.
		JSONObject r = call(LC + "Workspace", "delete", "alice", data(root, unknown));
		assertEquals("failure", r.getString("status"));
		assertEquals("[{\"physicalid\":\"" + root + "\"}]", r.getJSONArray("results").toString());
		assertEquals("[\"" + unknown + "\"]", r.getJSONArray("report").getJSONObject(0).getJSONArray("physicalids").toString());
	}

	@Test
	void personalWorkspaceIsNeverDeleted() throws Exception {
		// The delete is refused with the personal-bookmark error, and the object remains.
		JSONObject r = call(LC + "Personal_Workspace", "delete", "alice", data("F0000000000000000000000000000006"));
		assertEquals("failure", r.getString("status"));
		assertEquals("A personal bookmark cannot be deleted.", r.getJSONArray("report").getJSONObject(0).getString("error"));
		assertNotNull(Db.db().find("F0000000000000000000000000000006"));
	}

	@Test
	void newMajorRevision() throws Exception {
		String rev = PKG + "lifecycle.implementations.LifecycleServices_NewMajorRevision_Document";
		JSONObject r = call(rev, "NewMajorRevision", "alice", data(D13));
		assertEquals("success", r.getString("status"));
		Db.Obj next = Db.db().find(r.getJSONArray("results").getJSONObject(0).getString("physicalid"));
		// The new object keeps the name DOC-0013 and takes the major revision B.
		assertEquals("DOC-0013 B", next.name + " " + next.revision);
		// Only D14 is named in the error report, and results stays empty, so neither id is
		// revised.
		r = call(rev, "NewMajorRevision", "carol", data(D14, D15));
		assertEquals("failure", r.getString("status"));
		assertEquals("{\"physicalids\":[\"" + D14 + "\"],\"error\":\"You do not have the right to revise this document.\"}",
				r.getJSONArray("report").getJSONObject(0).toString());
		assertEquals(0, r.getJSONArray("results").length());
	}

	@Test
	void duplicateOffersThePrefixOption() throws Exception {
		JSONObject o = call(PKG + "lifecycle.implementations.LifecycleServices_Duplicate_Document", "GetOptions", "alice", "{}").getJSONArray("options")
				.getJSONObject(0);
		// key, nlsKey and value joined by spaces: prefix, Prefix, and "Copy of " with its trailing
		// space.
		assertEquals("prefix Prefix Copy of ", o.getString("key") + " " + o.getString("nlsKey") + " " + o.getString("value"));
	}

	private static String icon(String listing, String id) {
		// Returns the icon's file name after the last slash for the listed folder with the given
		// id, or null when that id is not listed.
		for (Object f : new JSONObject(Api.get(listing, "alice").body()).getJSONArray("folders"))
			if (((JSONObject) f).getString("id").equals(id))
				return ((JSONObject) f).getString("icon").replaceAll(".*/", "");
		return null;
	}

	@Test
	void sharedFoldersHaveTheirOwnIcon() {
		// The roots listing is called with every filter set to All so that both new top-level
		// folders appear in it.
		String shared = sharedFolder(null, "T8 Icon"), plain = Api.createFolder("alice", null, "T8 Plain"), roots = "/roots?Owner=All&CollabSpace=All&Type=All";
		assertEquals("I_Workspace_shared.png", icon(roots, shared));
		assertEquals("I_Workspace.png", icon(roots, plain));
		assertEquals("I_WorkspaceVault_shared.png", icon("/" + shared + "/folders", sharedFolder(shared, "T8 Icon Sub")));
		assertEquals("I_WorkspaceVault.png", icon("/" + plain + "/folders", Api.createFolder("alice", plain, "T8 Plain Sub")));
	}
}
