/*
 * Builds CV expand requests from JSON string templates prepared once in the static initializer,
 * runs them, and filters what comes back. executeExpandV2 fills the placeholders in the per-expand
 * templates and splices them into the batch template along with the requested predicates. It sends
 * the batch through getCVExpandData and lets a non-null BookmarkODTMocker answer take the place of
 * the real one. It then parses the answer with a raised string-length limit. expandBookmark and
 * expandStructureV2 both go through executeExpandV2, and expandBookmark then reduces the "results"
 * array. getFilteredData runs FilterFolderContent over a list of ids and returns the ids it keeps.
 */
package com.lanvebex.FolderRestServices.util;

import com.lanvebex.basicServicesClasses.JsonServices;
import com.lanvebex.cv.query.expandV2.CVExpandV2;
import com.lanvebex.cv.query.filterfoldercontent.FilterFolderContent;
import com.lanvebex.enong.foundation.ENOPADActiveModelerInfoWrapper;
import com.lanvebex.federated_search.exceptions.FederatedSearchException;
import com.lanvebex.federated_search.filter_folder_content_utils.FilterFolderContentAnswer;
import com.lanvebex.federated_search.filter_folder_content_utils.FilterFolderContentQueryParam;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReaderFactory;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.regex.Matcher;

import matrix.db.Context;

public class FolderNGServices_contentRead extends FolderNGServices_content {
    /**
     * Each template is assigned once in the static block and is read-only afterwards, so every
     * call works from a shared copy and substitutes into a new string.
     */
    private static String BatchExpandTemplate = null;
    private static String Expand1Template = null;
    private static String Expand1ContentTemplate = null;
    private static String Expand1BookmarkTemplate = null;
    private static String Expand1ShortcutTemplate = null;
    private static String ExpandStructureTemplate = null;

    /**
     * Templates are compact JSON text whose placeholders are string values, so they stay valid
     * JSON. Callers substitute by plain text replacement, so every placeholder must appear exactly
     * as written here, and "<objects>" and "<predicates>" must keep their surrounding quotes.
     */
    static
    {
        JsonObjectBuilder batch = Json.createObjectBuilder();

        JsonObjectBuilder batch_batch = Json.createObjectBuilder();
        // The quoted "<objects>" element is later replaced, quotes included, by comma-joined
        // expand objects, which turns this array into a list of objects.
        batch_batch.add("expands", Json.createArrayBuilder().add( "<objects>" ));

        JsonArrayBuilder hits_predefined_computation = Json.createArrayBuilder();
        hits_predefined_computation.add("icons");

        JsonObjectBuilder batch_hits = Json.createObjectBuilder();
        batch_hits.add("predefined_computation", hits_predefined_computation);

        JsonObjectBuilder outputs = Json.createObjectBuilder();
        // Replaced with its quotes by a JSON array of predicate strings; for example, predicates a
        // and b become ["a","b"].
        outputs.add("select_object", "<predicates>");
        outputs.add("format", "entity_relation_occurrence");
        outputs.add("hits", batch_hits);

        batch.add( "batch", batch_batch);
        batch.add( "outputs", outputs);

        BatchExpandTemplate = batch.build().toString();


        //--------------------------------------------------------------------------------------------------
        JsonObjectBuilder expand1 = Json.createObjectBuilder();
        JsonObjectBuilder rootExp1 = Json.createObjectBuilder();
        // "<physId>" occurs twice in this template, here and in the prefix path below;
        // String.replace substitutes every occurrence, so both get the same id.
        rootExp1.add("physical_id", "<physId>");

        JsonObjectBuilder descendingExp1 = Json.createObjectBuilder();
        JsonObjectBuilder descendingConditionExp1 = Json.createObjectBuilder();
        descendingConditionExp1.add("uql", "<relCondition>");
        descendingExp1.add("descending_condition_relation", descendingConditionExp1);

        JsonObjectBuilder filterExp1 = Json.createObjectBuilder();

        filterExp1.add("all", 1);

        JsonArrayBuilder physical_id_pathArray =  Json.createArrayBuilder();
        physical_id_pathArray.add("<physId>");
        JsonObjectBuilder physical_id_path = Json.createObjectBuilder();
        physical_id_path.add("physical_id_path", physical_id_pathArray);
        JsonArrayBuilder prefixArray = Json.createArrayBuilder();
        prefixArray.add(physical_id_path);

        JsonObjectBuilder prefixFilter = Json.createObjectBuilder();
        prefixFilter.add("prefix_path", prefixArray);

        JsonObjectBuilder prefix = Json.createObjectBuilder();
        // This asks the expand service to truncate at distance 1 from the prefix path that starts
        // at the root id. The structure template built below has no such aggregation step.
        prefix.add("max_distance_from_prefix", 1);
        prefix.add("prefix_filter", prefixFilter);

        JsonArrayBuilder aggregation = Json.createArrayBuilder();
        JsonObjectBuilder truncate = Json.createObjectBuilder();
        truncate.add("truncate", prefix);

        aggregation.add(truncate);

        JsonObjectBuilder parameters_expand1 = Json.createObjectBuilder();
        parameters_expand1.add("graph_advise", 1);

        expand1.add("label", "<label>");
        expand1.add("root", rootExp1);
        expand1.add("graph", descendingExp1);
        expand1.add("parameters", parameters_expand1);
        expand1.add("filter", filterExp1);

        expand1.add("aggregation_processors", aggregation);

        Expand1Template = expand1.build().toString();

        // The three variants differ only in their relation condition, which is fixed here, so only
        // "<physId>" and "<label>" remain to fill at call time.
        Expand1ContentTemplate = Expand1Template.replace("<relCondition>", "(taxonomies:Vaulted Objects)");
        Expand1BookmarkTemplate = Expand1Template.replace("<relCondition>", "(taxonomies:Data Vaults) OR (taxonomies:Sub Vaults)");
        Expand1ShortcutTemplate = Expand1Template.replace("<relCondition>", "(taxonomies:Linked Folders)");

        //--------------------------------------------------------------------------------------------------
        String ExpandStructureRelCondition = "NOT (taxonomies:Data Vaults) AND NOT (taxonomies:Sub Vaults) AND NOT (taxonomies:Linked Folders) AND NOT (taxonomies:XCADBaseDependency)";

        // Define the objects for the JSON
        JsonObjectBuilder expand = Json.createObjectBuilder();
        JsonObjectBuilder root = Json.createObjectBuilder();
        root.add("physical_id", "<physId>");

        JsonObjectBuilder descending = Json.createObjectBuilder();

        JsonObjectBuilder descendingConditionRelation = Json.createObjectBuilder();
        descendingConditionRelation.add("uql", ExpandStructureRelCondition);
        descending.add("descending_condition_relation", descendingConditionRelation);

        JsonObjectBuilder descendingConditionObject = Json.createObjectBuilder();
        descendingConditionObject.add("uql", "<objCondition>");
        descending.add("descending_condition_object", descendingConditionObject);


        JsonObjectBuilder filter = Json.createObjectBuilder();
        filter.add("all", 1);

        JsonObjectBuilder parameters = Json.createObjectBuilder();
        parameters.add("graph_advise", 1);

        // Combine all objects into the final JSON object
        expand.add("label", "<label>");
        expand.add("root", root);
        expand.add("graph", descending);
        expand.add("parameters", parameters);
        expand.add("filter", filter);

        // Convert the final JSON object to a string
        ExpandStructureTemplate = expand.build().toString();  
    }
	
    /**
     * Removes deeper path entries from map. Paths alternate object ids and relation ids: index 0
     * is the root, index 2 is the first-level object, and indexes 4, 6 and so on are deeper
     * objects. For example, with [root, r1, A, r2, B, r3, C], B and C are removed and A is kept.
     * Paths of four or fewer entries remove nothing.
     */
    static void filterMapFromExpandQuery(Map<String, ?> map, JsonObject root)
    {
        JsonArray results = JsonServices.getArray(root, "results");
        if (results != null) {
            for (int j = 0; j < results.size(); j++)
            {
                JsonObject result = results.getJsonObject(j);
                if (result.containsKey("Path")) {
                    JsonArray paths = result.getJsonArray("Path");
                    // ignore if size is less than 4 (last path is the current resourceid and first is always the root folder physicalinstanceid)
                    if (paths.size() > 3) {
                        // then delete elements on the map that are already in the paths because it means it is sub folders
                        // we don't care about the root, so we skip it
                        // we skip index 1, because the link_relationship is attached to the element
                        for (int i = 4; i < paths.size(); i = i + 2)
                        {
                            map.remove(paths.getString(i));
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Returns the setting split on commas; only the whole value is trimmed, so "A, B" gives "A"
     * and " B". A missing key (getString throws) is logged at FINE and yields a one-element array
     * holding an empty string.
     */
    private static String[] getSettingValues(ResourceBundle resourceBundle,String key) 
    {
    	String value="";
    	try {
	    	value=resourceBundle.getString(key);
    	}catch (Exception e)
    	{
	    	_log.log(Level.FINE, "The setting "+key+" is not defined");
    	}
    	return value.trim().split(",");
    }

    /**
     * structureOnly drops the content, shortcut and bookmark expands. populateShortcuts adds the
     * shortcut and bookmark expands. PopulateStructure or structureOnly adds the structure expand.
     * The batch order is content, shortcut, bookmark, structure, with labels label, label_1,
     * label_2 and label_struct.
     */
    private static JsonObject executeExpandV2(Context context, String physicalId, Collection<String> predicates, boolean populateShortcuts, boolean PopulateStructure, boolean structureOnly) throws Exception
    {
        String label = "BkExpandContent1_" + context.getUser() + "-" + context.getServerTime();
        // The label goes inside JSON strings of the templates, so its backslashes and quotes are escaped.
        label = label.replace("\\", "\\\\").replace("\"", "\\\"");
        JsonObject uniqueExpandRequestWithBatch = null;
        String statement = null;

        _log.log(Level.FINE, "Building batch...");
        // Each entry is one complete expand JSON object; they are joined with commas later, so an
        // empty list yields an empty "expands" array.
        List<String> batchContents = new ArrayList<>();

        //add worksapce content     
        if (!structureOnly) {
            batchContents.add(Expand1ContentTemplate.replace("<physId>", physicalId).replace("<label>", label));
            
            //is populate shortcuts is true, add the expand 1 for the shortcuts with the label _1 and get also the bookmarks
            if (populateShortcuts) {
                batchContents.add(Expand1ShortcutTemplate.replace("<physId>", physicalId).replace("<label>", label + "_1"));
                batchContents.add(Expand1BookmarkTemplate.replace("<physId>", physicalId).replace("<label>", label + "_2"));
            }
        }

        //add the expand on structure if is populate structure is true
        if (PopulateStructure || structureOnly) {
            String modeler = ENOPADActiveModelerInfoWrapper.getInstance().getActiveModeler(context);
	    	ResourceBundle fileAccessRB = ResourceBundle.getBundle("FolderNGServicesSettings");
	    	// An empty modeler name selects the DEC settings key, and any other name selects UPS.
	    	boolean upsOrDec=modeler.isEmpty();
	    	String filterNot="ListContent.FilterChildren.TypeFilterBo."+(upsOrDec?"DEC":"UPS");
        	
			// With settings "A,B" this gives "(taxonomies:Workspace) OR (taxonomies:Workspace
			// Vault) OR (taxonomies:A) OR (taxonomies:B)". A missing setting contributes one final
			// "(taxonomies:)" term.
			String objCondition= "(taxonomies:Workspace) OR (taxonomies:Workspace Vault) OR (taxonomies:"+String.join(") OR (taxonomies:", getSettingValues(fileAccessRB,filterNot))+")";
            batchContents.add(ExpandStructureTemplate.replace("<physId>", physicalId).replace("<label>", label + "_struct").replace("<objCondition>", objCondition ));
        }
        
        //inject batchcontents inside the template
        statement = BatchExpandTemplate.replaceFirst("\"<objects>\"", Matcher.quoteReplacement(String.join(",", batchContents))).replace("\"<predicates>\"", "[\"" + String.join("\",\"", predicates) + "\"]");

        String contentPackage = getCVExpandData(context, statement);

      	// mock webdistribution structure answer
    	String structurePackage = BookmarkODTMocker.mockCVExpandStructureV2(context, physicalId, PopulateStructure, structureOnly);
      		
        if(structurePackage != null) {
         	contentPackage = structurePackage;
        }
      		
    	// A null answer becomes an empty object so that parsing succeeds; callers then find no
    	// "results" array.
    	if (contentPackage == null) {
        	contentPackage = "{}";
        }

        // For more complex combinations Use JsonParser
        Map<String, Object> config = new HashMap<String, Object>();
        // This Johnzon reader setting allows string values up to 256000 characters in the answer.
        config.put("org.apache.johnzon.max-string-length", 256000);
        JsonReaderFactory readerFactory = Json.createReaderFactory(config);

        uniqueExpandRequestWithBatch = readerFactory.createReader(new StringReader(contentPackage)).readObject();
        return uniqueExpandRequestWithBatch;
    }

    /**
     * Copies the whole answer and then rebuilds "results". Without structure, it keeps every
     * result that has a resourceid and no "from" key, keyed by resourceid, so a repeated id keeps
     * the last one. With structure, it keeps only the first-level objects of paths, minus any that
     * appear deeper in another path.
     */
    public static JsonObject expandBookmark(Context context, String physicalId, Collection<String> predicates, boolean populateShortcut, boolean populateStructure) throws Exception
    {
        JsonObject uniqueExpandRequestWithBatch = executeExpandV2(context, physicalId, predicates, populateShortcut, populateStructure, false);

        // ---- Query Filtering ----
        _log.log(Level.FINE, "==> Filtering result");
        JsonObjectBuilder builder = Json.createObjectBuilder();
        _log.log(Level.FINE, "==> Json Builder done");
        // Copying first keeps every other top-level key. The later builder.add("results") replaces
        // the copied array, because a JsonObjectBuilder keeps the last value added for a name.
        uniqueExpandRequestWithBatch.forEach((key, value) -> builder.add(key, value));
        _log.log(Level.FINE, "==> Every elements are copied");
    	Map<String, JsonObject> allResources = new HashMap<String, JsonObject>();
    	Map<String, JsonObject> pathResources = new HashMap<String, JsonObject>();
    	List<JsonArray> paths = new ArrayList<JsonArray>();
    	
        JsonArray results = JsonServices.getArray(uniqueExpandRequestWithBatch, "results");
        // With no "results" array, the output is an unchanged copy of the answer.
        if (results != null) {
            for (int j = 0; j < results.size(); j++)
            {
            	// get resources ids and store them in allResources
                JsonObject result = results.getJsonObject(j);
                if (result.containsKey("resourceid") && !result.containsKey("from")) {
                	allResources.put(result.getString("resourceid"), result);
                }
                if (populateStructure && result.containsKey("Path")) {
                	// get paths ids
                    JsonArray pathsArray = result.getJsonArray("Path");
                    if (pathsArray.size() > 2) {
                    	// add current resource to pathResources
                    	String resIdPath = pathsArray.getString(2);
                    	// The first-level object is recorded only if its own result came earlier
                    	// in the array, so the order of the answer matters here.
                    	JsonObject resource = allResources.get(resIdPath);
                    	if (resource != null)
                    		pathResources.put(resIdPath, resource);
                    }
                    // Only paths with a deeper level can remove anything in the cleanup loop.
                    if (pathsArray.size() > 3)
                    	paths.add(pathsArray);
                }
            }

            // After the loop, perform additional cleanup if needed
            if (populateStructure) {
                // Removal happens after every path has been collected, so a deeper occurrence wins
                // even if it appears before the first-level one.
                for (int j = 0; j < paths.size(); j++) {
                    JsonArray pathsArray = paths.get(j);
                    // ignore if size is less than 4 (last path is the current resourceid and first is always the root folder physicalinstanceid)
                    // then delete elements on the map that are already in the paths because it means it is sub folders
                    // we don't care about the root, so we skip it
                    // we skip index 1, because the link_relationship is attached to the element
                    for (int i = 4; i < pathsArray.size(); i = i + 2) {
                    	pathResources.remove(pathsArray.getString(i));
                    }
                }
            }
            
			// The structure flag decides which map becomes the output.
			Map<String, JsonObject> resources = (populateStructure ? pathResources : allResources);

			JsonArrayBuilder array = Json.createArrayBuilder();
			// The output follows HashMap iteration order, not the order of the answer.
			resources.forEach((key, value) -> array.add(value));
			builder.add("results", array);
        }
        _log.log(Level.FINE, "==> Filtering done");
        JsonObject resultsFinal = builder.build();
        return resultsFinal;
    }

    /**
     * structureOnly is true, so only the structure expand is sent and the shortcut flag has no
     * effect; the only predicate requested is physicalid.
     */
    static JsonObject expandStructureV2(Context context, String physicalId) throws Exception
    {

        JsonObject uniqueExpandRequestWithBatch = executeExpandV2(context, physicalId, Arrays.asList("physicalid"), true, true, true);
        return uniqueExpandRequestWithBatch;
    }

    /**
     * Sends the request as UTF-8 bytes and logs the full request text at FINE. The answer may be
     * null, and executeExpandV2 handles that case.
     */
    protected static String getCVExpandData(Context context, String JSONInput) throws FederatedSearchException {
        ByteArrayInputStream inputstream = new ByteArrayInputStream(JSONInput.getBytes(StandardCharsets.UTF_8));
        CVExpandV2 expandV2 = new CVExpandV2(context);
        _log.log(Level.FINE, "==> CV Expand Start For:");
        _log.log(Level.FINE, JSONInput);
        String contentPackage = expandV2.runString(inputstream);
        _log.log(Level.FINE, "==> End CV Expand");
        return contentPackage;
    }

    /**
     * Returns {"physicalId": [...]}. Any failure, of FilterFolderContent or of the modeler lookup,
     * logs and returns null.
     */
    public static JsonObject getFilteredData(Context context, String jsonQuery, List<String> results) {
        JsonObjectBuilder builder = Json.createObjectBuilder();
        try 
        {
            String modeler = ENOPADActiveModelerInfoWrapper.getInstance().getActiveModeler(context);
            getExpandableTypeKindOfList(modeler);

            // filter the data by giving the filter api query the folder id and the full results
            // it will then only return the objects which permission, keep it safe.
            FilterFolderContentAnswer filterFolderContentAnswer = null;
            try {
                FilterFolderContentQueryParam param = new FilterFolderContentQueryParam(jsonQuery, results, "filterfolder");
                // Adjusts the query for the active modeler before it runs.
                ParametrizeFilterFolderContentQueryParam(param, modeler);
                FilterFolderContent filterFolderContent = new FilterFolderContent(context);
                filterFolderContentAnswer = filterFolderContent.run(param);
            } catch (Exception e) {
                _log.log(Level.FINE, "### Warning: error when using FilterFolderContent " + e.toString());
                // Rethrowing sends the failure to the outer catch, which logs it at SEVERE and
                // returns null.
                throw e;
            }
            // Reassigning the parameter leaves the caller's list untouched; the output lists the
            // answer's products in the order they are returned.
            results = filterFolderContentAnswer.getProducts();
            JsonArrayBuilder array = Json.createArrayBuilder();
            results.forEach(result -> array.add(result));
            builder.add("physicalId", array);
        } catch(Exception e) { 
            _log.log(Level.SEVERE, "Error during getFilteredData", e); 
            return null;
        }

        return builder.build();
    }

}
