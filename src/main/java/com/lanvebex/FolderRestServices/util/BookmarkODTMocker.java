package com.lanvebex.FolderRestServices.util;

import com.lanvebex.basicServicesClasses.JsonServices;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.ExpandParams;
import matrix.db.ExpansionIterator;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.Pattern;
import matrix.util.StringList;

/**
 * Builds expansion JSON straight from the database, but only in ODT with the mockIndexation
 * variable set.
 */
public class BookmarkODTMocker {
	
	/**
	 * Map to convert BusinessObject attributes names to a more standard naming convention for use in FolderNG
	 */
	private static Map<String, String> attributes = new HashMap<String , String>();
	static {
		attributes.put("physicalid","resourceid");
		attributes.put("type","type");
		attributes.put("mxid","id");
		attributes.put("name","ds6w:label");
		attributes.put("attribute[Folder Classification]","ds6w:classification");
		attributes.put("revision","ds6wg:revision");
		attributes.put("project","ds6w:project");
	}
	
	/**
	 * Convert and extract relevant data from a Business Object.
	 * @param context MatrixOne context
	 * @param busWithSelect BusinessObject with Select data
	 * @return JsonObjectBuilder containing object data
	 * @throws MatrixException
	 */
	private static JsonObjectBuilder extractBus(Context context, BusinessObjectWithSelect busWithSelect) throws MatrixException {
		JsonObjectBuilder object = Json.createObjectBuilder();
		
		// Only mapped keys are copied, so other selects are dropped; link selects are handled
		// below.
		busWithSelect.getSelectData().forEach((key, value)->{
			if (!key.startsWith("links.link")) {
				String attr = attributes.get(key);
				if (attr != null) {
					object.add(attr, value);
				}
			}
		});
		
		List<String> links = busWithSelect.getSelectDataList("links.link.uri");
		// The four link lists are read by the same index, so ids, services and appdatas must be at
		// least as long as the uris.
		if (links != null && links.size() > 0) {
			List<String> ids = busWithSelect.getSelectDataList("links.link.id");
			List<String> services =  busWithSelect.getSelectDataList("links.link.service");
			List<String> appdatas =  busWithSelect.getSelectDataList("links.link.appdata");
			
			List<String> links_vaultedobjectslink = new ArrayList<String>();
			for (int i = 0; i < links.size(); i++) {
				// Each link becomes seven fields joined by "@@SXI@@"; the links are then joined by
				// " @@SXISep@@ ".
				String link_vaultedobjectslink = String.join("@@SXI@@",Arrays.asList(
					new String[] {
							"ID_" + ids.get(i), 
							"LT_VaultedObjectsLink",
							"O_" + busWithSelect.getPhysicalId(context),
							"OL_BO",
							"S_" + services.get(i),
							"U_" + links.get(i),
							"<SXI_APPDATA>" + appdatas.get(i) + "</SXI_APPDATA>"
						}));
				links_vaultedobjectslink.add(link_vaultedobjectslink);
			}
			object.add("internal_link_vaultedobjectslink",String.join(" @@SXISep@@ ", links_vaultedobjectslink));
		}
		return object;
	}
	
	/**
	 * Transform a ExpansionIterator into object, relation and path entries.
	 * @param context MatrixOne context
	 * @param parentId parent physical Id
	 * @param ep Expansion Parameters
	 * @param objects list to populate with object data 
	 * @param relations list to populate with relation data
	 * @param paths list to populate with path data
	 * @throws MatrixException
	 */
	private static void extractResults(Context context, String parentId, ExpandParams ep, List<JsonObjectBuilder> objects, List<JsonObjectBuilder> relations, List<JsonObjectBuilder> paths) throws MatrixException {
		ExpansionIterator pathExp = new BusinessObject(parentId).getExpansionIterator(context, ep);
		
		// An object reached again through another path is not emitted again, but its relation
		// still is.
		Set<String> knownObjectIds = new HashSet<String>();
		short skipToStage = 0;
		short currentStage = 0;
		// Relations get synthetic numbers from a counter that is restarted for each parent. Each
		// takes three in a row, so the first is 1001, 1002, 1003.
		int i = 1000;
		List<String> Path = new ArrayList<String>();
		Path.add(parentId);
		while (pathExp.hasNext()) {
			RelationshipWithSelect exp = pathExp.next();
			short stage = exp.getLevel();
			
			BusinessObjectWithSelect busWithSelect = exp.getTarget();
			String objectId = busWithSelect.getSelectData("physicalid");
			String objectRelid = exp.getPhysicalId(context);
			if (skipToStage == 0 || stage <= skipToStage) {
				skipToStage = 0;
				if (!knownObjectIds.contains(objectId)) {
					/**
					 * Add Object data to Json
					 */
					JsonObjectBuilder object = extractBus(context, busWithSelect);
				
					knownObjectIds.add(objectId);
					objects.add(object);
				} else {
					skipToStage = stage;
				}
				
				/**
				 * Add Relation data to Json
				 */
				JsonObjectBuilder relation = Json.createObjectBuilder();
				relation.add("resourceid", ++i);
				relation.add("from", ++i);
				relation.add("to", ++i);
				relations.add(relation);
			}
			
			// A level that does not go deeper ends a branch, so the path is emitted and cut back
			// to the parent at stage-1. That prefix is the root plus two entries per level; stage
			// 2 keeps 3 entries.
			if (currentStage != 0 && currentStage >= stage) {
				/**
				 * Add Path data to Json
				 */
				JsonObjectBuilder path = Json.createObjectBuilder();
				path.add("Path", JsonServices.getJsonArray(Path));
				paths.add(path);
				
				Path = Path.subList(0, ((stage-1) * 2) + 1);
			}
			// After the root the path alternates relationship id and object id.
			Path.add(objectRelid);
			Path.add(objectId);
			currentStage = stage;
		}
		
		pathExp.close();
		
		// The last path is always emitted, even with no rows, and is then just [parentId].
		JsonObjectBuilder path = Json.createObjectBuilder();
		path.add("Path", JsonServices.getJsonArray(Path));
		paths.add(path);
	}
	
	/**
	 * Mock expansion for links of an array of objects ids
	 * @param context MatrixOne context
	 * @param parentIds List of parent physical ids
	 * @return Expansion data json
	 */
	protected static String mockCVExpandV2ForLinks(Context context, List<String> parentIds) {	
		StringList busSelects =  new StringList();
		// None of these selects is in the attribute map, so extractBus emits only
		// internal_link_vaultedobjectslink.
		busSelects.addAll(new String[] {"links.link.uri"});
		busSelects.addAll(new String[] {"links.link.service"});
		busSelects.addAll(new String[] {"links.link.id"});
		busSelects.addAll(new String[] {"links.link.appdata"});
	
		
		ExpandParams ep = ExpandParams.getParams();
		ep.setGetFrom(true);
		ep.setGetTo(false);
		ep.setBusSelects(busSelects);
		// 0 expands all levels, as recurseToLevel does in mockCVExpandStructureV2.
		ep.setRecurse((short)0);
		
		/**
		 * For links, only Workspace and Workspace Vault objects are expanded
		 */
		Pattern pattern = new Pattern("Workspace");
		pattern.addPattern("Workspace Vault");

		ep.setTypePattern(pattern.getPattern());
		
		return mockCVExpandStructureV2Base(context, parentIds, ep);
	}
	
	
	/**
	 * Mock expansion of a single object and its structure
	 * @param context MatrixOne context
	 * @param parentId parent physical id
	 * @param recurseToLevel true to expand all levels, false to expand one level only
	 * @param filterVpmObjects restrict the expansion to VPMReference, 3DShape and Drawing types
	 * @return Expansion data json
	 */
	protected static String mockCVExpandStructureV2(Context context, String parentId, boolean recurseToLevel, boolean filterVpmObjects) {	
		StringList busSelects =  new StringList();
		busSelects.addAll(BookmarkODTMocker.attributes.keySet());
		
		ExpandParams ep = ExpandParams.getParams();
		ep.setGetFrom(true);
		ep.setGetTo(false);
		ep.setBusSelects(busSelects);
		ep.setRecurse(recurseToLevel ? (short)0 : (short)1);
		
		if (filterVpmObjects) {
			Pattern pattern = new Pattern("VPMReference");
			pattern.addPattern("3DShape");
			pattern.addPattern("Drawing");
	
			ep.setTypePattern(pattern.getPattern());
		}
		
		return mockCVExpandStructureV2Base(context, Arrays.asList(new String[]{parentId}), ep);
	}
	
	/**
	 * Mock expansion of a list of objects and their structure, only in ODT with mockIndexation set
	 * @param context MatrixOne context
	 * @param parentIds List of parent physical ids
	 * @param ep Expansion Parameters
	 * @return Expansion data json, null when not mocked
	 */
	protected static String mockCVExpandStructureV2Base(Context context, List<String> parentIds, ExpandParams ep) {
		String json = null; 
		// Any value of mockIndexation, even empty, enables mocking. A MatrixException is printed
		// and gives null; other exceptions propagate.
		if (FolderNGServices.bIsInODT && System.getenv("mockIndexation") != null) { 
			try {
				List<JsonObjectBuilder> objects = new ArrayList<JsonObjectBuilder>();
				List<JsonObjectBuilder> relations = new ArrayList<JsonObjectBuilder>();
				List<JsonObjectBuilder> paths = new ArrayList<JsonObjectBuilder>();
				
				// Each root is added before its expansion. Results list all objects, then
				// relations, then paths.
				for (Iterator iterator = BusinessObject.getSelectBusinessObjectData(context, StringList.asList(parentIds), ep.getBusSelect(), false).iterator(); iterator.hasNext();) {
					BusinessObjectWithSelect busWithSelect = (BusinessObjectWithSelect) iterator.next();
					JsonObjectBuilder rootObject = extractBus(context, busWithSelect);
					objects.add(rootObject);
					extractResults(context, busWithSelect.getPhysicalId(context), ep, objects, relations, paths);
				}
			
				JsonArrayBuilder results = Json.createArrayBuilder();
				objects.forEach((object) -> {results.add(object);});
				relations.forEach((relation) -> {results.add(relation);});
				paths.forEach((path) -> {results.add(path);});
				
				JsonObjectBuilder infos = Json.createObjectBuilder();
				infos.add("encoding", "UTF-8");
				infos.add("kind", "InstRefOcc");
				infos.add("version", "1.1");
				
				JsonObjectBuilder response = Json.createObjectBuilder();
				response.add("infos", infos);
				response.add("results", results);
				
				json = response.build().toString();
			} catch (MatrixException e) {
				e.printStackTrace();
			}
		}
		return json;
	}
}
