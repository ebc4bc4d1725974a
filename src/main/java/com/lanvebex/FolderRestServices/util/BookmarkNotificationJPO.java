/*
 * Turns an object-history dump into push notifications for the subscribers of bookmarks (Workspace
 * Vault objects). transactionNotification is the entry point and reads the history text twice.
 * Each "id=" line starts a new bookmark, and populateSubscribtionList refills the four subscriber
 * fields for it. The first pass, computeForShortNotification, counts connect and disconnect events
 * and sends one summary per kind above limitCount, recording flags that make the second pass skip
 * the per-event notifications of that kind. Sends go through connectionNotification or
 * grantAccess, then sendNotification, innerSendNotification and sendIt. The setCustomData methods
 * store object descriptions as "bk_" RPE values for the second pass, and these are cleared at its
 * end.
 */
package com.lanvebex.FolderRestServices.util;

import com.lanvebex.FolderRestServices.beans.NotifObjectBean;
import com.lanvebex.SNResourceServices.SNResourceServices;
import com.lanvebex.attributesmngt.ENOAttributesResourcesServices;
import com.lanvebex.basicServicesClasses.JsonServices;
import com.lanvebex.basicServicesClasses.PropertiesServices;
import com.lanvebex.i3dx.client.notifications.NotificationClientUtil;
import com.lanvebex.i3dx.client.notifications.exception.NotifException;
import com.lanvebex.i3dx.client.notifications.nomatrix.NotifConf;
import com.matrixone.apps.common.util.SubscriptionUtil;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.apps.domain.util.PropertyUtil;
import com.matrixone.enovia.bps.notifications.NotificationService;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class BookmarkNotificationJPO {

	/**
	 * Marker inside an "add ownership" history line; the person is the text after it up to the
	 * next "|", so "...ownership: -|userA|..." yields "userA".
	 */
	private String ownershipParser = "ownership: -|";
	/**
	 * Used as the appID in payloads and as both the classpath folder and the file prefix for
	 * language files, as in notifications/ENOFOL3_AP/ENOFOL3_AP_fr.json.
	 */
	private String appId = "ENOFOL3_AP";

	/** The user id string for subscribed to on new object. */
	private String foldAddSubUser;

	/** The user id string for subscribed to on remove object. */
	private String foldRemSubUser;

	/** The user id string for subscribed to on new object version. */
	private String contAddSubUser;

	/** The user id string for subscribed to on remove version object. */
	private String contRemoveSubUser;
	/**
	 * A bookmark with more than this many counted events of one kind gets a single summary
	 * notification carrying the count; exactly 20 still produces individual notifications.
	 */
	private int limitCount = 20;

	/** Timeouts in a row that sendNotification retries before it throws the last one. */
	private int maxRetry = 3;
	/**
	 * Counts retries in the current chain of recursive sendNotification calls; each call's finally
	 * sets it back to 0 as the call exits.
	 */
	private int retryCount = 0;

	private static final Logger _log = Logger.getLogger(BookmarkNotificationJPO.class.getName());

	/**
	 * Posts the payload to the URL held in notifConf with its HTTP timeout and returns the
	 * response body, which innerSendNotification parses for a status code.
	 */
	protected String sendIt(NotifConf notifConf, String payload) throws NotifException {
		return NotificationClientUtil.sendNotification(payload, notifConf.getNotifWSUrl(), notifConf.getHttpTimeout());
	}

	/**
	 * Sends once and reads the status code of the response. On 470, and only when withRetry is
	 * false, it runs prepareNotification to register the notification definitions again, then
	 * resends once without checking that second response. prepareNotification itself sends with
	 * withRetry true, so a 470 during registration does not re-enter this branch and cannot loop.
	 */
	protected void innerSendNotification(Context ctx, NotifConf notifConf, String payload, boolean withRetry) throws NotifException {
		String message = sendIt(notifConf, payload);

		_log.log(Level.INFO, "Status Notif : " + (message != null ? message : "nothing"));

		int statusCode = getStatusCode(message);

		if (withRetry == false && statusCode == 470) {
			_log.log(Level.INFO, "Error 470 detected durinng send Notification");
			prepareNotification(ctx);
			sendIt(notifConf, payload);
		}

	}

	/**
	 * The MQL output holds one "name=value" line per global variable. Every variable whose line
	 * starts with "bk_" is unset, so "bk_DocumentDoc1A=..." unsets "bk_DocumentDoc1A". These are
	 * the values written by the setCustomData methods.
	 */
	private void clearAllRPEValues(Context context) throws FrameworkException {
		List<String> lines = new ArrayList<>();
		String output = MqlUtil.mqlCommand(context, "list env global", lines);
		String[] vars = output.split("\\n");
		for (int i = 0; i < vars.length; i++) {
			if (vars[i].indexOf("bk_") == 0) {
				String name = vars[i].split("=")[0];
				PropertyUtil.unsetRPEValue(context, name, true);
			}
		}
	}

	/**
	 * If the cause is a SocketTimeoutException and withRetry is set, the same send is repeated, up
	 * to maxRetry times in a row. This method always returns null.
	 */
	protected String sendNotification(Context ctx, NotifConf notifConf, String payload, boolean withRetry) throws NotifException {
		String message = null;
		try {
			innerSendNotification(ctx, notifConf, payload, withRetry);
		} catch (NotifException ne) {
			// Only timeouts are retried. Starting from 0, the failing calls raise retryCount to 1,
			// 2 and 3, so there are four attempts in all before the last exception propagates. Any
			// other failure is rethrown at once.
			if (withRetry && ne.getCause() instanceof SocketTimeoutException && retryCount < maxRetry) {
				retryCount++;
				_log.log(Level.INFO, "Try another connection due to socketTimeoutException");
				message = sendNotification(ctx, notifConf, payload, withRetry);
			} else {
				throw ne;
			}
		} finally {
			// Because this runs on every exit, a later independent send always starts counting
			// retries from zero.
			retryCount = 0;
		}
		return message;
	}

	/**
	 * The response is parsed as a JSON array, and the statusCode of the last element wins:
	 * [{"statusCode":200},{"statusCode":470}] gives 470. A null or unparsable message, or an
	 * element without statusCode, gives 0, which never triggers the 470 path.
	 */
	protected int getStatusCode(String message) {
		int statusCode = 0;
		try {
			JsonArray myArray = JsonServices.getJsonArray(message);
			for (int i = 0; i < myArray.size(); i++) {
				statusCode = myArray.getJsonObject(i).getInt("statusCode");
			}
		} catch (Exception e) {
			statusCode = 0;
		}
		return statusCode;
	}

	/**
	 * Reads the naming attributes of one object and returns the first non-empty value, in the
	 * order of FolderNGServices.namingAttributesRead. It returns "" when the object can't be read
	 * or every attribute is empty; a MatrixException is logged, not thrown.
	 */
	public String getTitleOftheObject(Context context, String id) {
		String title = null;
		BusinessObjectWithSelectList infos = null;

		try {
			infos = BusinessObject.getSelectBusinessObjectData(context, new StringList(id), FolderNGServices.namingAttributes, true);

			if (infos != null && infos.size() > 0) {
				BusinessObjectWithSelect info = infos.get(0);
				for (String curAttr : FolderNGServices.namingAttributesRead) {
					title = info.getSelectData(curAttr);
					if (title == null || "".equals(title)) {
						continue;
					}

					break;
				}
			}
		} catch (MatrixException e) {
			_log.log(Level.INFO, "One object can't be found", e);
		}

		return (title != null ? title : "");
	}

	/**
	 * Expects args as [0] id, [1] type, [2] name, [3] revision and [5] type kind, and acts only
	 * for "Workspace Vault" or "Workspace". The key drops all whitespace, so type "Workspace
	 * Vault", name "My Folder" and revision "A" give "bk_WorkspaceVaultMyFolderA". Unlike the
	 * attach variant, it overwrites any existing value and includes the title, read while the id
	 * can still be looked up.
	 */
	public void setCustomDataforDelete(Context context, String[] args) throws Exception {

		if (args[5].equals("Workspace Vault") || args[5].equals("Workspace")) {

			String key = ("bk_" + args[1] + args[2] + args[3]).replaceAll("\\s", "");
			String title = getTitleOftheObject(context, args[0]);

			String id = args[0];
			String type = args[1];
			String name = args[2];
			String revision = args[3];

			NotifObjectBean objectBean = new NotifObjectBean();

			objectBean.setId(id);
			objectBean.setTitle(title);
			objectBean.setType(type);
			objectBean.setRevision(revision);
			objectBean.setName(name);

			PropertyUtil.setRPEValue(context, key, objectBean.buildJson(), true);
		}
	}

	/**
	 * Stores a description without a title, and only when the key is still empty, so within one
	 * transaction the first stored entry wins. transactionNotification later fills the missing
	 * title via getTitleOftheObject.
	 */
	public void setCustomDataforAttach(Context context, String[] args) throws Exception {
		String key = ("bk_" + args[1] + args[2] + args[3]).replaceAll("\\s", "");

		String id = args[0];
		String type = args[1];
		String name = args[2];
		String revision = args[3];

		String value = PropertyUtil.getRPEValue(context, key, true);

		if (value == null || value.isEmpty()) {
			NotifObjectBean objectBean = new NotifObjectBean();

			objectBean.setId(id);
			objectBean.setType(type);
			objectBean.setRevision(revision);
			objectBean.setName(name);

			PropertyUtil.setRPEValue(context, key, objectBean.buildJson(), true);
		}
	}
	
	/**
	 * Stores an untitled entry if none exists under the key built without removing whitespace. It
	 * then overwrites args[5] in the caller's array so setCustomDataforDelete always runs and
	 * writes a titled entry under the whitespace-free key. When type, name and revision contain no
	 * spaces, the two keys are identical and the titled entry replaces the first.
	 */
	public void setCustomDataForMove(Context context, String[] args) throws Exception {
		String key = "bk_" + args[1] + args[2] + args[3];

		String id = args[0];
		String type = args[1];
		String name = args[2];
		String revision = args[3];

		String value = PropertyUtil.getRPEValue(context, key, true);

		if (value == null || value.isEmpty()) {
			NotifObjectBean objectBean = new NotifObjectBean();

			objectBean.setId(id);
			objectBean.setType(type);
			objectBean.setRevision(revision);
			objectBean.setName(name);

			PropertyUtil.setRPEValue(context, key, objectBean.buildJson(), true);
		}
		
		// force the type to use the disconnect function
		args[5] = "Workspace";
		setCustomDataforDelete(context, args);
	}

	/**
	 * Lists the files in the classpath folder both from a plain directory and from inside a jar,
	 * which needs a zip file system opened on the jar URI and closed by the try-with-resources. A
	 * listing failure is logged and leaves the array empty, so prepareNotification then sends
	 * nothing.
	 */
	private JsonArrayBuilder listLanguage() {
		String baseFolder = "notifications/" + appId;
		ClassLoader classLoader = getClass().getClassLoader();
		URL resource = classLoader.getResource(baseFolder);
		JsonArrayBuilder newArrayBuilder = Json.createArrayBuilder();

		if (resource != null) {
			List<String> listFiles = new ArrayList<>();
			try (FileSystem jar = "jar".equals(resource.getProtocol()) ? FileSystems.newFileSystem(resource.toURI(), Map.of()) : null;
					Stream<Path> files = Files.list(jar != null ? jar.getPath(baseFolder) : Path.of(resource.toURI()))) {
				files.filter(file -> !Files.isDirectory(file)).forEach(file -> listFiles.add(file.getFileName().toString()));
			} catch (IOException | URISyntaxException e) {
				_log.log(Level.WARNING, "The notification language files can't be listed", e);
			}
			for (String name : listFiles) {
				if (name.startsWith(appId) && name.endsWith("json")) {
					// Strips the prefix, its separator and the five characters of ".json", so
					// "ENOFOL3_AP_fr.json" yields "fr". A file named "ENOFOL3_AP.json" yields ""
					// and is skipped.
					String language = name.substring(appId.length() + 1, name.length() - 5);
					if (language.length() > 0) {
						JsonObjectBuilder jsonObj = Json.createObjectBuilder();
						jsonObj.add("language", language);
						jsonObj.add("values", PropertiesServices.getJsonFile(baseFolder + "/" + name));
						newArrayBuilder.add(jsonObj);
					}
				}
			}
		}
		return newArrayBuilder;
	}

	/**
	 * Registers the notification ids with the service, sending one request per language file, each
	 * carrying that language in its single nls entry. The sharing id is added only when
	 * Notification.ActivateSubscribe is TRUE. The array always holds at least the subscriptions
	 * id, so the language loop always runs.
	 */
	public void prepareNotification(Context ctx) throws NotifException {

		// default value for notification
		JsonArrayBuilder notifications = Json.createArrayBuilder();
		notifications.add("enoBoookmarkNotif.subscriptions");
		if (isSubscribeActivated()) {
			notifications.add("enoBoookmarkNotif.sharing");
		}
		
		// builder everything
		JsonArray array = notifications.build();
		if (array.size() > 0) {
			JsonArray languages = listLanguage().build();
			for (int i = 0; i < languages.size(); i++) {
				JsonObject localizationJsonObject = languages.getJsonObject(i);

				JsonObjectBuilder jsonObjectBuild = Json.createObjectBuilder();
				jsonObjectBuild.add("type", "PUSH_NOTIFICATIONID");
				jsonObjectBuild.add("appID", appId);
				jsonObjectBuild.add("notifications", array);
				jsonObjectBuild.add("nls", Json.createArrayBuilder().add(localizationJsonObject));

				JsonArrayBuilder newArrayBuilder = Json.createArrayBuilder();
				newArrayBuilder.add(jsonObjectBuild);

				JsonObjectBuilder objJson = Json.createObjectBuilder();
				objJson.add("items", newArrayBuilder);

				String url = get3DNotificationsURL(ctx);
				NotifConf notifConf = NotifConf.getInstance();

				// using instance
				notifConf.init(url, 10000);

				String payload = objJson.build().toString();
				_log.info("Notification url : " + url);
				_log.info("Notification : " + payload);
				// send notification
				sendNotification(ctx, notifConf, payload, true);
			}

		}
	}

	/**
	 * Argument layout: [0] a BookmarkNotificationEvent constant name, [1] a title or, for
	 * summaries, a count, [2] the bookmark id, [3] comma-joined subscribers, and optionally [4] an
	 * event key and [5] an object id. Every exception is printed and swallowed, so one failed
	 * notification does not stop the history loop in transactionNotification.
	 */
	public void connectionNotification(Context ctx, String[] outsideArrayList) {
		try {
			BookmarkNotifications.BookmarkNotificationEvent notificationEvent = BookmarkNotifications.BookmarkNotificationEvent.valueOf(outsideArrayList[0]);

			String bpsContext = (String) ctx.getTransactionParams().getData().get("BPSContext");
			// Nothing is sent when the transaction data has BPSContext set to "true"; a missing or
			// other value lets the send go ahead.
			if (!"true".equals(bpsContext)) {

				String url = get3DNotificationsURL(ctx);
				NotifConf notifConf = NotifConf.getInstance();
				// using instance
				notifConf.init(url, 10000);

				BookmarkNotifications notif = new BookmarkNotifications(ctx, "enoBoookmarkNotif.subscriptions", appId);
				JsonObject objJson = notif.getJSONObject(notificationEvent, outsideArrayList);

				if (objJson != null) {
					_log.info("Notification url : " + url);
					System.out.println("X Notification :" + objJson.toString());

					// send notification
					sendNotification(ctx, notifConf, objJson.toString(), false);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends a sharing notification for one bookmark id, listing the persons gathered from its "add
	 * ownership" lines along with the configured Notification.Sharing value. It has the same
	 * BPSContext skip and exception swallowing as connectionNotification.
	 */
	protected void grantAccess(Context ctx, String id, List<String> listPerson, String value) {
		try {

			String bpsContext = (String) ctx.getTransactionParams().getData().get("BPSContext");
			if (!"true".equals(bpsContext)) {
				String url = get3DNotificationsURL(ctx);
				NotifConf notifConf = NotifConf.getInstance();
				// using instance
				notifConf.init(url, 10000);

				BookmarkNotifications notif = new BookmarkNotifications(ctx, "enoBoookmarkNotif.sharing", appId);
				JsonObject objJson = notif.getJsonForAddOwnership(id, listPerson, value);

				if (objJson != null) {
					_log.info("Notification url : " + url);
					System.out.println("X Notification :" + objJson.toString());

					// send notification
					sendNotification(ctx, notifConf, objJson.toString(), false);
				} else {
					System.out.println("getJSONObject returned NULL, maybe no subscribers");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Case-sensitive: only the exact value "TRUE" enables it, and a missing key means false.
	 */
	protected boolean isSubscribeActivated() {
		ResourceBundle bundle = ResourceBundle.getBundle("FolderNGServicesSettings");
		String value = null;
		if (bundle.containsKey("Notification.ActivateSubscribe")) {
			value = bundle.getString("Notification.ActivateSubscribe");
		}
		return "TRUE".equals(value);
	}

	/**
	 * ResourceBundle.getString throws MissingResourceException when the key is absent; the only
	 * caller reaches this after isSubscribeActivated returns true.
	 */
	protected String getValueLA() {
		ResourceBundle bundle = ResourceBundle.getBundle("FolderNGServicesSettings");
		return bundle.getString("Notification.Sharing");
	}

	/**
	 * Takes the text after the first marker found, up to "- user", then trims it and strips one
	 * trailing ")". For example, "(connect Vaulted Objects to Document Doc 1 A) - user ..." gives
	 * "Document Doc 1 A". Callers pass only lines that start with a matching connect or disconnect
	 * prefix; if no marker is found, posDeb stays -1 and substring throws.
	 */
	private String getConnectedObjectTNR(String transaction) throws FrameworkException {
		String result = null;

		String[] kinds = { "Objects to", "Data Vaults to", "Sub Vaults to" };

		int posDeb = -1;
		for (int i = 0; i < kinds.length; i++) {
			String kind = kinds[i];
			posDeb = transaction.indexOf(kind);
			if (-1 != posDeb) {
				posDeb = posDeb + kind.length();
				break;
			}
		}

		int posEnd = transaction.indexOf("- user");
		result = transaction.substring(posDeb, posEnd).trim();
		if (result.endsWith(")")) {
			result = result.substring(0, result.length() - 1);
		}

		return result;
	}

	/**
	 * Removes whitespace so the result matches the keys written by the setCustomData methods:
	 * "Document Doc 1 A" becomes "DocumentDoc1A", looked up as "bk_DocumentDoc1A".
	 */
	private String getConnectedObjectTNRCompact(String transaction) throws FrameworkException {
		return getConnectedObjectTNR(transaction).replaceAll("\\s", "");

	}

	/**
	 * "Vaults to" matches both the Sub and the Data forms, and the character just before "- user"
	 * is dropped. The text splits on spaces: the last token is the revision, tokens 0 and 1 (the
	 * two words of the type) are skipped, and the rest form the name. "Workspace Vault My Folder
	 * A" gives revision "A" and name "My Folder". Unless skipPrint is set, an MQL print of that
	 * Workspace Vault replaces the name with its Title when non-empty and supplies its physicalid.
	 * A failed print leaves id "" and the parsed name.
	 */
	private Map<String, String> getConnectedDisconnectedBookmarkName(Context ctx, String transaction, boolean skipPrint) {
		Map<String, String> theMap = new HashMap<String, String>();

		int posDeb = transaction.indexOf("Vaults to");
		posDeb = posDeb + ("Vaults to ").length();

		int posEnd = transaction.indexOf("- user");
		String fullString = transaction.substring(posDeb, posEnd - 1).trim();
		String bookmarkTitle = "";

		String[] tab = fullString.split(" ");

		int tabLength = tab.length;
		String bookmarkRevision = tab[tabLength - 1];

		for (int i = 2; i < tabLength - 1; i++) {
			if (i == tabLength - 2) {
				bookmarkTitle += fullString.split(" ")[i];
			} else {
				bookmarkTitle += fullString.split(" ")[i] + " ";
			}
		}

		bookmarkTitle.trim();
		String id = null;
		if (!skipPrint) {
			try {
				String[] inputParams = { "Workspace Vault", bookmarkTitle, bookmarkRevision, "attribute[Title]", "physicalid", "|" };
				String output = MqlUtil.mqlCommand(ctx, "print bus $1 $2 $3 select $4 $5 dum $6", inputParams);

				// Output is "Title|physicalid"; splitting at the last "|" keeps a Title that
				// itself contains "|".
				int pos = output.lastIndexOf("|");
				String info = output.substring(0, pos);
				id = output.substring(pos + 1);

				if (!info.isEmpty()) {
					bookmarkTitle = info;
				}
			} catch (Exception e) {
			} // empty catch, if fails, we'll use the name of the connection
		}

		theMap.put("id", id != null ? id : "");
		theMap.put("name", bookmarkTitle);
		return theMap;
	}

	/**
	 * Returns the subscribers joined by commas, each entry cut at its first "|", so "userA|x" and
	 * "userB|y" give "userA,userB". It returns null when there are none, and that null is what
	 * makes the counting and sending code skip an event kind.
	 */
	private String getSubscribers(Context ctx, String objectId, String subscriptionName) throws FrameworkException {
		String result = null;
		StringList subscribersListByUser = null;

		subscribersListByUser = SubscriptionUtil.getSubscribersListByObject(ctx, objectId, subscriptionName, false, "object");
		if (!subscribersListByUser.isEmpty()) {
			String[] toArray = subscribersListByUser.toStringArray();
			for (int i = 0; i < toArray.length; i++) {
				toArray[i] = toArray[i].split("\\|")[0];
			}

			result = String.join(",", toArray);
		}

		return result;
	}

	/**
	 * Maps the four subscription events to the fields that every later count, send and
	 * getODTSubscriptions read, so it must run after each "id=" line and before that bookmark's
	 * events.
	 */
	public void populateSubscribtionList(Context context, String objectId) throws Exception {
		contRemoveSubUser = getSubscribers(context, objectId, "NXContentRemoved");
		contAddSubUser = getSubscribers(context, objectId, "NXContentAdded");
		foldAddSubUser = getSubscribers(context, objectId, "NXFolderCreated");
		foldRemSubUser = getSubscribers(context, objectId, "NXFolderDeleted");
	}

	/**
	 * Count slots are 0 content added, 1 content removed, 2 folder created and 3 folder deleted. A
	 * slot above limitCount sends one summary with the count in place of a title; for 25 content
	 * connections, one ConnectContent event carries "25". All four flags are written for currentId
	 * every time, which lets the second pass unbox flags.get without a null.
	 */
	private void sendShortNotification(Context ctx, Integer[] count, String currentId, Map<String, Boolean> flags) {
		if (count[0] > limitCount) {

			List<String> outsideArrayList = new ArrayList<>();
			outsideArrayList.add("ConnectContent");
			outsideArrayList.add(count[0].toString());
			outsideArrayList.add(currentId);
			outsideArrayList.add(contAddSubUser);

			connectionNotification(ctx, outsideArrayList.toArray(new String[outsideArrayList.size()]));
			flags.put("ConnectContent" + currentId, true);
		} else {
			flags.put("ConnectContent" + currentId, false);
		}

		if (count[1] > limitCount) {

			List<String> outsideArrayList = new ArrayList<>();
			outsideArrayList.add("DisconnectContent");
			outsideArrayList.add(count[1].toString());
			outsideArrayList.add(currentId);
			outsideArrayList.add(contRemoveSubUser);

			connectionNotification(ctx, outsideArrayList.toArray(new String[outsideArrayList.size()]));
			flags.put("DisconnectContent" + currentId, true);
		} else {
			flags.put("DisconnectContent" + currentId, false);
		}

		if (count[2] > limitCount) {

			List<String> outsideArrayList = new ArrayList<>();
			outsideArrayList.add("ConnectFolder");
			outsideArrayList.add(count[2].toString());
			outsideArrayList.add(currentId);
			outsideArrayList.add(foldAddSubUser);

			connectionNotification(ctx, outsideArrayList.toArray(new String[outsideArrayList.size()]));
			flags.put("ConnectFolder" + currentId, true);
		} else {
			flags.put("ConnectFolder" + currentId, false);
		}

		if (count[3] > limitCount) {

			List<String> outsideArrayList = new ArrayList<>();
			outsideArrayList.add("DisconnectFolder");
			outsideArrayList.add(count[3].toString());
			outsideArrayList.add(currentId);
			outsideArrayList.add(foldRemSubUser);

			connectionNotification(ctx, outsideArrayList.toArray(new String[outsideArrayList.size()]));
			flags.put("DisconnectFolder" + currentId, true);

		} else {
			flags.put("DisconnectFolder" + currentId, false);
		}

	}

	/**
	 * First pass over the history. Each new "id=" line flushes the counts of the previous bookmark
	 * through sendShortNotification, resets them and reloads the subscribers. An event is counted
	 * only when its subscriber list is non-null. The final bookmark is flushed after the loop;
	 * with no "id=" line at all it is flushed under a null id.
	 */
	private void computeForShortNotification(Context context, String historyString, Map<String, Boolean> flags) throws Exception {
		String currentId = null;
		Integer[] count = { 0, 0, 0, 0 };

		StringTokenizer stHisto = new StringTokenizer(historyString, "\n");
		while (stHisto.hasMoreTokens()) {
			String line = stHisto.nextToken();
			line = line.trim();
			if (line.startsWith("id=")) {
				if (currentId != null) {
					sendShortNotification(context, count, currentId, flags);
					count[0] = 0;
					count[1] = 0;
					count[2] = 0;
					count[3] = 0;
				}

				currentId = line.substring(3, line.length());
				// reset
				foldRemSubUser = null;
				foldAddSubUser = null;
				contAddSubUser = null;
				contRemoveSubUser = null;
				populateSubscribtionList(context, currentId);
			}

			// History lines may come with or without a "history=" prefix, and content events may
			// also be wrapped in "(".
			String transaction = line;
			if (line.startsWith("history=")) {
				transaction = line.substring("history=".length());
			}

			if (transaction.startsWith("connect Vaulted Objects to") || transaction.startsWith("(connect Vaulted Objects to")) {
				if (contAddSubUser != null) {
					count[0]++;
				}
			}

			if (transaction.startsWith("disconnect Vaulted Objects to") || transaction.startsWith("(disconnect Vaulted Objects to")) {
				if (contRemoveSubUser != null) {
					count[1]++;
				}
			}

			if (transaction.startsWith("connect Sub Vaults to") || transaction.startsWith("connect Data Vaults to")) {
				if (foldAddSubUser != null) {
					count[2]++;
				}
			}

			if (transaction.startsWith("disconnect Sub Vaults to") || transaction.startsWith("disconnect Data Vaults to")) {
				if (foldRemSubUser != null) {
					count[3]++;
				}
			}

		}
		sendShortNotification(context, count, currentId, flags);
	}

	/**
	 * args[0] holds the whole history text. The date is formatted at minute precision in 12-hour
	 * form and goes into each event key, together with the event kind, bookmark id and user. The
	 * summaries are computed first so that their flags exist before this pass reads them.
	 */
	public void transactionNotification(Context ctx, String args[]) throws Exception {

		_log.log(Level.FINE, "Start notification transaction parameter");

		long time = System.currentTimeMillis();
		Date curDate = new Date(time);
		// Format for output
		SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("yy/MM/dd hh:mm", Locale.US);
		String dateString = DATE_FORMATTER.format(curDate);

		String historyString = args[0];
		String value = null;
		// Ownership lines are collected only when sharing notifications are enabled; value is also
		// what grantAccess sends.
		if (isSubscribeActivated()) {
			value = getValueLA();
		}
		final Map<String, Boolean> flags = new HashMap<>();

		computeForShortNotification(ctx, historyString, flags);

		String currentId = null;
		String transaction = null;
		Map<String, List<String>> ownershipCapture = new HashMap<>();
		boolean deleteClonedVarRequired = false;

		StringTokenizer stHisto = new StringTokenizer(historyString, "\n");
		while (stHisto.hasMoreTokens()) {
			String line = stHisto.nextToken();
			line = line.trim();
			if (line.startsWith("id=")) {
				currentId = line.substring(3, line.length());
				// reset
				foldRemSubUser = null;
				foldAddSubUser = null;
				contAddSubUser = null;
				contRemoveSubUser = null;
				populateSubscribtionList(ctx, currentId);
			}

			transaction = line;
			if (line.startsWith("history=")) {
				transaction = line.substring("history=".length());
			}

			if (value != null && transaction.startsWith("add ownership")) {

				int posDeb = transaction.indexOf(ownershipParser);
				String personConcerned = transaction.substring(posDeb + ownershipParser.length());
				int pos = personConcerned.indexOf("|");
				personConcerned = personConcerned.substring(0, pos);
				if (personConcerned != null) {

					// Persons are grouped per bookmark id, so each bookmark later gets one sharing
					// notification listing everyone added.
					List<String> listTemp = ownershipCapture.get(currentId);
					if (listTemp == null) {
						listTemp = new ArrayList<>();
						ownershipCapture.put(currentId, listTemp);
					}
					listTemp.add(personConcerned);
				}

			}

			if (transaction.startsWith("connect Vaulted Objects to") || transaction.startsWith("(connect Vaulted Objects to")) {
				if (contAddSubUser != null) {
					// Skip when a short notification was already sent for this bookmark
					if (!flags.get("ConnectContent" + currentId)) {

						String title = null;
						String id = null;

						// The key matches one stored by setCustomDataforDelete or
						// setCustomDataforAttach for the connected object; if none exists, the raw
						// text from the history is used as the title.
						String key = "bk_" + getConnectedObjectTNRCompact(transaction);
						String value2 = PropertyUtil.getRPEValue(ctx, key, true);

						if (value2 != null && !value2.isEmpty()) {
							NotifObjectBean objectBean = new NotifObjectBean(value2);

							String tempTitle = objectBean.getTitle();
							if (tempTitle == null || tempTitle.isEmpty()) {
								objectBean.setTitle(getTitleOftheObject(ctx, objectBean.getId()));
							} else {
								objectBean.setTitle(tempTitle);
							}

							String tempType = ENOAttributesResourcesServices.getNlsValue(ctx, SNResourceServices.SNResourceType.TYPE, objectBean.getType());
							String tempName = objectBean.getName();
							String tempRevision = objectBean.getRevision();
							// The label is "Title Type Revision" when the name equals the title.
							// Otherwise it is "Title (Name) Type Revision", so title "Spec", name
							// "DOC-1", NLS type "Document" and revision "A" give "Spec (DOC-1)
							// Document A".
							if (tempName.equals(objectBean.getTitle())) {
								title = objectBean.getTitle() + " " + tempType + " " + tempRevision;
							} else {
								title = objectBean.getTitle() + " (" + tempName + ") " + tempType + " " + tempRevision;
							}

							id = objectBean.getId();
						}

						if (title == null) {
							title = getConnectedObjectTNR(transaction);
						}

						if (title != null && !title.isEmpty()) {
							List<String> outsideArrayList = new ArrayList<>();
							outsideArrayList.add("ConnectContent");
							outsideArrayList.add(title);
							outsideArrayList.add(currentId);
							outsideArrayList.add(contAddSubUser);
							outsideArrayList.add("ConnectContent" + currentId + dateString + ctx.getUser());
							outsideArrayList.add(id);

							connectionNotification(ctx, outsideArrayList.toArray(new String[outsideArrayList.size()]));
						}
					}
				}
			}

			if (transaction.startsWith("disconnect Vaulted Objects to") || transaction.startsWith("(disconnect Vaulted Objects to")) {
				if (contRemoveSubUser != null) {
					// Skip when a short notification was already sent for this bookmark
					if (!flags.get("DisconnectContent" + currentId)) {
						String key = "bk_" + getConnectedObjectTNRCompact(transaction);
						String title = null;
						// Here the id defaults to "", while the connect branch sends null when no
						// stored description is found.
						String id = "";

						String value2 = PropertyUtil.getRPEValue(ctx, key, true);

						if (value2 != null && !value2.isEmpty()) {
							NotifObjectBean objectBean = new NotifObjectBean(value2);

							String tempName = objectBean.getName();
							String tempTitle = objectBean.getTitle();
							if (tempTitle == null || tempTitle.isEmpty()) {
								tempTitle = getTitleOftheObject(ctx, objectBean.getId());
							}
							String tempType = ENOAttributesResourcesServices.getNlsValue(ctx, SNResourceServices.SNResourceType.TYPE, objectBean.getType());
							String tempRevision = objectBean.getRevision();
							if (tempName.equals(tempTitle)) {
								title = tempTitle + " " + tempType + " " + tempRevision;
							} else {
								title = tempTitle + " (" + tempName + ") " + tempType + " " + tempRevision;
							}
						}

						if (title == null) {
							title = getConnectedObjectTNR(transaction);
						}

						if (title != null && !title.isEmpty()) {

							List<String> outsideArrayList = new ArrayList<>();
							outsideArrayList.add("DisconnectContent");
							outsideArrayList.add(title);
							outsideArrayList.add(currentId);
							outsideArrayList.add(contRemoveSubUser);
							outsideArrayList.add("DisconnectContent" + currentId + dateString + ctx.getUser());
							outsideArrayList.add(id);

							connectionNotification(ctx, outsideArrayList.toArray(new String[outsideArrayList.size()]));
						}
					}
				}
			}

			if (transaction.startsWith("connect Sub Vaults to") || transaction.startsWith("connect Data Vaults to")) {
				// Skip when a short notification was already sent for this bookmark
				if (!flags.get("ConnectFolder" + currentId)) {
					if (foldAddSubUser != null) {
						Map<String, String> data = getConnectedDisconnectedBookmarkName(ctx, transaction, false);
						String title = data.get("name");
						String id = data.get("id");

						List<String> outsideArrayList = new ArrayList<>();
						outsideArrayList.add("ConnectFolder");
						outsideArrayList.add(title);
						outsideArrayList.add(currentId);
						outsideArrayList.add(foldAddSubUser);
						outsideArrayList.add("ConnectFolder" + currentId + dateString + ctx.getUser());
						outsideArrayList.add(id);

						connectionNotification(ctx, outsideArrayList.toArray(new String[outsideArrayList.size()]));
					}
				}
			}

			if (transaction.startsWith("disconnect Sub Vaults to") || transaction.startsWith("disconnect Data Vaults to")) {
				// Skip when a short notification was already sent for this bookmark
				if (!flags.get("DisconnectFolder" + currentId)) {
					if (foldRemSubUser != null) {
						// When this RPE value contains the disconnected object's text, the
						// disconnect belongs to an internal clone, and continue skips the
						// notification for this line. Having seen the value at all marks it for
						// unsetting after the loop.
						String clonedBookmark = PropertyUtil.getRPEValue(ctx, "ENO_DISCONNECT_CLONE_BOOKMARK", true);
						String title = "";
						if (clonedBookmark != null && !clonedBookmark.isEmpty()) {
							// The RPE value has to be removed at the end of the transaction
							deleteClonedVarRequired = true;
							String currentitem = getConnectedObjectTNR(transaction);
							if (clonedBookmark.contains(currentitem)) {
								// skip this case, it's an internal Clone
								continue;
							}
						}

						// A folder disconnect uses the stored title when one exists, and otherwise
						// the name parsed from the history without an MQL lookup. No object id is
						// sent, so the argument list has five entries.
						String key = "bk_" + getConnectedObjectTNRCompact(transaction);
						String value2 = PropertyUtil.getRPEValue(ctx, key, true);
						if (value2 != null && !value2.isEmpty()) {
							NotifObjectBean objectBean = new NotifObjectBean(value2);
							title = objectBean.getTitle();
						}

						if (title == null || title.isEmpty()) {
							title = getConnectedDisconnectedBookmarkName(ctx, transaction, true).get("name");
						}

						List<String> outsideArrayList = new ArrayList<>();
						outsideArrayList.add("DisconnectFolder");
						outsideArrayList.add(title);
						outsideArrayList.add(currentId);
						outsideArrayList.add(foldRemSubUser);
						outsideArrayList.add("DisconnectFolder" + currentId + dateString + ctx.getUser());

						connectionNotification(ctx, outsideArrayList.toArray(new String[outsideArrayList.size()]));
					}
				}
			}

		}
		
		// Sharing notifications go out after the loop, once per bookmark with every person
		// collected for it.
		for (Map.Entry<String, List<String>> entry : ownershipCapture.entrySet()) {
			grantAccess(ctx, entry.getKey(), entry.getValue(), value);
		}
		if (deleteClonedVarRequired) {
			// Delete RPE to avoid side effect.
			PropertyUtil.unsetRPEValue(ctx, "ENO_DISCONNECT_CLONE_BOOKMARK", true);
		}

		// Delete all RPE values starting with bk_ stored during the transaction
		clearAllRPEValues(ctx);

		// currentId holds the id of the last bookmark in the history.
		System.out.println("id bookmark: " + currentId);
		_log.log(Level.FINE, "End notification transaction parameter");

	}

	/**
	 * Resolves the notification service URL from the context, freshly on each send.
	 */
	protected String get3DNotificationsURL(Context ctx) {
		return new NotificationService(ctx).get3DNotificationsURL();
	}

	/**
	 * Returns the subscriber strings of the last populateSubscribtionList call, in the order
	 * folder added, folder removed, content added, content removed. An entry is null when there
	 * are no subscribers.
	 */
	public String[] getODTSubscriptions() {
		String[] subscribers = new String[4];
		subscribers[0] = foldAddSubUser;
		subscribers[1] = foldRemSubUser;
		subscribers[2] = contAddSubUser;
		subscribers[3] = contRemoveSubUser;
		return subscribers;
	}
}
