/*
 * Lists workspace folder trees as JSON by combining a federated search for root workspaces with a
 * batched graph expand of the folders the caller has opened. ListSubFolderByExpandList works out
 * which ids to open from the expand ids, the expand paths and the roots. It then takes root rows
 * from getRootFolders, or uses the given parent. generateExpansionMap has expandStructureV2 fill
 * the static visibility templates and send them through getCVExpandData, then turns the returned
 * path, relation and object rows into a map from parent id to child rows. getAllExpandedFolder
 * walks that map depth first into a flat list with levels, whose keys are renamed by
 * getMappedAttributeName. Separately, getCslCVUrls fills the CSL templates, which the static
 * initializer builds once, and collects the vaulted-object link values.
 */
package com.lanvebex.FolderRestServices.util;

import com.lanvebex.FolderRestServices.beans.ObjectExpansion;
import com.lanvebex.attributesmngt.models.ModelFactory;
import com.lanvebex.basicServicesClasses.JsonServices;
import com.lanvebex.collaborative.CollabNotification;
import com.lanvebex.cv.query.expandV2.CVExpandV2;
import com.lanvebex.cv.query.search.CVSearch;
import com.lanvebex.federated_search.exceptions.FederatedSearchException;
import com.lanvebex.federated_search.search_utils.answer.JSONAnswer;
import com.lanvebex.federated_search.search_utils.answer.JSONHit;
import com.lanvebex.federated_search.search_utils.query.Order;
import com.lanvebex.federated_search.search_utils.query.RefineTagger;
import com.lanvebex.federated_search.search_utils.query.SearchQueryParam;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.servlet.http.HttpServletRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * _log and maxBookmarkExpandable are not declared here; they come from the superclass chain.
 */
public class FolderNGServices_folderRead extends FolderNGServices_folder {

  // ---------------------------------------------------------------------------------------
  // VARIABLE MEMBERS

  protected static final String PHYSICALID_READ = "physicalid";
  /**
   * Attribute keys as they appear in search hits and expand rows; getMappedAttributeName renames
   * most of them to shorter keys in the JSON response.
   */
  protected static final String CREATED_READ = "ds6w:created";
  protected static final String MODIFIED_READ = "ds6w:modified";
  protected static final String LABEL_READ = "ds6w:label";
  protected static final String IDENTIFIER_READ = "ds6w:identifier";
  protected static final String TYPE_READ = "ds6w:type";
  protected static final String POLICY_READ = "ds6w:policy";
  protected static final String ORGANIZATIONRESPONSIBLE_READ = "ds6w:organizationResponsible";
  protected static final String RESPONSIBLE_READ = "ds6w:responsible";
  protected static final String ORIGINATOR_READ = "ds6w:originator";
  protected static final String STATUS_READ = "ds6w:status";
  protected static final String PROJECT_READ = "ds6w:project";
  /**
   * A folder row without this key is reported with the classification "Bookmark".
   */
  protected static final String CLASSIFICATION_READ = "icon_2ddefaultthb.subtype";
  protected static final String MXID_READ = "mxid";
  protected static final String REVISION_READ = "ds6wg:revision";
  /**
   * Never requested from the backend: the level is written locally into each row, and it keeps the
   * name "level" in the response because getMappedAttributeName has no case for it.
   */
  protected static final String LEVEL_READ = "level";
  /**
   * Selected by the CSL batch template, and read back from each result row by getCslCVUrls.
   */
  private static String linkVaultedObjects = "internal_link_vaultedobjectslink";


  /**
   * Used both as the select predicate of the root search and, through json_selectBoAttrs, as
   * select_object of the visibility batch, so root rows and expanded rows carry the same keys.
   */
  private static String[] default_SelectBoAttrs =
      new String[] {"type", "id", PHYSICALID_READ, LABEL_READ, IDENTIFIER_READ, MXID_READ,
          CLASSIFICATION_READ, "ds6w:classification", REVISION_READ, "ds6w:reserved",
          "ds6w:description", CREATED_READ, MODIFIED_READ, RESPONSIBLE_READ, TYPE_READ, STATUS_READ,
          POLICY_READ, ORGANIZATIONRESPONSIBLE_READ, ORIGINATOR_READ, PROJECT_READ};

  private static JsonArrayBuilder json_selectBoAttrs;


  /**
   * bks.TreeOrder is how generateExpansionMap tells relation rows apart, and its value becomes the
   * child's TreeOrder entry.
   */
  private static String[] default_SelectRelAttrs = new String[] {"bks.TreeOrder", "physicalid",
      "id"};

  private static JsonArrayBuilder json_selectRelAttrs;

  /**
   * JSON text whose expands array holds the quoted placeholder "<objects>", which retrieveAllCSLv2
   * swaps for the comma-joined per-id expands.
   */
  private static String CSLBatchExpandTemplate = null;


  /**
   * One expand request with "<physId>" and "<label>" placeholders, copied once per id by
   * retrieveAllCSLv2.
   */
  private static String CSLExpandTemplate = null;

  static {
    // Static attributes initialization
    json_selectBoAttrs = Json.createArrayBuilder();
    // Builders are filled once here and then embedded into the visibility batch template below.
    for (int j = 0; j < default_SelectBoAttrs.length; j++) {
      json_selectBoAttrs.add(default_SelectBoAttrs[j]);
    }

    json_selectRelAttrs = Json.createArrayBuilder();
    for (int j = 0; j < default_SelectRelAttrs.length; j++) {
      json_selectRelAttrs.add(default_SelectRelAttrs[j]);
    }

    // CSLBatchExpandTemplate initialisation
    JsonObjectBuilder batchTemplate = Json.createObjectBuilder();

    JsonObjectBuilder batchSection = Json.createObjectBuilder();
    // Keeping the placeholder as a quoted string keeps the template valid JSON; later the whole
    // quoted token is replaced, so ["<objects>"] becomes [{...},{...}] or [] when no expand was
    // built.
    batchSection.add("expands", Json.createArrayBuilder().add("<objects>"));

    JsonObjectBuilder outputsSection = Json.createObjectBuilder();
    JsonArrayBuilder selectObject = Json.createArrayBuilder();

    selectObject.add(linkVaultedObjects);

    outputsSection.add("select_object", selectObject);
    // The result rows are expected to carry linkVaultedObjects as a plain string, because
    // getCslCVUrls reads it with getString.
    outputsSection.add("format", "entity_relation");

    batchTemplate.add("batch", batchSection);
    batchTemplate.add("outputs", outputsSection);

    CSLBatchExpandTemplate = batchTemplate.build().toString();

    // CSLExpandTemplate initialisation
    String CSLNavigationCondition = "(taxonomies:Data Vaults) OR (taxonomies:Sub Vaults)";
    // Both expand templates keep placeholders as quoted JSON strings; callers replace the token
    // including its quotes with a value from jsonString, so the result stays valid JSON.
    JsonObjectBuilder cslTemplate = Json.createObjectBuilder();

    JsonObjectBuilder cslRoot = Json.createObjectBuilder();
    cslRoot.add("physical_id", "<physId>");

    JsonObjectBuilder cslGraph = Json.createObjectBuilder();
    JsonObjectBuilder cslDescending = Json.createObjectBuilder();
    // The graph descends only through relations that match this UQL condition.
    cslDescending.add("uql", CSLNavigationCondition);
    cslGraph.add("descending_condition_relation", cslDescending);

    JsonObjectBuilder cslFilter = Json.createObjectBuilder();
    cslFilter.add("all", 1);

    JsonObjectBuilder cslParameters = Json.createObjectBuilder();
    cslParameters.add("graph_advise", 1);

    cslTemplate.add("label", "<label>");
    cslTemplate.add("root", cslRoot);
    cslTemplate.add("graph", cslGraph);
    cslTemplate.add("parameters", cslParameters);
    cslTemplate.add("filter", cslFilter);

    CSLExpandTemplate = cslTemplate.build().toString();

    // VisibilityBatchExpandTemplate initialisation

    visibilityBatchExpandTemplate = null;
    // Same batch shape as the CSL template, but the outputs select the folder attributes and the
    // relation attributes instead of the link.
    JsonObjectBuilder visibilityBatch = Json.createObjectBuilder();

    JsonObjectBuilder visibilityBatchSection = Json.createObjectBuilder();
    visibilityBatchSection.add("expands", Json.createArrayBuilder().add("<objects>"));

    JsonObjectBuilder visibilityOutputs = Json.createObjectBuilder();

    visibilityOutputs.add("select_object", json_selectBoAttrs);
    visibilityOutputs.add("select_relation", json_selectRelAttrs);
    // generateExpansionMap reads this format as three kinds of rows: rows with a Path array,
    // relation rows with bks.TreeOrder and resourceid, and object rows with resourceid but no
    // from.
    visibilityOutputs.add("format", "entity_relation_occurrence");

    visibilityBatch.add("batch", visibilityBatchSection);
    visibilityBatch.add("outputs", visibilityOutputs);

    visibilityBatchExpandTemplate = visibilityBatch.build().toString();

    // VisibilityExpandTemplate initialisation
    String visibilityNavigationCondition = "(taxonomies:Data Vaults) OR (taxonomies:Sub Vaults)";
    JsonObjectBuilder visibilityTemplate = Json.createObjectBuilder();

    JsonObjectBuilder visibilityRoot = Json.createObjectBuilder();
    visibilityRoot.add("physical_id", "<physId>");

    JsonObjectBuilder visibilityGraph = Json.createObjectBuilder();
    JsonObjectBuilder visibilityDescending = Json.createObjectBuilder();
    visibilityDescending.add("uql", visibilityNavigationCondition);
    visibilityGraph.add("descending_condition_relation", visibilityDescending);

    JsonObjectBuilder visibilityFilter = Json.createObjectBuilder();
    visibilityFilter.add("all", 1);

    // "<BkIds>" is replaced in expandStructureV2 by a parenthesised OR of physicalid terms built
    // from the ids to open.
    JsonObjectBuilder bkIdsUql = Json.createObjectBuilder();
    bkIdsUql.add("uql", "(<BkIds>)");

    JsonArrayBuilder bkIdsSequence = Json.createArrayBuilder();
    bkIdsSequence.add(bkIdsUql);

    JsonObjectBuilder bkIdsSequenceFilter = Json.createObjectBuilder();
    bkIdsSequenceFilter.add("sequence", bkIdsSequence);

    JsonObjectBuilder truncateParams = Json.createObjectBuilder();
    truncateParams.add("max_distance_from_prefix", 1);
    truncateParams.add("match_only_refs", 1);
    truncateParams.add("sequence_filter", bkIdsSequenceFilter);

    JsonArrayBuilder aggregation = Json.createArrayBuilder();
    JsonObjectBuilder truncateProcessor = Json.createObjectBuilder();
    truncateProcessor.add("truncate", truncateParams);

    aggregation.add(truncateProcessor);

    JsonObjectBuilder visibilityParameters = Json.createObjectBuilder();
    visibilityParameters.add("graph_advise", 1);

    visibilityTemplate.add("label", "<label>");
    visibilityTemplate.add("root", visibilityRoot);
    visibilityTemplate.add("graph", visibilityGraph);
    visibilityTemplate.add("parameters", visibilityParameters);
    visibilityTemplate.add("filter", visibilityFilter);
    visibilityTemplate.add("aggregation_processors", aggregation);

    // Assigned before its declaration at the end of the class, which Java allows for a plain
    // assignment inside a static initializer.
    visibilityExpandTemplate = visibilityTemplate.build().toString();
  }

  /**
   * Returns a JSON object with a "folders" array, or with only an "error" notification when too
   * many ids are expanded; for root calls the search paging data is added under "infos". params
   * must supply sortMode, sortOrder, nresults and nextStart, and may supply refine. expandedIds is
   * changed in place when parentId is missing from it.
   */
  public JsonObject ListSubFolderByExpandList(Context context, String parentId,
      Collection<String> expandedIds, Collection<List<String>> expandedPaths, Boolean root,
      Map<String, Object> params, Collection<String> roots,
      HttpServletRequest request)
      throws Exception {
    final JsonObjectBuilder jsonResponse = Json.createObjectBuilder();
    try {

      JsonArrayBuilder outSubFolderJsonArrayBuilder = Json.createArrayBuilder();

      int initialLevel = 1;
      List<Map<String, String>> outSubFolder = null;
      CollabNotification cn = null;
      // Past the limit, no search or expand runs at all, and the response carries only the
      // localized notification.
      if (expandedIds.size() >= maxBookmarkExpandable) {
        String label = EnoviaResourceBundle.getProperty(context, "FolderNGServices",
            context.getLocale(), "expand.tooManyToExpand");

        cn = new CollabNotification(label);
      } else {

        // step 1 must gather all ids:
        String pId = (root) ? "root" : parentId; // root vs parent path
        // Next ids are the second entries of paths that start at pId; for example, with root true,
        // the paths [root,A,B], [root,C] and [X,Y] give [A,C].
        List<String> newExpandedIds = new ArrayList<>();

        // next predictive expand ids
        if (expandedPaths != null)
          newExpandedIds = expandedPaths.stream()
              .filter(path -> path.size() > 1 && pId.equals(path.get(0))).map(path -> path.get(1))
              .collect(Collectors.toList());

        // plus next roots when getting all
        if (roots != null) {
          // Roots are appended only when not already present; indexOf keeps the list free of
          // duplicates at a linear cost per root.
          for (String root2 : roots) {
            if (newExpandedIds.indexOf(root2) < 0)
              newExpandedIds.add(root2);
          }
        }

        // only get expand ids if new ids were found
        if (newExpandedIds.size() <= 0) {
          // Null rather than an empty list makes getRootFolders drop the physicalid clause, so the
          // search returns every workspace page by page instead of an empty id group.
          newExpandedIds = null;
        }

        // get some children and add them into the list
        Map<String, ObjectExpansion> expandedStructure;
        List<Map<String, String>> rootExpand = new ArrayList<>();
        List<String> rootIds = new ArrayList<>();

        // check for first time being called - to handle mutliple OIDs to expand
        // (bookmarks)
        if (root) {
          // Search rows already carry level "1"; their physical ids become the roots of the
          // expand.
          getRootFolders(context, newExpandedIds, params, jsonResponse).forEach(r -> {
            rootIds.add(r.get("physicalid"));
            rootExpand.add(r);
          });
        } else {
          // A child call starts from a single known parent, so no search is needed.
          rootIds.add(parentId);
          // correct the expand paths vs expand ids (same thing)
          boolean expandFound = expandedIds.contains(parentId);
          // A parent that heads an expand path counts as expanded, since the paths drive the walk;
          // otherwise it is added to expandedIds so that the expand query includes it.
          if (!expandFound && expandedPaths != null) {
            for (List<String> path : expandedPaths) {
              if ((path.size() > 0) && parentId.equals(path.get(0))) {
                expandFound = true;
                break;
              }
            }
          }
          if (!expandFound) {
            expandedIds.add(parentId);
          }
        }

        List<Map<String, String>> allExpand = new ArrayList<>();
        // Keys are parent physical ids; each value holds the parent row and its child rows,
        // already sorted when sortMode is set.
        expandedStructure =
            generateExpansionMap(context, rootIds, expandedIds, expandedPaths, params);

        // set the level to zero to avoid adding it
        int beginLevel = 1;
        // Starting at level 0 keeps the parent itself out of the output, so its children come out
        // at level 1; in the root case the roots come out at level 1 and their children at level
        // 2.
        if (!root) {
          beginLevel = 0;
          ObjectExpansion expansion = expandedStructure.get(parentId);
          // A parent absent from the map has no returned children, so rootExpand stays empty and
          // "folders" is an empty array.
          if (expansion != null) {
            rootExpand.add(expansion.getElement());
          }
        }

        // get all directories expanded
        cn = getAllExpandedFolder(rootExpand, context, expandedStructure, expandedPaths, allExpand,
            beginLevel, initialLevel, false, params);
        // Rows are emitted only when the walk returned no notification.
        if (cn == null)
          outSubFolder = allExpand;
      }
      if (cn != null) {
        jsonResponse.add("error", ModelFactory.createCollabNotification(cn));
        return jsonResponse.build();
      } else {

        if (outSubFolder != null) { // parent may not have any child
          List<JsonObjectBuilder> JsonObjectBuilderDataArray = new ArrayList<JsonObjectBuilder>();

          for (Map<String, String> elementMap : outSubFolder) {
            JsonObjectBuilder folderBuilder = Json.createObjectBuilder();
            // addInJsonObject skips null values, so attributes missing from a row are left out of
            // its JSON object; RelId and TreeOrder exist only on rows built by
            // generateExpansionMap, not on root search rows.
            addInJsonObject(folderBuilder, elementMap, PHYSICALID_READ);
            addInJsonObject(folderBuilder, elementMap, CREATED_READ);
            addInJsonObject(folderBuilder, elementMap, MODIFIED_READ);
            addInJsonObject(folderBuilder, elementMap, LABEL_READ);
            addInJsonObject(folderBuilder, elementMap, IDENTIFIER_READ);
            addInJsonObject(folderBuilder, elementMap, LEVEL_READ);
            addInJsonObject(folderBuilder, elementMap, TYPE_READ);
            addInJsonObject(folderBuilder, elementMap, POLICY_READ);
            addInJsonObject(folderBuilder, elementMap, ORGANIZATIONRESPONSIBLE_READ);
            addInJsonObject(folderBuilder, elementMap, RESPONSIBLE_READ);
            addInJsonObject(folderBuilder, elementMap, ORIGINATOR_READ);
            addInJsonObject(folderBuilder, elementMap, STATUS_READ);
            addInJsonObject(folderBuilder, elementMap, PROJECT_READ);
            addInJsonObject(folderBuilder, elementMap, "RelId");
            addInJsonObject(folderBuilder, elementMap, "TreeOrder");
            // For example, "SHARED" or "shared" becomes "Shared", "Private" is kept as is, and a
            // row without the key gets "Bookmark".
            String classification = "Bookmark"; // if null
            if (elementMap.containsKey(CLASSIFICATION_READ)) {
              classification = elementMap.get(CLASSIFICATION_READ);

              if (classification != null && !classification.isEmpty()
                  && "shared".equals(classification.toLowerCase())) {
                classification = "Shared";
              }
            }

            // Resolves to "folderClassification".
            String mappedClassification = getMappedAttributeName(CLASSIFICATION_READ);

            folderBuilder.add(mappedClassification, classification);
            addInJsonObject(folderBuilder, elementMap, MXID_READ);
            addInJsonObject(folderBuilder, elementMap, REVISION_READ);


            JsonObjectBuilderDataArray.add(folderBuilder);
          }
          // Keeps the row order produced by the depth-first walk, so each parent is followed by
          // its subtree.
          JsonObjectBuilderDataArray.forEach(jsOb -> {
            outSubFolderJsonArrayBuilder.add(jsOb);
          });
        }

        jsonResponse.add("folders", outSubFolderJsonArrayBuilder);
      }
    } catch (

    Exception e) {
      // Logged here and rethrown unchanged to the caller.
      _log.log(Level.SEVERE, "Error during ListSubFolder", e);
      throw e;
    }

    return jsonResponse.build();
  }

  /**
   * Copies one row value under its mapped name, for example ds6w:label under "label", and does
   * nothing when the value is null or missing.
   */
  private static void addInJsonObject(JsonObjectBuilder folderBuilder,
      Map<String, String> elementMap, String attr) {
    if (elementMap.get(attr) != null) {
      String mappedAttr = getMappedAttributeName(attr);
      folderBuilder.add(mappedAttr, elementMap.get(attr));
    }
  }

  /**
   * Starts the recursion with an initialLevel of 0, which the full overload replaces with the
   * number of top-level folders.
   */
  private static CollabNotification getAllExpandedFolder(List<Map<String, String>> folders,
      Context context, Map<String, ObjectExpansion> allExpandObject,
      Collection<List<String>> allExpandPath, List<Map<String, String>> allExpand, int level,
      int setTo, boolean partial, Map<String, Object> params) throws Exception {
    return getAllExpandedFolder(folders, context, allExpandObject, allExpandPath, allExpand, level,
        setTo, partial, 0, params);
  }

  /**
   * Copies every member as a string and also copies resourceid under physicalid, so expand rows
   * can be looked up by the same key as search rows; every value must be a JSON string, because
   * getString throws ClassCastException otherwise.
   */
  private static Map<String, String> generateMap(JsonObject jsonObject) {
    Map<String, String> map = new HashMap<>();
    jsonObject.keySet().forEach(k -> {
      if ("resourceid".equals(k)) {
        map.put(PHYSICALID_READ, jsonObject.getString(k));
      }
      map.put(k, jsonObject.getString(k));
    });

    return map;
  }

  /**
   * Fetches the expand for the given roots and indexes each parent's children, using only objects
   * and relations that appeared in earlier entries of the results array.
   */
  private Map<String, ObjectExpansion> generateExpansionMap(Context context, List<String> rootIds,
      Collection<String> allExpandObject, Collection<List<String>> allExpandPath,
      Map<String, Object> params)
      throws FederatedSearchException, MatrixException, IOException {
    Map<String, ObjectExpansion> rootStructure = new HashMap<>();
    // fetch full expand
    JsonObject allExpand = expandStructureV2(context, rootIds, allExpandObject, allExpandPath);
    Map<String, JsonObject> elements = new HashMap<>();
    // convert expand to a list of expansion
    JsonArray results = allExpand.getJsonArray("results");
    if (results != null && results.size() > 0) {
      // Inclusive, so every id on a requested path, including the last one, is eligible as a
      // child.
      Set<String> partiallyExpanded = extractPartiallyExpanded(true, allExpandPath);
      Set<String> currentResults = new HashSet<>();
      for (int i = 0; i < results.size(); i++) {
        JsonObject node = results.getJsonObject(i);
        // this is a path !
        if (node.containsKey("Path")) {
          // A path alternates object, relation, object; for example [P,r1,C1,r2,C2] yields the
          // link P to C1 through r1 and the link C1 to C2 through r2.
          JsonArray path = node.getJsonArray("Path");
          if (path.size() > 2) {
            for (int j = 0; j + 2 <= path.size(); j = j + 2) {
              String pId = path.getString(j);
              String cId = path.getString(j + 2);
              String relId = path.getString(j + 1);
              // A child is attached only once, to the first parent seen; a link is kept only if
              // its parent was expanded or its child lies on a requested path.
              if (currentResults.contains(cId)
                  || !(allExpandObject.contains(pId) || partiallyExpanded.contains(cId))) {
                continue;
              }
              currentResults.add(cId);
              ObjectExpansion expansion = rootStructure.get(pId);
              if (expansion == null) {
                Map<String, String> map = generateMap(elements.get(pId));
                expansion = new ObjectExpansion(map);
                rootStructure.put(pId, expansion);
              }

              Map<String, String> child = generateMap(elements.get(cId));
              JsonObject rel = elements.get(relId);
              if (rel != null) {
                // The relation's own resourceid becomes the RelId and its bks.TreeOrder becomes
                // the TreeOrder of this child.
                child.put("RelId", rel.getString("resourceid"));
                child.put("TreeOrder", rel.getString("bks.TreeOrder"));
              }

              expansion.addChild(child);
            }
          }
        } else if (node.containsKey("bks.TreeOrder") && node.containsKey("resourceid")) {
          // this is a relation
          elements.put(node.getString("resourceid"), node);
        } else if (!node.containsKey("from") && node.containsKey("resourceid")) {
          // add to element
          elements.put(node.getString("resourceid"), node);
        }
      }
    }

    // sort by sort mode
    String sort = (String) params.get("sortMode");
    // A factor of 1 for "asc" and -1 for any other value flips the comparator result.
    int order = params.get("sortOrder").equals("asc") ? 1 : -1;
    if (sort != null) {
      // Sorting happens in place on each parent's child list, so the walk later emits children in
      // this order.
      rootStructure.values().forEach(exp -> {
        Collections.sort(exp.getChildren(), new Comparator<Map<String, String>>() {
          public int compare(Map<String, String> f1, Map<String, String> f2) {
            String lhs = f1.get(sort);
            // Values compare as strings, so "10" sorts before "9". A child lacking the key
            // compares as smaller, on either side, before the order factor is applied.
            int ret = Comparator.<String>nullsFirst(Comparator.naturalOrder()).compare(lhs, f2.get(sort));
            return order * ret;
          }
        });
      });
    }

    return rootStructure;
  }

  /**
   * Collects ids from paths with at least two entries; with inclusive set the whole path is kept,
   * otherwise the last id is dropped: [A,B,C] gives {A,B,C} or {A,B}.
   */
  private Set<String> extractPartiallyExpanded(boolean inclusive,
      Collection<List<String>> allExpandPath) {
    Set<String> partiallyExpand = new HashSet<>();
    if (allExpandPath != null && allExpandPath.size() > 0) {
      for (List<String> paths : allExpandPath) {
        if (paths.size() > 1)
          partiallyExpand.addAll(paths.subList(0, paths.size() - ((inclusive) ? 0 : 1)));
      }
    }

    return partiallyExpand;
  }

  /**
   * Returns the parsed expand answer, or an empty object when nothing is open, so the caller
   * always gets JSON to read.
   */
  private JsonObject expandStructureV2(Context context, List<String> rootIds,
      Collection<String> allExpandObject, Collection<List<String>> allExpandPath)
      throws FederatedSearchException, MatrixException {
    // Each expand in the batch gets this label with a running count appended, for example a suffix
    // of -1 or -2.
    String timestamp = "BkExpandStructure" + context.getUser() + "-" + context.getServerTime();
    String result = null;
    if (allExpandObject.size() > 0 || (allExpandPath != null && allExpandPath.size() > 0)) {
      String uql = "";

      // always
      if (allExpandObject.size() > 0)
        uql = allExpandObject.stream().map(id -> "physicalid:" + uqlTerm(id))
            .collect(Collectors.joining(" OR "));

      // The last id of a path needs no expand of its own, so the non-inclusive set is used;
      // expanded {A} plus path [A,B,C] gives physicalid:"A" OR physicalid:"A" OR physicalid:"B".
      Set<String> partiallyExpand = extractPartiallyExpanded(false, allExpandPath);
      if (partiallyExpand.size() > 0) {
        if (uql != null && !uql.isEmpty())
          uql += " OR ";
        uql += partiallyExpand.stream().map(id -> "physicalid:" + uqlTerm(id))
            .collect(Collectors.joining(" OR "));
      }

      if (uql != null && !uql.isEmpty()) {
        // query all ids
        int count = 0;
        String cslQuery = "";
        // Only roots that are themselves expanded or lie on a path get an expand; with none of
        // them, the batch is sent with an empty expands array.
        for (String rootId : rootIds) {
          if (allExpandObject.contains(rootId) || partiallyExpand.contains(rootId)) {
            if (count > 0) {
              cslQuery += ",";
            }
            count += 1;
            // Each placeholder is replaced including its quotes by a JSON-escaped string, and the
            // id condition is wrapped in parentheses before it is escaped.
            cslQuery += visibilityExpandTemplate.replace("\"<physId>\"", jsonString(rootId))
                .replace("\"<label>\"", jsonString(timestamp + "-" + count))
                .replace("\"(<BkIds>)\"", jsonString("(" + uql + ")"));
          }
        }

        // this is the actual call
        String CSLBatch = visibilityBatchExpandTemplate.replaceFirst("\"<objects>\"",
            Matcher.quoteReplacement(cslQuery));

        // The batch text was passed through Matcher.quoteReplacement because escaped ids and
        // conditions can contain backslashes or dollar signs, which replaceFirst would otherwise
        // read as replacement syntax.
        result = getCVExpandData(context, CSLBatch);
      }
    }
    // so json can be parsed in all cases
    if (result == null) {
      result = "{}";
    }

    Map<String, Object> config = new HashMap<>();
    // A key specific to the Johnzon provider raises its string length limit for large expand
    // answers; the reader in retrieveAllCSLv2 keeps the defaults.
    config.put("org.apache.johnzon.max-string-length", 256000);

    // read JSON content
    JsonReader reader = Json.createReaderFactory(config).createReader(new StringReader(result));

    return reader.readObject();

  }

  /**
   * Builds one CSL expand per id, without any filtering, and returns the parsed answer; an empty
   * id list sends an empty expands array.
   */
  private JsonObject retrieveAllCSLv2(Context context, List<String> ids)
      throws FederatedSearchException, MatrixException {
    String timestamp = "BkCSLExpandStructure" + context.getUser() + "-" + context.getServerTime();


    JsonObject result = null;
    String CSLBatchContentStream = "";
    int count = 0;
    for (String id : ids) {
      if (count > 0) {
        CSLBatchContentStream += ",";
      }
      count += 1;
      CSLBatchContentStream += CSLExpandTemplate.replace("\"<physId>\"", jsonString(id))
          .replace("\"<label>\"", jsonString(timestamp + "-" + count));
    }

    String CSLBatch = CSLBatchExpandTemplate.replaceFirst("\"<objects>\"",
        Matcher.quoteReplacement(CSLBatchContentStream));
    String cvExpandData = getCVExpandData(context, CSLBatch);

    // A non-null string returned by BookmarkODTMocker.mockCVExpandV2ForLinks for the same ids
    // takes the place of the expand answer.
    String mockResult = BookmarkODTMocker.mockCVExpandV2ForLinks(context, ids);
    if (mockResult != null) {
      cvExpandData = mockResult;
    }
    // An empty object lets the caller's containsKey check fall through to an empty list.
    if (cvExpandData == null) {
      cvExpandData = "{}";
    }

    // read JSON content
    JsonReader reader = Json.createReader(new StringReader(cvExpandData));

    return reader.readObject();


  }

  /**
   * Result rows without the link key are skipped, so the list can be shorter than physIds; its
   * order follows the order of the answer rows.
   */
  public List<String> getCslCVUrls(Context context, List<String> physIds)
      throws FederatedSearchException, MatrixException {
    JsonObject cloudURLsJson = retrieveAllCSLv2(context, physIds);
    List<String> result = new ArrayList<String>();

    if (cloudURLsJson.containsKey("results")) {

      JsonArray results = cloudURLsJson.getJsonArray("results");

      for (int i = 0; i < results.size(); i++) {
        JsonObject object = results.getJsonObject(i);
        if (object.containsKey(linkVaultedObjects)) {
          result.add(object.getString(linkVaultedObjects));
        }
      }
    }
    return result;
  }

  /**
   * Walks depth first, emitting each folder before its subtree with a level equal to its depth.
   * allExpand therefore lists a parent directly followed by its descendants. A folder without
   * children in the map is followed only along the requested paths.
   */
  private static CollabNotification getAllExpandedFolder(List<Map<String, String>> folders,
      Context context, Map<String, ObjectExpansion> allExpandObject,
      Collection<List<String>> allExpandPath, List<Map<String, String>> allExpand, int level,
      int setTo, boolean partial, Integer initialLevel, Map<String, Object> params)
      throws Exception {

    if (initialLevel == 0) {
      initialLevel = folders.size();
    }
    CollabNotification cc = null;
    Set<String> partiallyExpand = new HashSet<>();
    // Rebuilt from every path on each recursive call, so removals below affect only the loop of
    // the current call.
    if (null != allExpandPath) {
      partiallyExpand =
          allExpandPath.stream().flatMap(Collection::stream).collect(Collectors.toSet());
    }
    try {
      for (Map<String, String> folder : folders) {
        String id = folder.get(PHYSICALID_READ);
        // The level is written into the shared row map itself, so the same map object is both
        // mutated and listed.
        if (level > 0) {
          folder.put(LEVEL_READ, Integer.toString(level));
          allExpand.add(folder);
        }

        ObjectExpansion exp = allExpandObject.get(id);
        List<Map<String, String>> childObjects = null;
        if (exp != null) {
          childObjects = exp.getChildren();
        }

        // if there are child objects
        boolean hasChild = (childObjects != null && !childObjects.isEmpty());
        // using the default way
        boolean isPartialExpand = (hasChild == false && partiallyExpand.contains(id));

        List<Map<String, String>> nextObjects = new ArrayList<>();
        // A folder with children in the map descends into all of them; a folder without children
        // descends only to the next ids on the paths that pass through it.
        if (hasChild == false && partial == false) {
          // no more child to be loaded: follow the expand paths
          if (isPartialExpand) {

            for (List<String> hierarchy : allExpandPath) {
              // see if these paths are included heres
              int indexOf = hierarchy.indexOf(id);
              // Only the first position of the id in each path counts. A path that ends at this
              // folder is skipped, and the remaining paths are still scanned.
              if (indexOf == -1)
                continue;

              // the last element of the path is reached
              if (indexOf == (hierarchy.size() - 1))
                continue;

              // For example, with path [R,A,B] and folder A, nextId is B, and B's own row is added
              // when B is a key of the map; removing B stops two paths through A and B from adding
              // it twice.
              String nextId = hierarchy.get(indexOf + 1);
              if (null != nextId && !nextId.isEmpty() && partiallyExpand.contains(nextId)) {
                // next element to expand, not already found
                partiallyExpand.remove(nextId);

                ObjectExpansion nextExp = allExpandObject.get(nextId);
                if (nextExp != null) {
                  nextObjects.add(nextExp.getElement());
                }
              }
            }
          }
        } else {
          nextObjects = childObjects;
        }
        initialLevel = initialLevel + nextObjects.size();
        cc = getAllExpandedFolder(nextObjects, context, allExpandObject, allExpandPath,
            allExpand, level + 1, 1, false, initialLevel, params);
        if (cc != null)
          return cc;
      } // end for loop
    } catch (Exception e) {
      _log.log(Level.SEVERE, "Error during ListSubFolder", e);
      throw e;
    }
    return cc;
  }

  /**
   * Keeps only the part of each attribute name after the last slash, so "x/ds6w:label" becomes
   * "ds6w:label"; a later attribute with the same short name overwrites an earlier one.
   */
  private static Map<String, String> getMapforSearchResult(JSONHit hit) {

    Map<String, String> resultMap = new HashMap<>();
    for (int i = 0; i < hit.attributes.size(); i++) {
      JSONHit.HitAttribute hitAtt = hit.attributes.get(i);
      String hitAtName = hitAtt.getName();
      if (hitAtName.contains("/")) {
        String[] split = hitAtName.split("/");
        hitAtName = split[split.length - 1];
      }
      String hitAtrVal = hitAtt.getValue();
      resultMap.put(hitAtName, hitAtrVal);
    }
    return resultMap;
  }

  /**
   * Hits without a physicalid are dropped, because every later lookup is keyed by it.
   */
  private static void fillMapForSearch(Context context, List<JSONHit> hits,
      List<Map<String, String>> folders) {

    for (int i = 0; i < hits.size(); i++) {

      Map<String, String> contentObjectMap = getMapforSearchResult(hits.get(i));
      if (contentObjectMap.containsKey("physicalid")) {
        folders.add(contentObjectMap);
      }
    }
  }

  protected JSONAnswer getCVSearchData(Context context, SearchQueryParam param)
      throws FederatedSearchException, IOException {
    _log.log(Level.FINE, "==> Search Query Start For: " + param.getLabel() + " QUERY:  "
        + param.getQuery());

    // A new CVSearch is created for each query, bound to the caller's context.
    CVSearch search = new CVSearch(context);
    JSONAnswer answer = search.run(param);
    _log.log(Level.FINE, "==> End CV Expand");

    return answer;
  }

  protected String getCVExpandData(Context context, String req) throws FederatedSearchException {
    // The request is sent as UTF-8 bytes, and the answer comes back as raw JSON text for the
    // caller to parse.
    ByteArrayInputStream is = new ByteArrayInputStream(req.getBytes(StandardCharsets.UTF_8));

    CVExpandV2 expand = new CVExpandV2(context);
    _log.log(Level.FINE, "==> CV Expand Start For:");
    _log.log(Level.FINE, req);

    String result = expand.runString(is);
    _log.log(Level.FINE, "==> End CV Expand");

    return result;
  }

  /**
   * Names without a case are returned as they are, for example RelId, TreeOrder, level and
   * ds6w:originator; mxid maps to itself.
   */
  protected static String getMappedAttributeName(String original) {
    String mappedAtr = original;
    if (original.equals(PHYSICALID_READ)) {
      mappedAtr = "id";
    } else if (original.equals(MXID_READ)) {
      mappedAtr = "mxid";
    } else if (original.equals(CREATED_READ)) {
      mappedAtr = "created";
    } else if (original.equals(STATUS_READ)) {
      mappedAtr = "status";
    } else if (original.equals(CLASSIFICATION_READ)) {
      mappedAtr = "folderClassification";
    } else if (original.equals(MODIFIED_READ)) {
      mappedAtr = "modified";
    } else if (original.equals(IDENTIFIER_READ)) {
      mappedAtr = "name";
    } else if (original.equals(LABEL_READ)) {
      mappedAtr = "label";
    } else if (original.equals(TYPE_READ)) {
      mappedAtr = "type";
    } else if (original.equals(POLICY_READ)) {
      mappedAtr = "policy";
    } else if (original.equals(ORGANIZATIONRESPONSIBLE_READ)) {
      mappedAtr = "organization";
    } else if (original.equals(RESPONSIBLE_READ)) {
      mappedAtr = "responsible";
    } else if (original.equals(PROJECT_READ)) {
      mappedAtr = "project";
    } else if (original.equals(REVISION_READ)) {
      mappedAtr = "revision";
    }
    return mappedAtr;
  }

  /**
   * Searches workspaces, optionally limited to ids and narrowed by refine filters, and returns one
   * row per hit with level "1"; it writes the paging data into jsonResponse and throws when the
   * search reports an error.
   */
  private List<Map<String, String>> getRootFolders(Context context, Collection<String> ids,
      Map<String, Object> params, JsonObjectBuilder jsonResponse) throws Exception {
    List<Map<String, String>> containerObjectsMapList = new ArrayList<>();
    try {
      Locale locale = context.getLocale();
      if (locale == null) {
        locale = Locale.US;
      }
      final SearchQueryParam query = new SearchQueryParam();

      JsonObject refineJson = (JsonObject) params.get("refine");

      HashMap<String, List<RefineTagger>> refines = new HashMap<String, List<RefineTagger>>();
      if (refineJson != null) {

        // Each refine key maps to an array of objects with object, sixw, type, field and excluded
        // members; a missing sixw or type becomes "" and a missing excluded becomes false.
        refineJson.forEach((k, v) -> {
          JsonArray values = (JsonArray) v;
          List<RefineTagger> listOfRefine = new ArrayList<RefineTagger>();
          for (int i = 0; i < values.size(); i++) {
            JsonObject curValue = values.getJsonObject(i);
            List<String> object = JsonServices.getArrayToList(curValue, "object");
            String sixw = curValue.getString("sixw", "");
            String type = curValue.getString("type", "");
            List<String> field = JsonServices.getArrayToList(curValue, "field");
            boolean excluded = curValue.getBoolean("excluded", false);
            RefineTagger tagger = new RefineTagger(sixw, object, type, field, excluded);
            listOfRefine.add(tagger);
          }
          refines.put(k, listOfRefine);
        });

      }

      query.addRefines(refines);
      // The random suffix gives each search its own label.
      String labelRandom = "Bookmark_RootobjectInfo" + Math.random();
      query.setLabel(labelRandom);

      // get all workspaces
      StringBuffer uql = new StringBuffer();
      uql.append("flattenedtaxonomies:\"types/Workspace\"");
      // For example, ids A and B give flattenedtaxonomies:"types/Workspace" AND physicalid:("A" OR
      // "B").
      if (ids != null) {
        uql.append(" AND physicalid:("
            + ids.stream().map(FolderNGServices_folderRead::uqlTerm)
                .collect(Collectors.joining(" OR "))
            + ")");
      }
      query.setQuery(uql.toString());

      query.setSelectPredicate(Arrays.asList(default_SelectBoAttrs));
      query.setLocale(locale.toString());
      query.setTenant(context.getTenant());
      List<String> source = new ArrayList<String>();
      source.add("3DSpace");
      query.setSource(source);

      // Order, sort field, page size and start offset all come straight from the request params.
      query.setOrderBy(params.get("sortOrder").equals("asc") ? Order.asc : Order.desc);
      query.setOrderField((String) params.get("sortMode"));
      query.setNresults((Integer) params.get("nresults"));
      query.setStart((Integer) params.get("nextStart"));

      _log.log(Level.FINE, "--- Query sent to search : " + query.toString());
      JSONAnswer searchAnswer = getCVSearchData(context, query);
      _log.log(Level.FINE, "--- Answer from search : " + searchAnswer.toString());
      if (!searchAnswer.results.isEmpty()) {
        fillMapForSearch(context, searchAnswer.results, containerObjectsMapList);
        // Every root row gets level "1", matching the level used when root rows are emitted.
        for (int k = 0; k < containerObjectsMapList.size(); k++) {
          Map<String, String> map = containerObjectsMapList.get(k);
          if (map != null) {
            map.put(LEVEL_READ, "1");
          }
        }

      }
      // A search error fails the listing; otherwise the paging infos reach the response.
      if (searchAnswer.infos != null) {
        if (searchAnswer.infos.error != null) {
          throw new FederatedSearchException("Search error: " + searchAnswer.infos.error.toString());
        } else {
          String next_start = searchAnswer.infos.next_start;
          long nmatches = searchAnswer.infos.nmatches;
          long nhits = searchAnswer.infos.nhits;
          long nresults = searchAnswer.infos.nresults;

          JsonObjectBuilder infoOut = Json.createObjectBuilder();
          infoOut.add("next_start", next_start);
          infoOut.add("nmatches", nmatches);
          infoOut.add("nhits", nhits);
          infoOut.add("nresults", nresults);
          jsonResponse.add("infos", infoOut);
        }

      }
    } catch (Exception e) {
      _log.log(Level.SEVERE, "Error during getRootFolders", e);
      throw e;
    }

    return containerObjectsMapList;
  }

  /**
   * Serializes a one-element array and strips its brackets to get an escaped, quoted JSON string;
   * a"b becomes "a\"b".
   */
  private static String jsonString(String value) {
    String array = Json.createArrayBuilder().add(value).build().toString();
    return array.substring(1, array.length() - 1);
  }

  /**
   * Backslashes are doubled before quotes are escaped; the reverse order would double the
   * backslashes just added for the quotes.
   */
  private static String uqlTerm(String value) {
    return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }

  /**
   * Left without an initializer because the static block assigns it; an initializer here would run
   * after that block, in textual order, and overwrite the template.
   */
  private static String visibilityExpandTemplate;
  private static String visibilityBatchExpandTemplate;
}
