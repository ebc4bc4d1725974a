// Stand-in for the PLM platform: the notification server. Keeps and logs every payload; answers one
// status per item: 200 once the app's notification id was registered (PUSH_NOTIFICATIONID), 470 before.
package standin;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Each posted body is logged and kept before it is parsed, so even an unreadable one stays in
 * payloads; a body that does not parse gets 400. Each item gets one statusCode: a
 * PUSH_NOTIFICATIONID item registers its appID/notification pairs and gets 200, and any other item
 * gets 200 only when its service pair is already registered, otherwise 470.
 */
public class NotificationReceiver extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final Logger _log = Logger.getLogger(NotificationReceiver.class.getName());

	/** Every payload received, in order. */
	public static final List<String> payloads = Collections.synchronizedList(new ArrayList<>());
	/** "appID/notificationID" pairs registered so far. */
	public static final Set<String> registered = Collections.synchronizedSet(new HashSet<>());

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String payload = new String(req.getInputStream().readAllBytes(), "UTF-8");
		_log.info("notification received: " + payload);
		payloads.add(payload);
		JsonArrayBuilder answer = Json.createArrayBuilder();
		try {
			for (JsonValue v : Json.createReader(new StringReader(payload)).readObject().getJsonArray("items")) {
				JsonObject item = v.asJsonObject();
				int status;
				if ("PUSH_NOTIFICATIONID".equals(item.getString("type", ""))) {
					for (JsonValue id : item.getJsonArray("notifications"))
						registered.add(item.getString("appID") + "/" + ((JsonString) id).getString());
					status = 200;
				} else {
					JsonObject service = item.getJsonObject("service");
					status = registered.contains(service.getString("appID") + "/" + service.getString("notificationID")) ? 200 : 470;
				}
				answer.add(Json.createObjectBuilder().add("statusCode", status));
			}
		} catch (RuntimeException e) {
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "not a notification payload: " + e.getMessage());
			return;
		}
		resp.setContentType("application/json");
		resp.getWriter().write(answer.build().toString());
	}
}
