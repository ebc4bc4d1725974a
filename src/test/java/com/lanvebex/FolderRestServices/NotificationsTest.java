/*
 * Checks the notifications caused by folder actions and by the BookmarkNotificationJPO plug-in,
 * reading what was delivered from NotificationReceiver.payloads. Tests that inspect payloads first
 * note the current count and look only past it, so earlier messages are ignored. received() then
 * drops repeats and registration pushes, keeping payloads that contain a marker. msg() verifies
 * every placeholder of the message text against the item's data before returning the key.
 * GroupScope and SilentServer each override single hooks of the plug-in to change the sharing
 * scope or the target server and timeout.
 */
package com.lanvebex.FolderRestServices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lanvebex.FolderRestServices.util.BookmarkNotificationJPO;
import com.lanvebex.i3dx.client.notifications.NotificationClientUtil;
import com.lanvebex.i3dx.client.notifications.exception.NotifException;
import com.lanvebex.i3dx.client.notifications.nomatrix.NotifConf;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import matrix.db.Context;
import standin.Db;
import standin.NotificationReceiver;
import standin.PluginHost;

/** bob subscribes to Specs for the four events (seed); the receiver of the stand-in server keeps what is sent. */
class NotificationsTest {
	private static final String SPECS = "F0000000000000000000000000000002";
	private static final String BRACKET = "D0000000000000000000000000000004";
	/**
	 * Message texts keyed by message id, read from the test classpath; msg() looks up every named
	 * text here.
	 */
	private static final JsonObject TEXTS = Json.createReader(NotificationsTest.class.getResourceAsStream("/notifications/ENOFOL3_AP/ENOFOL3_AP_en.json")).readObject();

	/** Sends the GrantAccess notification with the "group" sharing scope instead of the setting's. */
	public static class GroupScope extends BookmarkNotificationJPO {
		/**
		 * With the setting's scope the GrantAccess targets list each person once per role, but
		 * with "group" each person appears once, as the grant test shows.
		 */
		@Override
		protected String getValueLA() {
			return "group";
		}
	}

	/** Sends to a server that takes the connection and never answers, with a 200 ms timeout instead of 10 s. */
	public static class SilentServer extends BookmarkNotificationJPO {
		/**
		 * The port is set by the test before the call. It is static because the plug-in is handed
		 * to PluginHost by class name, so no instance can be configured.
		 */
		static int port;

		@Override
		protected String get3DNotificationsURL(Context ctx) {
			return "http://127.0.0.1:" + port + "/notifications";
		}

		@Override
		protected String sendIt(NotifConf notifConf, String payload) throws NotifException {
			// The same send with a 200 ms timeout, so each attempt against the silent socket fails
			// fast, well inside the 5 s limit.
			return NotificationClientUtil.sendNotification(payload, notifConf.getNotifWSUrl(), 200);
		}
	}

	private static List<String> since(int from) {
		// subList is only a view, so the copy is taken while holding the list's lock against
		// appends made during the copy.
		synchronized (NotificationReceiver.payloads) {
			return new ArrayList<>(NotificationReceiver.payloads.subList(from, NotificationReceiver.payloads.size()));
		}
	}

	/** The notifications received since from that contain marker; a payload re-sent after a 470 counts once. */
	private static List<JsonObject> received(int from, String marker) {
		// distinct() merges a payload re-sent after a 470 into one entry. Payloads containing
		// PUSH_NOTIFICATIONID, which is the registration push of the 470 test, are excluded.
		return since(from).stream().distinct().filter(p -> p.contains(marker) && !p.contains("PUSH_NOTIFICATIONID")).map(NotificationsTest::item).toList();
	}

	private static JsonObject item(String payload) {
		// Only the first entry of the payload's items array is inspected.
		return Json.createReader(new StringReader(payload)).readObject().getJsonArray("items").getJsonObject(0);
	}

	/** The message key, once the message file holds each text the item names, with every placeholder filled by the item's data. */
	private static String msg(JsonObject item) {
		for (String part : List.of("message", "mail_subject")) {
			if (!item.containsKey(part))
				continue;
			JsonObject nls = item.getJsonObject(part).getJsonObject("nls");
			// Placeholders are upper-case words joined by underscores, such as
			// OBJECT_DISPLAY_NAME. Each one found in the text must be a data key, or the assertion
			// reports the message and the missing placeholder.
			Matcher m = Pattern.compile("[A-Z]+(_[A-Z]+)+").matcher(TEXTS.getString(nls.getString("msg")));
			while (m.find())
				assertTrue(nls.getJsonObject("data").containsKey(m.group()), nls.getString("msg") + " " + m.group());
		}
		// The key is always taken from message, so an item without message fails here even when
		// mail_subject is present.
		return item.getJsonObject("message").getJsonObject("nls").getString("msg");
	}

	private static JsonObject data(JsonObject item) {
		return item.getJsonObject("message").getJsonObject("nls").getJsonObject("data");
	}

	private static void content(String user, String folder, String action, String id) {
		assertEquals(200, Api.post("/" + folder + "/" + action, user, "{\"IDs\":\"" + id + "\"}").status());
	}

	private static String host(String plugin, String entry, String input) throws Exception {
		return PluginHost.call(new JSONObject().put("plugin", plugin).put("entry", entry).put("user", "alice").put("input", new JSONObject(input)));
	}

	private static String grant(String plugin, String folder) throws Exception {
		// Two add-ownership history lines for the folder, one per role. The Java \\n stays a
		// literal backslash-n, which the JSON reader turns into a newline inside the argument.
		String history = "id=" + folder + "\\nhistory=add ownership - user alice ownership: -|Engineering Reviewers|read,show"
				+ "\\nhistory=add ownership - user alice ownership: -|Engineering|read,show";
		return host(plugin, "transactionNotification", "{\"args\":[\"" + history + "\"]}");
	}

	@Test
	void contentAddedAndRemovedReachTheSubscriberButNotTheChanger() {
		int from = NotificationReceiver.payloads.size();
		content("alice", SPECS, "content", BRACKET);
		List<JsonObject> got = received(from, BRACKET);
		assertEquals(1, got.size());
		JsonObject added = got.get(0);
		// Only the subscriber is targeted; the acting user is not among the recipients.
		assertEquals("[\"bob\"]", added.getJsonArray("users_target").toString());
		assertEquals("enoBoookmarkNotif.ContentAdded.message", msg(added));
		assertEquals("Bracket (BRACKET) MCAD Model A", data(added).getString("OBJECT_DISPLAY_NAME"));
		assertEquals("Specs", data(added).getString("BOOKMARK_DISPLAY_NAME"));
		assertEquals("Alice Martin", data(added).getString("FROM_USER_NAME"));

		content("alice", SPECS, "removecontent", BRACKET);
		// The marker is the literal word BRACKET from the display name, which both the added and
		// removed payloads contain, so got holds them in that order.
		got = received(from, "BRACKET");
		assertEquals(2, got.size());
		assertEquals("enoBoookmarkNotif.ContentRemoved.message", msg(got.get(1)));
		assertEquals("Bracket (BRACKET) MCAD Model A", data(got.get(1)).getString("OBJECT_DISPLAY_NAME"));

		// The subscriber's own changes produce no new notification, so the count stays at 2.
		content("bob", SPECS, "content", BRACKET);
		content("bob", SPECS, "removecontent", BRACKET);
		assertEquals(2, received(from, "BRACKET").size());
	}

	@Test
	void contentMovedOutOrDeletedIsNamedByItsTitle() throws Exception {
		// The title is set directly, so the display name is built as title, (name), type and
		// revision: Moved Notes (T9-MOVED) Document A.
		Db.Obj doc = Db.db().create(new Context("alice"), "Document", "T9-MOVED", "A", "Document Release");
		doc.attrs.put("Title", "Moved Notes");
		String other = Api.createFolder("alice", null, "T9 Other");
		content("alice", SPECS, "content", doc.physicalid);
		int from = NotificationReceiver.payloads.size();
		// A PUT with SourceFolderId moves the document from SPECS to other, and SPECS's subscriber
		// receives ContentRemoved.
		assertEquals(200, Api.call("PUT", "/" + other + "/content", "alice", "{\"IDs\":\"" + doc.physicalid + "\",\"SourceFolderId\":\"" + SPECS + "\"}").status());
		assertEquals("Moved Notes (T9-MOVED) Document A", data(received(from, "ContentRemoved.message").get(0)).getString("OBJECT_DISPLAY_NAME"));
		content("alice", SPECS, "content", doc.physicalid);
		from = NotificationReceiver.payloads.size();
		// After the document is added back to SPECS, deleting it through the lifecycle plug-in
		// also yields ContentRemoved named by its title.
		host("com.lanvebex.vplm.modeler.dmt.implementation.LifecycleServicesItf_Document", "delete", "{\"data\":[{\"physicalid\":\"" + doc.physicalid + "\"}]}");
		assertEquals("Moved Notes (T9-MOVED) Document A", data(received(from, "ContentRemoved.message").get(0)).getString("OBJECT_DISPLAY_NAME"));
	}

	@Test
	void subFolderCreatedAndDeleted() throws Exception {
		int from = NotificationReceiver.payloads.size();
		String sub = Api.createFolder("alice", SPECS, "T9 Sub");
		List<JsonObject> got = received(from, "T9 Sub");
		assertEquals(1, got.size());
		assertEquals("enoBoookmarkNotif.FolderCreated.message", msg(got.get(0)));
		assertTrue(got.get(0).toString().contains(sub));

		// Deleting the sub-folder through the Workspace_Vault lifecycle plug-in produces
		// FolderDeleted for the subscriber of its parent SPECS.
		host("com.lanvebex.vplm.modeler.dmt.implementation.LifecycleServicesItf_Workspace_Vault", "delete",
				"{\"data\":[{\"physicalid\":\"" + sub + "\"}]}");
		got = received(from, "T9 Sub");
		assertEquals(2, got.size());
		assertEquals("enoBoookmarkNotif.FolderDeleted.message", msg(got.get(1)));
		assertEquals("[\"bob\"]", got.get(1).getJsonArray("users_target").toString());
	}

	@Test
	void moreThanTwentyOfOneKindGiveOneSummary() {
		String pool = Api.createFolder("alice", null, "T9 Pool");
		List<String> ids = new ArrayList<>();
		// 21 is one more than twenty, the smallest count this test uses to get a single summary
		// instead of one message per folder.
		for (int i = 1; i <= 21; i++)
			ids.add(Api.createFolder("alice", pool, "T9 Moved " + i));
		String body = "{\"physicalIds\":\"" + String.join(",", ids) + "\"}";
		int from = NotificationReceiver.payloads.size();
		// The PUT on SPECS brings the 21 folders in and the PUT on pool takes them back. Each
		// direction yields one Count message rather than 21.
		assertEquals(200, Api.call("PUT", "/" + SPECS, "alice", body).status());
		assertEquals(200, Api.call("PUT", "/" + pool, "alice", body).status());
		List<String> msgs = received(from, "enoBoookmarkNotif.Folder").stream().map(NotificationsTest::msg).toList();
		assertEquals(List.of("enoBoookmarkNotif.FolderCreatedCount.message", "enoBoookmarkNotif.FolderDeletedCount.message"), msgs);
		assertEquals("21", data(received(from, "FolderCreatedCount").get(0)).getString("NUMBER_OBJECT"));
	}

	@Test
	void addOwnershipGrantsAccessToTheRolesPersonsInScope() throws Exception {
		String folder = Api.createFolder("alice", null, "T9 Shared");
		int from = NotificationReceiver.payloads.size();
		grant(BookmarkNotificationJPO.class.getName(), folder);
		List<JsonObject> got = received(from, "T9 Shared");
		assertEquals(1, got.size());
		assertEquals("enoBoookmarkNotif.GrantAccess.message", msg(got.get(0)));
		// Two history lines (two roles) give each person twice under the setting's scope;
		// GroupScope below yields each person once.
		assertEquals("[\"bob\",\"carol\",\"bob\",\"carol\"]", got.get(0).getJsonArray("users_target").toString());
		assertEquals("enoBoookmarkNotif.sharing", got.get(0).getJsonObject("service").getString("notificationID"));

		grant(GroupScope.class.getName(), folder);
		got = received(from, "T9 Shared");
		assertEquals(2, got.size());
		assertEquals("[\"bob\",\"carol\"]", got.get(1).getJsonArray("users_target").toString());
	}

	@Test
	void firstNotificationGets470RegistersAndIsSentAgain() throws Exception {
		String folder = Api.createFolder("alice", null, "T9 Register");
		// registered is emptied so the first send is answered with 470. The plug-in then registers
		// the id and sends again, giving the item, the push, and the item again.
		NotificationReceiver.registered.clear();
		int from = NotificationReceiver.payloads.size();
		grant(BookmarkNotificationJPO.class.getName(), folder);
		List<String> types = since(from).stream().map(p -> item(p).getString("type") + (p.contains("T9 Register") ? " T9" : "")).toList();
		assertEquals(List.of("NOTIF_UI T9", "PUSH_NOTIFICATIONID", "NOTIF_UI T9"), types);
		assertTrue(NotificationReceiver.registered.contains("ENOFOL3_AP/enoBoookmarkNotif.sharing"));
	}

	@Test
	void registrationGivesUpWhenEveryAttemptTimesOut() throws Exception {
		// Port 0 picks a free loopback port. The socket accepts connections into its backlog of 50
		// but never reads or answers, so every attempt times out.
		try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			SilentServer.port = silent.getLocalPort();
			// The whole retry loop must finish within 5 s. The failure arrives as an
			// InvocationTargetException whose cause's cause is the SocketTimeoutException.
			Exception e = assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertThrows(InvocationTargetException.class, () -> host(SilentServer.class.getName(), "prepareNotification", "{}")));
			assertInstanceOf(SocketTimeoutException.class, e.getCause().getCause());
		}
	}

	/** The plug-in and its language files packaged in a jar whose path holds a URL-encoded space, as a deployment may load it. */
	@Test
	void registrationReadsTheLanguagesFromAJar(@TempDir Path dir) throws Exception {
		// The resource path of the plug-in's class file, so its bytes can be copied from the test
		// classpath into the jar.
		String jpo = BookmarkNotificationJPO.class.getName().replace('.', '/') + ".class";
		// The space in the file name becomes %20 in the jar URL, which is the case this test
		// covers.
		Path jar = dir.resolve("plug ins.jar");
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
			// Directory entries come before their files and get no bytes; each file entry is
			// copied from the current classpath.
			for (String entry : List.of("notifications/", "notifications/ENOFOL3_AP/", "notifications/ENOFOL3_AP/ENOFOL3_AP_en.json", jpo)) {
				out.putNextEntry(new JarEntry(entry));
				if (!entry.endsWith("/"))
					out.write(getClass().getResourceAsStream("/" + entry).readAllBytes());
			}
		}
		try (URLClassLoader loader = new URLClassLoader(new URL[] { jar.toUri().toURL() }, getClass().getClassLoader()) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				// Only the plug-in class is defined from the jar, so its resource lookups go
				// through this loader; every other class comes from the parent, keeping Context
				// shared with the test.
				return name.equals(BookmarkNotificationJPO.class.getName()) ? findClass(name) : super.loadClass(name, resolve);
			}

			@Override
			public URL getResource(String name) {
				// notifications/ resources come only from the jar, so the language file cannot be
				// found on the test classpath instead.
				return name.startsWith("notifications/") ? findResource(name) : super.getResource(name);
			}
		}) {
			Api.get("/settings", "alice");
			NotificationReceiver.registered.clear();
			Object plugin = loader.loadClass(BookmarkNotificationJPO.class.getName()).getDeclaredConstructor().newInstance();
			// Reflection is needed because this class object is not the one the test was compiled
			// against.
			plugin.getClass().getMethod("prepareNotification", Context.class).invoke(plugin, new Context("alice"));
			assertTrue(NotificationReceiver.registered.contains("ENOFOL3_AP/enoBoookmarkNotif.subscriptions"));
		}
	}
}
