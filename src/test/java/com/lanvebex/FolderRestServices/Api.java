/*
 * Test client that boots the server from standin.Server once, when the class is first loaded, and
 * sends HTTP requests to the folder REST path with Basic authentication. The static block also
 * sets the notifications URL as a system property before any test reaches the service. Response
 * keeps the status and body and parses the body as a JSON object or array only when asked.
 */
package com.lanvebex.FolderRestServices;

import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

/** Starts the stand-in server once on a free port and calls the folder service over HTTP as a client would. */
public final class Api {
	public static final String BASE;
	private static final HttpClient client = HttpClient.newHttpClient();

	static {
		try {
			// Port 0 lets the server bind any free port; the actual port is read back to build the
			// URLs.
			org.eclipse.jetty.server.Server server = standin.Server.start(0);
			String root = "http://127.0.0.1:" + standin.Server.port(server);
			System.setProperty("standin.notifications.url", root + "/notifications");
			BASE = root + "/resources/v1/FolderManagement/Folder";
		} catch (Exception e) {
			// A static initializer cannot throw checked exceptions, so a start failure becomes
			// unchecked and the class fails to load.
			throw new IllegalStateException(e);
		}
	}

	public record Response(int status, String body) {
		public JsonObject json() {
			return Json.createReader(new StringReader(body)).readObject();
		}

		public JsonArray array() {
			return Json.createReader(new StringReader(body)).readArray();
		}
	}

	public static Response call(String method, String path, String user, String body) {
		// The password defaults to the user name.
		return call(method, path, user, body, user);
	}

	public static Response call(String method, String path, String user, String body, String password) {
		try {
			// Without a body, noBody is sent, so GET requests carry no content even though
			// Content-Type is still set.
			HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(BASE + path))
					.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)))
					.header("Content-Type", "application/json")
					.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
			HttpResponse<String> r = client.send(b.build(), HttpResponse.BodyHandlers.ofString());
			return new Response(r.statusCode(), r.body());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static Response get(String path, String user) {
		return call("GET", path, user, null);
	}

	public static Response post(String path, String user, String body) {
		return call("POST", path, user, body);
	}

	/** Creates a folder (under parentId, or a root when null) and returns its physicalid. */
	public static String createFolder(String user, String parentId, String title) {
		// parentId becomes an extra JSON member only when it is given. The new folder's physicalid
		// is read from the first entry of results.
		String parent = parentId == null ? "" : ",\"parentId\":\"" + parentId + "\"";
		Response r = post("/create", user, "{\"members\":[{\"title\":\"" + title + "\",\"description\":\"d\",\"kind\":\"Bookmark\",\"inherited\":\"Inherited\"" + parent + "}]}");
		return r.json().getJsonArray("results").getJsonObject(0).getString("physicalid");
	}
}
