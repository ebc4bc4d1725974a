/*
 * End-to-end tests of copying and moving folders and of building a folder download ticket. The
 * helpers build folder trees as alice, optionally filled with objects, and tree() flattens a
 * folder's whole sub-tree into "level:label" strings, so one assertion checks both depth and
 * names.
 */
package com.lanvebex.FolderRestServices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;

import jakarta.json.JsonObject;

class CopyMoveDownloadTest {
	static final String D10 = "D0000000000000000000000000000010", D11 = "D0000000000000000000000000000011";

	private static String folder(String parent, String title, String... docs) {
		String id = Api.createFolder("alice", parent, title);
		for (String d : docs)
			Api.post("/" + id + "/content", "alice", "{\"IDs\":\"" + d + "\"}");
		return id;
	}

	private static Api.Response copy(String target, String query, String body) {
		return Api.post("/" + target + query, "alice", body);
	}

	/** "level:label" of each sub-folder, depth-first. */
	private static List<String> tree(String id) {
		List<String> out = new ArrayList<>();
		// Level=All returns the whole sub-tree depth-first, each entry carrying its level below
		// id.
		Api.get("/" + id + "/folders?Level=All", "alice").json().getJsonArray("folders")
				.forEach(v -> out.add(v.asJsonObject().getString("level") + ":" + v.asJsonObject().getString("label")));
		return out;
	}

	private static String content(String id) {
		return Api.get("/" + id + "/content?Content=Content", "alice").body();
	}

	private static JsonObject first(Api.Response r) {
		return r.json().getJsonArray("folders").getJsonObject(0);
	}

	@Test
	void copyIsDeepWithContentPrefixSuffixAndSecurityContext() {
		String s = folder(null, "Src"), s1 = folder(s, "Src1", D10);
		folder(s1, "Src11");
		String t = folder(null, "Tgt");
		// Prefix and suffix apply only to the copied top folder; the expected tree keeps Src1 and
		// Src11 unchanged below P_Src_S.
		JsonObject c = first(copy(t, "?SecurityContext=VPLMProjectLeader.Company%20Name.Engineering",
				"{\"physicalIds\":\"" + s + "\",\"withContent\":true,\"prefix\":\"P_\",\"suffix\":\"_S\"}"));
		assertNotEquals(s, c.getString("id"));
		assertEquals("P_Src_S", c.getString("label"));
		assertEquals(List.of("1:P_Src_S", "2:Src1", "3:Src11"), tree(t));
		String copy1 = Api.get("/" + c.getString("id") + "/folders", "alice").json().getJsonArray("folders").getJsonObject(0).getString("id");
		assertTrue(content(copy1).contains(D10));

		// Under the Marketing security context the copy is refused: the body names that context,
		// and t still has only one top-level folder.
		Api.Response r = copy(t, "?SecurityContext=VPLMProjectLeader.Company%20Name.Marketing", "{\"physicalIds\":\"" + s + "\"}");
		assertTrue(r.body().contains("ctx::VPLMProjectLeader.Company Name.Marketing"), r.body());
		assertEquals(1, tree(t).stream().filter(x -> x.startsWith("1:")).count());
	}

	@Test
	void copyWithoutContentListsTheCopyEvenWhenTitleEqualsName() {
		String s = folder(folder(null, "Top"), "Src", D10);
		String name = Api.get("/" + s + "/properties", "alice").json().getString("name");
		// Setting Title to the object's name checks that a copy whose title equals its name is
		// still listed under it.
		Api.post("/" + s + "/update", "alice", "{\"Title\":\"" + name + "\"}");
		String t = folder(null, "Tgt");
		JsonObject c = first(copy(t, "", "{\"physicalIds\":\"" + s + "\",\"withContent\":false}"));
		assertNotEquals(s, c.getString("id"));
		assertEquals(List.of("1:" + name), tree(t));
		assertTrue(content(s).contains(D10));
		// Copying with withContent false leaves D10 in the source and none in the copy.
		assertTrue(!content(c.getString("id")).contains(D10));
	}

	@Test
	void copyToRootTakesOnlyBookmarks() {
		String s = folder(folder(null, "Top"), "Sub");
		// The target id "null" copies the folder as a root of type Workspace keeping its label;
		// copying F…05 this way is refused.
		JsonObject c = first(copy("null", "", "{\"physicalIds\":\"" + s + "\"}"));
		assertEquals("Workspace", c.getString("type"));
		assertEquals("Sub", c.getString("label"));
		assertTrue(copy("null", "", "{\"physicalIds\":\"F0000000000000000000000000000005\"}").json().getString("error")
				.endsWith("Only a bookmark can be copied as a root."));
	}

	@Test
	void copyIntoDescendantOrAFailedCopyLeavesNothing() {
		String s = folder(null, "Src"), s11 = folder(folder(s, "Src1"), "Src11");
		// Copying Src into its own grandchild Src11 fails, and nothing is created under Src11.
		JsonObject r = copy(s11, "", "{\"physicalIds\":\"" + s + "\"}").json();
		assertEquals("failure", r.getString("status"));
		assertEquals("A folder cannot be copied into one of its own sub-folders.", r.getString("error"));
		assertEquals(List.of(), tree(s11));

		String t = folder(null, "Tgt");
		// One valid id and one refused id fail the whole request, so the valid folder is not
		// copied either.
		r = copy(t, "", "{\"physicalIds\":\"" + s + ",F0000000000000000000000000000005\"}").json();
		assertEquals("failure", r.getString("status"));
		assertEquals(List.of(), tree(t));
	}

	@Test
	void moveFoldersAndRefuseTheSameName() {
		String a = folder(null, "A"), a1 = folder(a, "A1"), t = folder(null, "T");
		folder(a1, "A11");
		// A PUT on the target moves a1 with its sub-folder and keeps its id, which leaves A empty.
		Api.Response r = Api.call("PUT", "/" + t, "alice", "{\"physicalIds\":\"" + a1 + "\"}");
		assertEquals(a1, first(r).getString("id"));
		assertEquals(List.of("1:A1", "2:A11"), tree(t));
		assertEquals(List.of(), tree(a));

		folder(t, "Dup");
		String dup = folder(a, "Dup");
		// A folder named Dup already exists in t, so the move answers 400 and Dup stays under A.
		r = Api.call("PUT", "/" + t, "alice", "{\"physicalIds\":\"" + dup + "\"}");
		assertEquals(400, r.status());
		assertTrue(r.body().contains("object with same name already exists"), r.body());
		assertEquals(List.of("1:Dup"), tree(a));
	}

	@Test
	void downloadTicketListsFilesUnderFolderPaths() {
		String r = folder(null, "Dl"), r1 = folder(r, "Dl1", D10);
		folder(r1, "Dl11", D11);
		JsonObject j = Api.post("/FolderDownloadPost", "alice", "{\"physicalId\":\"" + r + "\",\"FCSurl\":\"x\"}").json();
		assertEquals("__fcs__jobTicket", j.getString("ticketParamName"));
		assertTrue(j.getString("actionURL").startsWith("http://127.0.0.1:"));
		// The ticket is URL-safe Base64. Each file path follows the folder path with backslash
		// separators, which appear escaped as JSON text in the decoded ticket.
		String ticket = new String(Base64.getUrlDecoder().decode(j.getString("ticketExportStr")), StandardCharsets.UTF_8);
		assertTrue(ticket.contains("Dl\\\\Dl1\\\\spare10.txt") && ticket.contains("Dl\\\\Dl1\\\\Dl11\\\\spare11.txt"), ticket);

		j = Api.post("/FolderDownloadPost", "alice", "{\"physicalId\":\"F0000000000000000000000000000001\",\"FCSurl\":\"x\"}").json();
		// This folder's documents include one with several files and one with none, and each is
		// named in its own message.
		assertEquals("DocWithNOFileMultiFileFailure", j.getString("error"));
		assertTrue(j.getString("msgMultiFile").contains("DOC-0002"));
		assertTrue(j.getString("msgNOFile").contains("DOC-0003"));
	}
}
