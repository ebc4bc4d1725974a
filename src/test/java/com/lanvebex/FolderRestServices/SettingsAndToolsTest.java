/*
 * Calls the settings and tools-command endpoints through Api as alice and checks their JSON;
 * header keys are compared as exact sets, and refused logins must give status 500 with a fixed
 * error.
 */
package com.lanvebex.FolderRestServices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import jakarta.json.JsonObject;

class SettingsAndToolsTest {

	private static Set<String> headers(String query) {
		Api.Response r = Api.get("/toolsCommands" + query, "alice");
		assertEquals(200, r.status());
		JsonObject json = r.json();
		assertTrue(json.containsKey("toolbar") && json.containsKey("ctxMenu"));
		// Every query must also answer 200 with both toolbar and ctxMenu, so a bad response shape
		// fails the calling case before its set check runs.
		return json.getJsonObject("headers").keySet();
	}

	@Test
	void settingsComeFromTheSettingsFile() {
		JsonObject json = Api.get("/settings", "alice").json();
		assertEquals("", json.getString("modeler"));
		assertTrue(json.getBoolean("personal"));
	}

	@Test
	void toolsCommandsFilterHeadersByTheirMarkers() {
		// Set equality ignores order but fails on any extra or missing header: touch=true drops
		// newContent, and readOnly=true keeps only properties and download.
		assertEquals(Set.of("newFolder", "newContent", "rename", "properties", "download"), headers(""));
		assertEquals(Set.of("newFolder", "rename", "properties", "download"), headers("?touch=true"));
		assertEquals(Set.of("newFolder", "newContent", "rename", "properties", "download", "activate", "importCSV"), headers("?activeFolder=true"));
		assertEquals(Set.of("newFolder", "newContent", "rename", "properties", "download", "importCSV"), headers("?importCSV=true"));
		assertEquals(Set.of("properties", "download"), headers("?readOnly=true"));
		assertEquals(Set.of("newFolder", "newContent", "rename", "properties", "download", "activate", "importCSV", "customize"),
				headers("?customizedEnv=true"));
	}

	@Test
	void unknownUserOrWrongPasswordIsRefused() {
		// An unknown user and a wrong password for a known user must fail alike, with the same
		// status and message.
		for (Api.Response r : List.of(Api.get("/settings", "nobody"), Api.call("GET", "/settings", "alice", null, "wrong"))) {
			assertEquals(500, r.status());
			assertEquals("Authentication failed.", r.json().getString("error"));
		}
	}
}
