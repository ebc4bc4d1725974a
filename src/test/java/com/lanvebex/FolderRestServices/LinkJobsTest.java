/*
 * Drives the link endpoints of a folder: add, list, properties, edit, move, remove, and parsing of
 * serialized links. Each test creates its own folders, so no test depends on another. add gives
 * each uri the service "issues" and the display name "t " plus the uri. links maps uri to listing
 * row, and linkId reads the id of the i-th added result, which lets assertions tie added, listed
 * and edited rows together.
 */
package com.lanvebex.FolderRestServices;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

class LinkJobsTest {

	private static JsonObject add(String folder, String... uris) {
		StringBuilder items = new StringBuilder();
		for (String u : uris)
			items.append(items.length() == 0 ? "" : ",").append("{\"objectId\":\"" + u + "\",\"serviceId\":\"issues\",\"displayName\":\"t " + u + "\"}");
		return Api.post("/" + folder + "/addlinkedcontent", "alice", "{\"data\":{\"items\":[" + items + "]}}").json();
	}

	private static String linkId(JsonObject added, int i) {
		return added.getJsonArray("results").getJsonObject(i).getString("linkId");
	}

	/** uri -> link row of the folder's listing. */
	private static Map<String, JsonObject> links(String folder) {
		JsonObject r = Api.get("/" + folder + "/getlinkedcontent", "alice").json();
		Map<String, JsonObject> m = new HashMap<>();
		r.getJsonArray("contents").forEach(v -> m.put(v.asJsonObject().getString("uri"), v.asJsonObject()));
		// The reported count must equal the number of distinct uris; a uri listed twice would
		// collapse in the map and fail here.
		assertEquals(m.size(), r.getInt("count"));
		return m;
	}

	private static JsonObject post(String path, String body) {
		return Api.post(path, "alice", body).json();
	}

	@Test
	void addAndListLinksSkippingARepeatedUri() {
		String f = Api.createFolder("alice", null, "Links");
		JsonObject r = add(f, "u1", "u2");
		assertEquals("success", r.getString("status"));
		assertEquals(2, r.getInt("objectsAdded"));
		// u2 is already in the folder, so only u3 is added. The results array then holds just u3's
		// link, which is why linkId(r, 0) matches u3's listing row.
		r = add(f, "u2", "u3");
		assertEquals(1, r.getInt("objectsAdded"));
		assertEquals(1, r.getInt("objectsAlreadyPresent"));
		Map<String, JsonObject> l = links(f);
		assertEquals(3, l.size());
		assertEquals(linkId(r, 0), l.get("u3").getString("id"));
		assertEquals("issues", l.get("u3").getString("service"));
		assertEquals("t u3", l.get("u3").getString("appdata"));
	}

	@Test
	void linkPropertiesAndEdit() {
		// The folder is nested under Top, yet OwnerID in the properties is the direct parent f.
		String f = Api.createFolder("alice", Api.createFolder("alice", null, "Top"), "Links");
		String id = linkId(add(f, "u1"), 0);
		JsonObject p = Api.get("/" + id + "/getlinkProperties", "alice").json();
		assertEquals(List.of("t u1", "u1", f, id), List.of(p.getString("Title"), p.getString("URL"), p.getString("OwnerID"), p.getString("id")));

		// The edit changes uri and appdata. Afterwards the properties report appdata as Title and
		// uri as URL.
		JsonObject r = post("/editlinkedcontent", "{\"members\":[\"" + id + "\"],\"selectdata\":{\"uri\":\"u9\",\"appdata\":\"nine\"}}");
		assertEquals(1, r.getInt("count"));
		assertEquals(id, r.getJsonArray("contents").getJsonObject(0).getString("id"));
		p = Api.get("/" + id + "/getlinkProperties", "alice").json();
		assertEquals("u9", p.getString("URL"));
		assertEquals("nine", p.getString("Title"));
	}

	@Test
	void moveLinksKeepsThoseAlreadyAtTheTarget() {
		String src = Api.createFolder("alice", null, "From"), dst = Api.createFolder("alice", null, "To");
		JsonObject a = add(src, "u1", "u2");
		add(dst, "u2");
		// Both links of src are moved to dst, where u2 already exists. u1 is added, while u2 is
		// counted as already present and stays in src, as the last assertion checks.
		JsonObject r = post("/" + dst + "/movelinkedcontents", "{\"members\":[\"" + linkId(a, 0) + "\",\"" + linkId(a, 1) + "\"]}");
		assertEquals(1, r.getInt("objectsAdded"));
		assertEquals(1, r.getInt("objectsAlreadyPresent"));
		JsonArray moved = r.getJsonArray("contents");
		assertEquals("u1", moved.getJsonObject(0).getString("uri"));
		assertEquals(moved.getJsonObject(0).getString("id"), links(dst).get("u1").getString("id"));
		assertEquals(List.of("u2"), List.copyOf(links(src).keySet()));
	}

	@Test
	void removeLinksListsUnknownIds() {
		String f = Api.createFolder("alice", null, "Links");
		String id = linkId(add(f, "u1"), 0);
		// The second id does not exist. It is reported in notExist while delete is still true, and
		// the known link is removed.
		JsonObject r = post("/" + f + "/removelinkedcontent", "{\"members\":[\"" + id + "\",\"9999.1.1.1\"]}");
		assertEquals(List.of("9999.1.1.1"), r.getJsonArray("notExist").getValuesAs(jakarta.json.JsonString::getString));
		assertEquals(true, r.getBoolean("delete"));
		assertEquals(Map.of(), links(f));
	}

	@Test
	void parseCvLinks() {
		// A serialized link whose fields are split by @@SXI@@; the assertions map the ID_, U_, O_
		// and S_ prefixes and the appdata tag to id, uri, owner, service and appdata.
		String one = "ID_1.2.3.4@@SXI@@LT_VaultedObjectsLink@@SXI@@O_F0000000000000000000000000000002@@SXI@@OL_BO@@SXI@@S_issues@@SXI@@U_u1@@SXI@@<SXI_APPDATA>one</SXI_APPDATA>";
		String two = one.replace("1.2.3.4", "1.2.3.5").replace("U_u1", "U_u2");
		// The first entry holds two links joined by @@SXISep@@. The second entry cannot be parsed
		// and yields nothing, so 2 links come back.
		JsonArray l = post("/parseCVLinks", "{\"uris\":[\"" + one + " @@SXISep@@ " + two + "\",\"ID_9@@SXI@@bad\"]}").getJsonArray("links");
		assertEquals(2, l.size());
		JsonObject first = l.getJsonObject(0);
		assertEquals(List.of("1.2.3.4", "u1", "one", "F0000000000000000000000000000002", "issues"),
				List.of(first.getString("id"), first.getString("uri"), first.getString("appdata"), first.getString("owner"), first.getString("service")));
		assertEquals("u2", l.getJsonObject(1).getString("uri"));
	}
}
