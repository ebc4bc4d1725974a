/*
 * Adds objects to a bookmark folder and removes them, and answers each call with a JsonObject
 * instead of throwing. AddContent first narrows the requested ids to those that exist through
 * preprocessofIdstobeAdded, which reports missing ids by appending a bundle key to one of two
 * caller-owned StringBuilders. It then drops ids already linked and connects the rest through
 * WorkspaceVault. Both RemoveContent overloads go through removeFromFolder, which turns
 * physicalids into connection ids and removes those connections. Exceptions are logged and turned
 * into JSON by FolderNGServices_errorMapping.
 */
package com.lanvebex.enovia.xapps.dsbks.V1.implementations.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.lanvebex.FolderRestServices.util.FolderNGServices_errorMapping;
import com.lanvebex.basicServicesClasses.MQLServices;
import com.lanvebex.enovia.workspace.modeler.WorkspaceVault;
import com.matrixone.apps.domain.util.MapList;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.StringList;

/**
 * Adds objects to a bookmark and removes them (relationship Vaulted Objects). Failures are
 * answered as {"status":"failure","error":...}, not thrown.
 */
public class BookmarkAPIs {
	private static final Logger _log = Logger.getLogger(BookmarkAPIs.class.getName());
	private static final String NOT_EXIST = "AddContent.ObjectDoNoExists";

	/**
	 * Keeps the ids of existing objects. When none exists, errors receives the bundle key of the
	 * message; when only some do, information receives it.
	 * @return the ids that may be connected, as given
	 */
	public static HashSet<String> preprocessofIdstobeAdded(Context context, StringBuilder errors, StringBuilder information, String[] ids) throws Exception {
		// The set collapses duplicate ids, so every count below is over distinct ids; for example
		// ["a","a","b"] gives a requested size of 2.
		HashSet<String> requested = new HashSet<>(Arrays.asList(ids));
		HashSet<String> existing = new HashSet<>();
		for (String id : requested) {
			if (new BusinessObject(id).exists(context)) {
				existing.add(id);
			}
		}
		// With {a,b} requested and only a existing, information gets the key and {a} is returned;
		// if neither exists, errors gets it. An empty ids array fills neither builder and returns
		// an empty set.
		if (existing.isEmpty() && !requested.isEmpty()) {
			errors.append(NOT_EXIST);
		} else if (existing.size() < requested.size()) {
			information.append(NOT_EXIST);
		}
		return existing;
	}

	/**
	 * @return {"status":"success","objectsAdded":n,"objectsAlreadyPresent":n} with "added" and
	 * "information" when some ids were left out
	 */
	public static JsonObject AddContent(Context context, String folderId, String[] ids) {
		StringBuilder errors = new StringBuilder();
		StringBuilder information = new StringBuilder();
		try {
			HashSet<String> toAdd = preprocessofIdstobeAdded(context, errors, information, ids);
			// errors is filled only when no requested id exists, so this returns before any vault
			// is opened.
			if (errors.length() > 0) {
				return FolderNGServices_errorMapping.getJsonError(context, errors.toString()).build();
			}
			WorkspaceVault vault = new WorkspaceVault(folderId);
			// These are physicalids of objects already linked through Vaulted Objects. removeAll
			// compares them as strings with the requested ids, so a requested id counts as present
			// only if it is given as that physicalid.
			StringList present = vault.getInfoList(context, "from[Vaulted Objects].to.physicalid");
			// The size is taken before removeAll, so the difference below is the number already
			// linked. For example, 3 existing ids with 1 already in the folder give objectsAdded 2
			// and objectsAlreadyPresent 1.
			int sizeBefore = toAdd.size();
			toAdd.removeAll(present);
			if (!toAdd.isEmpty()) {
				vault.addContent(context, toAdd.toArray(new String[0]), false);
			}
			JsonObjectBuilder result = Json.createObjectBuilder();
			result.add("status", "success");
			result.add("objectsAdded", toAdd.size());
			result.add("objectsAlreadyPresent", sizeBefore - toAdd.size());
			// The list of added ids and the translated note are reported only when some requested
			// ids did not exist.
			if (information.length() > 0) {
				JsonArrayBuilder added = Json.createArrayBuilder();
				toAdd.forEach(added::add);
				result.add("added", added);
				result.add("information", FolderNGServices_errorMapping.translate(context, information.toString()));
			}
			return result.build();
		} catch (Exception e) {
			_log.log(Level.SEVERE, "Error during AddContent", e);
			JsonObjectBuilder error = FolderNGServices_errorMapping.getJSONObject(context, "AddContent", e);
			// information may already be set when the exception is thrown after preprocessing, so
			// the failure answer keeps the partial-existence note.
			if (information.length() > 0) {
				error.add("information", FolderNGServices_errorMapping.translate(context, information.toString()));
			}
			return error.build();
		}
	}

	/**
	 * Removes the objects (matched by physicalid) from the bookmark; ids not in it are ignored.
	 * @return {"status":"success"}
	 */
	public static JsonObject RemoveContent(Context context, String folderId, String[] ids) {
		try {
			removeFromFolder(context, folderId, ids);
			return Json.createObjectBuilder().add("status", "success").build();
		} catch (Exception e) {
			_log.log(Level.SEVERE, "Error during RemoveContent", e);
			return FolderNGServices_errorMapping.getJSONObject(context, "RemoveContent", e).build();
		}
	}

	/**
	 * Removes one object from every listed bookmark, all or none.
	 * @return {"status":"success"}
	 */
	public static JsonObject RemoveContent(Context context, String[] folderIds, String objectId) {
		// The method starts a transaction, and commits or aborts it, only when the caller has
		// none, so an enclosing transaction stays under the caller's control. Inside its own
		// transaction, a failure on any folder also undoes the removals from earlier folders.
		boolean ownTransaction = !context.isTransactionActive();
		try {
			if (ownTransaction) {
				context.start(true);
			}
			for (String folderId : folderIds) {
				removeFromFolder(context, folderId, new String[] { objectId });
			}
			if (ownTransaction) {
				context.commit();
			}
			return Json.createObjectBuilder().add("status", "success").build();
		} catch (Exception e) {
			_log.log(Level.SEVERE, "Error during RemoveContent", e);
			if (ownTransaction) {
				context.abort();
			}
			return FolderNGServices_errorMapping.getJSONObject(context, "RemoveContent", e).build();
		}
	}

	private static void removeFromFolder(Context context, String folderId, String[] ids) throws Exception {
		WorkspaceVault vault = new WorkspaceVault(folderId);
		StringList selects = new StringList();
		selects.add("id[connection]");
		// The match-list query keeps only items whose physicalid is among ids, and id[connection]
		// selects each item's relationship id, which is what removeContent takes. An id not linked
		// to the folder yields no row and is ignored.
		MapList items = vault.getItems(context, null, selects, MQLServices.createMatchListQuery(Arrays.asList(new String[] { "physicalid" }), Arrays.asList(ids)).toString(), null, false);
		String[] connections = new String[items.size()];
		int index = 0;
		for (Iterator<Map> iterator = items.iterator(); iterator.hasNext();) {
			connections[index++] = (String) iterator.next().get("id[connection]");
		}
		vault.removeContent(context, connections);
	}
}
