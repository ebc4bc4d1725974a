/*
 * Manages the external links attached to a Workspace or Workspace Vault business object. An
 * instance wraps the object in the matching modeler class, chosen by type name in the constructor,
 * and addLink, deleteLink and getLinks dispatch on that same type name. moveLink holds a session
 * lock and a transaction, recreates each given link on the target unless its uri is already there,
 * and deletes the original. The getParsedCVLink overloads turn CV link answers into JSON builders,
 * and getLinkProperties reads link fields through MQL.
 */
package com.lanvebex.FolderRestServices.util;

import com.lanvebex.basicServicesClasses.JsonServices;
import com.lanvebex.enovia.workspace.modeler.Workspace;
import com.lanvebex.enovia.workspace.modeler.WorkspaceVault;
import com.lanvebex.search.index.helper.CrossServiceLinkNavigation;
import com.lanvebex.search.index.processor.Link;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MapList;
import com.matrixone.apps.domain.util.MqlUtil;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import matrix.db.BusinessObject;
import matrix.db.Context;

public class LinkService {
	private static final Logger _log = Logger.getLogger(LinkService.class.getName());
	private BusinessObject bus;
	private DomainObject folder;
	
	/**
	 * Any type name other than "Workspace" is treated as a Workspace Vault. The instance methods
	 * cast folder back on the same test, so the checks must stay in step.
	 */
	public LinkService(BusinessObject bookmark) throws Exception {
		bus = bookmark;
		if(bus.getTypeName().equals("Workspace")) {
			folder = new Workspace(this.bus);
		}
		else {
			folder = new WorkspaceVault(this.bus);
		}
	}
	
	public static JsonObjectBuilder moveLink(HttpServletRequest request, Context context, BusinessObject bookmark, JsonArray links) throws Exception {
        // Moves from the same session run one at a time. On any exception, the transaction opened
        // inside is aborted and the exception is rethrown.
        synchronized (FolderNGServices.acquireSessionLock(request))
        {
			try {
				return moveLink(context, bookmark, links);
			} catch (Exception e) {
				ContextUtil.abortTransaction(context);
				throw e;
			}
        }
	}
	
	private static JsonObjectBuilder moveLink(Context context, BusinessObject bookmark, JsonArray links) throws Exception {
		JsonObjectBuilder job;
		// Opens an update transaction. Commit happens only after every link is processed; an
		// exception skips it, and the caller aborts the transaction.
		context.start(true);
		bookmark.open(context);
		LinkService tmp = new LinkService(bookmark);
		job = Json.createObjectBuilder();
		JsonArrayBuilder jab = Json.createArrayBuilder();
		// Existing links are read once, before the loop. Two incoming links with the same uri are
		// therefore both added, since the first addition is not in this list.
		MapList bookmarks = tmp.getLinks(context);
		int alreadyExistCount = 0;
		for(int i = 0; i < links.size(); i++) {
			String linkId = links.getString(i);
			// getString on this object throws if a property is absent or not a string, which
			// aborts the whole move.
			JsonObject linkObject = getLinkProperties(context, linkId, "id", "uri", "service", "appdata");
			JsonObjectBuilder linkJab = Json.createObjectBuilder();
			if(!tmp.isUriAlreadyInBookmark(context, bookmarks, linkObject.getString("uri"))){
				String newLinkId = tmp.addLink(context, linkObject.getString("uri"), linkObject.getString("service"), linkObject.getString("appdata"));
				// The source link is removed only after its copy exists, and only for links that
				// were actually copied.
				tmp.deleteLink(context, linkId); //remove initial link
				linkJab.add("id", newLinkId);
				linkJab.add("uri", linkObject.getString("uri"));
				linkJab.add("service", linkObject.getString("service"));
				linkJab.add("appdata", linkObject.getString("appdata"));
				jab.add(linkJab);
			}
			else {
				// A link whose uri is already present is counted and left where it is.
				alreadyExistCount++;
			}
		}
		JsonArray newLinks = jab.build();
		// For example, three links with one uri already present give objectsAdded 2 and
		// objectsAlreadyPresent 1.
		job.add("objectsAdded", newLinks.size());
		job.add("objectsAlreadyPresent", alreadyExistCount);
    	job.add("contents", newLinks);
		context.commit();
		return job;
	}
	
	/**
	 * Each parsed link with a non-empty uri becomes a builder with id, uri, appdata, owner and
	 * service. Links with an empty uri are logged at SEVERE and left out.
	 */
	public static List<JsonObjectBuilder> getParsedCVLink(String cvLinkResponse) {
		List<JsonObjectBuilder> parsedObjects = new ArrayList<>();
		for (CrossServiceLinkNavigation.ParsedCrossServiceLink parsedLinkToObject : CrossServiceLinkNavigation.parseCvResult(cvLinkResponse)) {
			JsonObjectBuilder linkJson = Json.createObjectBuilder();
			Link link = parsedLinkToObject.link;
			String uri = link.getUri();
			if (!"".equals(uri)) {
				linkJson.add("id", link.getLinkId());
				linkJson.add("uri", link.getUri());
				linkJson.add("appdata", link.getAppData());
				linkJson.add("owner", link.getOwnerPhysicalId());
				linkJson.add("service", getServiceByURI(uri, link.getService()));
				parsedObjects.add(linkJson);
			}
			else {
				_log.log(Level.SEVERE, link.getLinkId() + " link can't be parsed");
			}
		}
		return parsedObjects;
	}

	/**
	 * Returns serviceType as given for every input; the uri does not affect the result.
	 */
	public static String getServiceByURI(String uri, String serviceType) {
		String service;
		service = serviceType;
		if("www".equals(serviceType)) {
			//ADD REGEX
		}
		return service;
	}
	
	/**
	 * Each element is converted with JsonServices.getString and parsed, and the builders are
	 * concatenated in input order.
	 */
	public static List<JsonObjectBuilder> getParsedCVLink(JsonArray cvLinkResponses) {
		ArrayList<JsonObjectBuilder> values = new ArrayList<>();
		cvLinkResponses.forEach(value -> values.addAll(getParsedCVLink(JsonServices.getString(value))));
		return values;
	}
	
	public static List<JsonObjectBuilder> getParsedCVLink(List<String> cvLinkResponses) {
		ArrayList<JsonObjectBuilder> values = new ArrayList<>();
		cvLinkResponses.forEach(value -> values.addAll(getParsedCVLink(value)));
		return values;
	}
	
	/**
	 * Builds a parameterized MQL print. For selects "id" and "uri", the command is "print link $1
	 * select $2 $3 $4" with parameters linkId, "id", "uri" and "json". The answer is parsed as
	 * JSON, and its "selectdata" object is returned.
	 */
	public static JsonObject getLinkProperties(Context context, String linkId, String ...select) throws FrameworkException {
		JsonObject result = null;
		String mql = "print link $1 select";
		List listSelect = new ArrayList<String>(select.length+2);
		int index = 1;
		listSelect.add(linkId);
		for(String mqlSelect : select) {
			index++;
			mql += " $" + index;
			listSelect.add(mqlSelect);
		}
		listSelect.add("json");
		index++;
		mql += " $" + index;
		result = JsonServices.getJsonObject(MqlUtil.mqlCommand(context, mql, listSelect));
		return JsonServices.getJsonObject(result, "selectdata");
	}
	
	public String addLink(Context context, String uri, String service, String appData) throws FrameworkException {
		if(bus.getTypeName().equals("Workspace")) {
			return ((Workspace)folder).addExternalContent(context, uri,service, appData);
		}
		else {
			return ((WorkspaceVault)folder).addExternalContent(context, uri,service, appData);
		}
	}
	
	public void deleteLink(Context context, String physicalId) throws FrameworkException {
		if(bus.getTypeName().equals("Workspace")) {
			((Workspace)folder).deleteExternalContent(context, physicalId);
		}
		else {
			((WorkspaceVault)folder).deleteExternalContent(context, physicalId);
		}
	}
	
	public MapList getLinks(Context context) throws FrameworkException {
		if(bus.getTypeName().equals("Workspace")) {
			return ((Workspace)folder).getExternalContent(context);
		}
		else {
			return ((WorkspaceVault)folder).getExternalContent(context);
		}
	}
	
	/**
	 * Linear scan comparing each entry's "links.link.uri" value with uri by exact, case-sensitive
	 * equality.
	 */
	public boolean isUriAlreadyInBookmark(Context context, MapList bookmarks, String uri) {
		Iterator itr = bookmarks.iterator();
	    while(itr.hasNext()){
	        HashMap map = (HashMap)itr.next();
	        String tmpUri = (String) map.get("links.link.uri");
	        if(tmpUri.equals(uri)) {
	        	return true;
	        }
	    }
	    return false;
	}

}
