/*
 * Builds the JSON answers of the folder content services: listing the objects connected under a
 * folder, describing one object, moving objects into a folder and replacing folder entries by
 * other objects. Listing and single-object reads share one pipeline: a select list from
 * getStandardContentSelects, a database read, optional DEC services and batch thumbnails,
 * buildContentPropertiesJSON for each row, then fillIcons adding icon URLs to the finished JSON
 * makers through a map keyed by physicalid. Every map key read while building JSON must be in the
 * select list, because many reads call toString on it directly. Failures inside the main steps are
 * logged and turned into an empty or error JSON object; replaceByContent reuses
 * getContentProperties for each replacement.
 */
package com.lanvebex.FolderRestServices.util;

import com.lanvebex.FolderRestServices.beans.ObjectWrapperIcon;
import com.lanvebex.attributesmngt.ENOAttributesResourcesServices;
import com.lanvebex.attributesmngt.JsonArrayMaker;
import com.lanvebex.attributesmngt.JsonHelper;
import com.lanvebex.attributesmngt.JsonObjectMaker;
import com.lanvebex.basicServicesClasses.ContextHelper;
import com.lanvebex.basicServicesClasses.ENONavUtils;
import com.lanvebex.basicServicesClasses.ENOResourcesServices;
import com.lanvebex.basicServicesClasses.MQLServices;
import com.lanvebex.basicServicesClasses.beans.Icon;
import com.lanvebex.basicServicesClasses.beans.IconOptions;
import com.lanvebex.basicServicesClasses.itf.ObjectWrapperAbstract;
import com.lanvebex.enong.foundation.ENOPADActiveModelerInfoWrapper;
import com.lanvebex.enovia.bps.widget.UIWidgetUtil;
import com.lanvebex.enovia.workspace.modeler.WorkspaceVault;
import com.lanvebex.enovia.xapps.dsbks.V1.implementations.util.BookmarkAPIs;
import com.lanvebex.federated_search.filter_folder_content_utils.FilterFolderContentQueryParam;
import com.matrixone.apps.common.CommonDocument;
import com.matrixone.apps.common.Person;
import com.matrixone.apps.domain.DomainConstants;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MapList;
import com.matrixone.apps.domain.util.MqlUtil;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * This class does all content related operations
 * 
 */
public class FolderNGServices_content extends FolderNGServices {

	/**
	 * Shared logger: timing and step traces go out at FINE, caught failures at SEVERE.
	 */
	protected static final Logger _log = Logger.getLogger(FolderNGServices_content.class.getName());
	
	/**
	 * Used both as the name of the nested count object in the ListContent answer and as the key
	 * inside it.
	 */
	private static final String COUNT = "count";
	private static final String PAGE = "page";
	private static final String OBJECTSPERPAGE = "objectsperpage";
	private static final String TOTALPAGES = "totalpages";
	/**
	 * MINORREVISION and LASTMINOR serve both as select expressions and as the map keys that read
	 * their values back; buildContentPropertiesJSON compares the two values to set
	 * isLastMinorRevision.
	 */
	private static final String MINORREVISION = "minorrevision";
	private static final String LASTMINOR = "lastminor";
	/**
	 * Output key names written by buildContentPropertiesJSON, not select expressions.
	 */
	private static final String ISLASTMINORREVISION = "isLastMinorRevision";
	private static final String ISLASTVERSION = "isLastVersion";
	/**
	 * RESERVED and RESERVEDBY are selected with every row and read by manageReservationJSON as
	 * fallback lock information when no document file lock was found.
	 */
	private static final String RESERVED = "reserved";
	private static final String RESERVEDBY = "reservedby";
	

    /**
     * One options instance is shared by every getModelersIconSelect and getIcons call in this
     * class; the static block below configures it once at class load.
     */
    private static IconOptions options = new IconOptions();

    static {
        options.setIncludeSubtype(true);
        options.setMandatoryModelers(Arrays.asList(new String[] {"Document"}));
    }
    
    //Interface name, suffixed with the ODT infra UUID in ODT context
    private static String itfName = "XP_VPMReference_Ext"+(ContextHelper.isODTContext()?ContextHelper.getODTInfraUUID():"");
    
	/**
	 * The identity comparison works because autoboxing a true boolean yields the Boolean.TRUE
	 * constant; false or null adds nothing.
	 */
	private static void fillSelect(StringList select, Boolean thumbnailsRequired) {
		if (thumbnailsRequired == Boolean.TRUE) {
			//Thumbnail
			select.addAll(ENOAttributesResourcesServices.getThumbnailSelects());
		}
    }
	
	/**
	 * This method performs the List Content JSON request
	 * 
	 * @param context
	 * @param folderId    : id of the Folder to analyze
	 * @param filterMode
	 * @param excludeIds
	 * @param moreMqlSelect
	 * @param bAnnotations
	 * @return
	 * @throws MatrixException
	 */
	public static JsonObject ListContent(Context context, String folderId, String filterMode, Collection<String> excludeIds, java.util.List<String> moreMqlSelect, boolean bAnnotations, HttpServletRequest request) throws MatrixException {
		// Start of the total duration reported in the FINE log at the end.
		long startTimeNs = System.nanoTime();

		JsonObjectBuilder entityobj = Json.createObjectBuilder();
		try {
			// The active modeler name chooses between DEC and UPS settings: an empty name selects
			// the DEC lists in getExpandableTypes.
			String modeler = ENOPADActiveModelerInfoWrapper.getInstance().getActiveModeler(context);
			StringList kindOfList = getExpandableTypeKindOfList(modeler);
			// Only the filter mode "All" adds subfolders and linked folders; any other value,
			// including null, lists vaulted objects only.
			boolean bIncludeVaults = (filterMode != null && filterMode.equals("All"));

			StringList selectStmts = getStandardContentSelects(context, kindOfList, bIncludeVaults);
			// The same setting string decides both the extra thumbnail selects and the batch
			// thumbnail query further down; a missing key throws and ends in the catch, leaving an
			// empty answer.
			String sThumbnailsRequired = ResourceBundle.getBundle("FolderNGServicesSettings").getString("ListContent.ThumbnailsRequired");
			fillSelect(selectStmts, "TRUE".equals(sThumbnailsRequired));
			if (null != moreMqlSelect) {
				selectStmts.addAll(moreMqlSelect);
			}
			// No object filter is applied; the relationship where clause repeats the pattern names
			// so only those relationship types are kept.
			String objectWhere = "";
			String relationshipPattern = "Vaulted Objects";
			String relationshipWhere = "(name == \"Vaulted Objects\")";
			// With "All" the pattern becomes Vaulted Objects, Data Vaults, Sub Vaults and linked
			// folders, and the where clause ORs the same four names.
			if (bIncludeVaults == true) {

				relationshipPattern += ",Data Vaults,Sub Vaults," + DomainConstants.RELATIONSHIP_LINKED_FOLDERS;
				relationshipWhere += "|| name == \"Data Vaults\"";
				relationshipWhere += "|| name == \"Sub Vaults\"";
				relationshipWhere += "|| name == \"" + DomainConstants.RELATIONSHIP_LINKED_FOLDERS + "\"";
			}
			_log.log(Level.FINE, "### ListContent with relationshipWhere=" + relationshipWhere);
			DomainObject doFolder = new DomainObject(folderId);
			_log.log(Level.FINE, "### DomainObject created ");

			// Follows outgoing connections one level deep, any object type, with no relationship
			// selects.
			MapList mlItems = doFolder.getRelatedObjects(context, relationshipPattern, "*", selectStmts, null, false, true, (short) 1, objectWhere, relationshipWhere, 0);

			// retVal stays the raw query result unless excluded ids or an expansion force a
			// rebuild from mapItems below.
			MapList retVal = mlItems;
			Map mapItems = null;

			// A null excludeIds is treated as an empty set, so bExcludeIds is false and no row is
			// skipped.
			Set<String> excludeSet = (excludeIds != null ? new HashSet<String>(excludeIds) : new HashSet<String>());
			boolean bExcludeIds = excludeSet.size() > 0;
			boolean bExpandRequired = false;

			// mapItems, keyed by physicalid, exists only when filtering or annotations are needed;
			// two rows with the same physicalid collapse to the later one.
			if (bExcludeIds || bAnnotations) {
				mapItems = new HashMap<>(); // We need a map to process back content and bookmark info
			}

			//Construct a list of unique projects for subsequent replacing project physicalids by projects names
			HashSet<String>  projectids = new HashSet<>();
			
			for (int i = 0; i < mlItems.size(); i++) {
				Map mItem = (Map) mlItems.get(i);

				String id = (String) mItem.get("physicalid");
				
				// Excluded rows are skipped before they reach mapItems, the project set and the
				// expansion decision.
				if (bExcludeIds && excludeSet.contains(id)) {
					continue;
				}
				if (mapItems != null) {
					mapItems.put(id, mItem);
				}
				
				// Project ids are gathered so getCSMap is called once for all rows instead of once
				// per row.
				projectids.add((String)mItem.get("project"));

				// Becomes true once bAnnotations is set and a kept row is not a Workspace Vault
				// (or vaults are not listed), then stays true. The vault select is read only when
				// bIncludeVaults is true, matching getStandardContentSelects, which selects it
				// only then. Example: annotations on, mode "All", rows [folder, document] gives
				// true after the document; rows of folders only leave it false.
				bExpandRequired = bAnnotations && (bExpandRequired || !((bIncludeVaults == true) && mItem.get("type.kindof[Workspace Vault]").toString().equals("TRUE")));
			
			}
			// The full structure is expanded only when needed; filterMapFromExpandQuery then works
			// on mapItems in place.
			if (bExpandRequired && (mapItems != null)) {
				_log.log(Level.FINE, "### Expanding all structure... ");
				JsonObject job = FolderNGServices_contentRead.expandStructureV2(context, folderId);

				_log.log(Level.FINE, "### Filtering bookmark... ");
				FolderNGServices_contentRead.filterMapFromExpandQuery(mapItems, job);
				_log.log(Level.FINE, "### Creating mapping... ");
			}
			// Rebuilding from mapItems drops excluded rows and applies the expansion filtering;
			// the order then follows HashMap iteration, not the query order.
			if ((mapItems != null) && (bExpandRequired || bExcludeIds)) {
				
				retVal = new MapList();
				for (Iterator<Map> iter = mapItems.values().iterator(); iter.hasNext();) {
					Map mVal = iter.next();
					retVal.add(mVal);
				}
			}

			// In ODT rows are sorted by type descending then name ascending, so the order no
			// longer depends on query or map order.
			if (bIsInODT) {
				retVal.addSortKey("type", "descending", "string");
				retVal.addSortKey("name", "ascending", "string");
				retVal.sort();
			}

			// Taken after exclusion and filtering, so it equals the number of entries in content.
			int count = retVal.size();

			_log.log(Level.FINE, "### FolderNGServices::ListContent : nb items = " + count);
			int nbOfEntities = 0;
			/*
			 * Retrieve DEC attributes for MCAD Model and MCAD Drawings
			 * Initialize ENODECAPI and store attributes needed list in it
			 */
			long startTimeDEC = System.nanoTime();
			// dec is null when the DEC factory class cannot be loaded; manageReservationJSON
			// checks for null before using it.
			FolderNGServices_contentDEC dec = getDECServices(context , retVal);
			long endTimeDEC = System.nanoTime();
			// Thumbnails are retrieved with a batch query
			HashMap<String,String> thumbnails = null;
			HashMap<String, String>localMapFormatTypeIcon = new HashMap<>();
			HashMap<String, String>localMapFormatNameIcon = new HashMap<>();
			// All thumbnail URLs come from one batch call keyed by physicalid; when thumbnails are
			// off the map stays empty and each row receives an empty thumbnail value.
			if ("TRUE".equals(sThumbnailsRequired)) {
				thumbnails = getThumbnails(context, request, retVal);
			} else {
				thumbnails = new HashMap<>();
			}

			JsonArrayMaker jsonItems = new JsonArrayMaker();
			
			Map<String, ObjectWrapperAbstract> iconWrapper = new HashMap<>();
			HashMap<String,String> csMap = null;
			// getCSMap is skipped for an empty project set; csMap then stays null and
			// buildContentPropertiesJSON writes no project field.
			if (projectids.size() > 0) {
				csMap = getCSMap(context,projectids);
			}
			for (int i = 0; i < retVal.size(); i++) {
				Map mItem = (Map) retVal.get(i);
				// Each JSON maker stays mutable so fillIcons can add icon fields after this loop.
				JsonObjectMaker currentJSonObj = buildContentPropertiesJSON(context, mItem, request, localMapFormatTypeIcon, localMapFormatNameIcon,("TRUE".equals(sThumbnailsRequired)) ? retrieveThumbnailURL(thumbnails, mItem):"",bIncludeVaults,kindOfList,dec,moreMqlSelect, csMap);
				// nbOfEntities counts MCAD models and drawings for the timing log only.
				if (mItem.get("type.kindof[MCAD Model]").toString().equals("TRUE") || mItem.get("type.kindof[MCAD Drawing]").toString().equals("TRUE") ) {
					nbOfEntities++;
				}
				

				jsonItems.add(currentJSonObj);

				String type = mItem.get("type").toString();
				String physicalid = mItem.get("physicalid").toString();
				// Wrapping the maker under its physicalid lets fillIcons find it for each icon
				// returned; a physicalid seen twice keeps only the last wrapper.
				iconWrapper.put(physicalid, new ObjectWrapperIcon<>(type, currentJSonObj, mItem));
			}
			
			_log.log(Level.FINE, "### Json Built ");
            fillIcons(context, iconWrapper, request);
            _log.log(Level.FINE, "### Icons added ");
			// Conversion to a JSON array happens only after icons were added, since the makers are
			// filled in place.
			entityobj.add("content", JsonHelper.getJsonArray(jsonItems));
			_log.log(Level.FINE, "### Json transformed ");

			// modelerName is left out when the ADL_ODT_NAME environment variable is set.
			if (System.getenv("ADL_ODT_NAME") == null) {
				entityobj.add("modelerName", modeler);
			}
			// The answer carries the count nested, as "count": {"count": "N"}, with N written as a
			// string.
			JsonObjectBuilder idcount = Json.createObjectBuilder();
			// Starting with count in the root node
			idcount.add(COUNT, Integer.toString(count));
			entityobj.add(COUNT, idcount);

			long endTimeNs = System.nanoTime();

			StringBuilder stringBuilder = new StringBuilder("\nDuration times for ListContent service for ");
			stringBuilder.append(nbOfEntities).append(" DEC entities / ").append(count).append(" items:\n");
			final long NANO_TO_MILLI = 1000000L;
			long durationMs = (endTimeNs - startTimeNs)/NANO_TO_MILLI;
			// Example: 65432 ms prints as " 5 s 432 ms", because durationMs/1000%60 keeps only the
			// seconds within a minute.
			stringBuilder.append("Total Duration time / ").append(String.format("%1$2d s %2$3d ms", durationMs/1000%60, durationMs%1000)).append("\n");
			durationMs = (endTimeDEC - startTimeDEC)/NANO_TO_MILLI;
			stringBuilder.append("DEC Duration time / ").append(String.format("%1$2d s %2$3d ms", durationMs/1000%60, durationMs%1000)).append("\n");
			_log.log(Level.FINE, stringBuilder.toString());
		} catch (Exception ex) {
			// Any failure, including a missing setting, is logged and the builder is returned with
			// the fields added before it.
			_log.log(Level.SEVERE, "Error during ListContent", ex);
		}

		return entityobj.build();
	}

/*
 * Adds the small and large icon URLs to each wrapped JSON object
 */
    private static void fillIcons(Context context, Map<String, ObjectWrapperAbstract> iconWrapper, HttpServletRequest request)  throws Exception{

        // Icon URLs are built against the server path taken from the request; in ODT a fixed
        // context URL is used instead.
        String contextUrl = UIWidgetUtil.getSeverRealPath(request);
        if (bIsInODT) {
        	contextUrl = "http://localhost:port/ematrix";
        }
        // getIcons answers per wrapper key, that is per physicalid; only ids present in its result
        // receive icon fields.
        Map<String, Icon> icons = ENOResourcesServices.getIcons(context, iconWrapper, ENONavUtils.ElementType.BUSINESSOBJECT, null, options);
        for (Map.Entry<String, Icon> entry : icons.entrySet()) {
        	String id = entry.getKey();
        	Icon icon = entry.getValue();
            ObjectWrapperIcon wrapper = (ObjectWrapperIcon)iconWrapper.get(id);
            // Null URLs become empty strings, so both icon keys are written for each returned
            // icon.
            String smallIcon = icon.getSmallUrl(contextUrl);
            String largeIcon = icon.getLargeUrl(contextUrl);



            ((JsonObjectMaker)wrapper.getObject()).add(getMappedAttributeName("icon"), (smallIcon != null ? smallIcon : ""));
            ((JsonObjectMaker)wrapper.getObject()).add(getMappedAttributeName("largeicon"), (largeIcon != null ? largeIcon : ""));
        }
    }
    
	/**
	 * This method performs the Single Object List Content JSON request for an object
	 *
	 * @param context
	 * @param objectId
	 * @return
	 * @throws MatrixException
	 */
	public static JsonObject getContentProperties(Context context, String objectId, java.util.List<String> moreMqlSelect, HttpServletRequest request) throws MatrixException {
		/*
		 * Retrieve the current Project of the object
		 */
		 String projectid = MqlUtil.mqlCommand(context, "print bus $1 select $2 dump", new String[] {objectId, "project"});
		 // The project is read with an MQL print outside any catch, so a failure there reaches the
		 // caller as an exception; the one-element set gives getCSMap a single lookup, and the map
		 // lets the project name replace its id.
		 HashSet<String> projectSet = new HashSet<>();
		 projectSet.add(projectid);
		 HashMap<String,String>csMap = getCSMap(context,projectSet);
		 return getContentProperties(context, objectId, moreMqlSelect, request,csMap);
	}
	/**
	 * This method performs the Single Object List Content JSON request for an object
	 *
	 * @param context
	 * @param objectId
	 * @return
	 * @throws MatrixException
	 */
	public static JsonObject getContentProperties(Context context, String objectId, java.util.List<String> moreMqlSelect, HttpServletRequest request, HashMap<String,String> csMap) throws MatrixException {

		// Stays null on any failure, which the final check turns into an empty JSON object.
		JsonObject entityobj = null;
		try {
		    String modeler = ENOPADActiveModelerInfoWrapper.getInstance().getActiveModeler(context);
            StringList kindofList = getExpandableTypeKindOfList(modeler);
            boolean bIncludeVaults = kindofList.size() > 0;
			// Ends up true regardless of the expandable list, so vault selects are always
			// requested and vault fields can appear for a folder.
			bIncludeVaults = true;

			StringList selectStmts = getStandardContentSelects(context, kindofList, bIncludeVaults);
			//Thumbnail
			selectStmts.addAll(ENOAttributesResourcesServices.getThumbnailSelects());
			//Add MoreMQL
			if (null != moreMqlSelect) {
				selectStmts.addAll(moreMqlSelect);
			}
			
			HashMap<String, String> localMapFormatNameIcon = new HashMap<>();
			HashMap<String, String>localMapFormatTypeIcon = new HashMap<>();
		
			DomainObject doObj = new DomainObject(objectId);
			Map<String,Object> objInfo = doObj.getInfo(context,selectStmts);
			// The single row is wrapped in a MapList so getDECServices and the batch thumbnail
			// call take the same input as in ListContent.
			MapList retVal = new MapList();
			retVal.add(objInfo);
			FolderNGServices_contentDEC dec = getDECServices(context , retVal);
            
            // Thumbnails are retrieved with a batch query
            String sThumbnailsRequired = ResourceBundle.getBundle("FolderNGServicesSettings").getString("ListContent.ThumbnailsRequired");
            HashMap<String,String> thumbnails = new HashMap<>();
            String thumbnailURLSize = null;

            // Here the thumbnail is also fetched in ODT even when the setting is off; otherwise
            // thumbnailURLSize stays null and no thumbnail key is written, unlike ListContent,
            // which writes an empty one.
            if ("TRUE".equals(sThumbnailsRequired) || ContextHelper.isODTContext()) {
            	HashMap<String,String> thumbnailsBatch = ENOAttributesResourcesServices.getBatchThumbnailURL(context, retVal,  UIWidgetUtil.getSeverRealPath(request), ENONavUtils.ElementType.BUSINESSOBJECT);
            	thumbnailURLSize = retrieveThumbnailURL(thumbnailsBatch, (Map<String,Object>)retVal.get(0));
            }
			JsonObjectMaker currentJSonObj = buildContentPropertiesJSON(context, objInfo, request, localMapFormatTypeIcon,
					localMapFormatNameIcon, thumbnailURLSize, bIncludeVaults,kindofList,dec,moreMqlSelect,csMap);


			Map<String, ObjectWrapperAbstract> iconWrapper = new HashMap<>();

			String type = objInfo.get("type").toString();
			String physicalid = objInfo.get("physicalid").toString();
			iconWrapper.put(physicalid, new ObjectWrapperIcon<>(type, currentJSonObj, objInfo));
			
			// Icons are added to the maker before it is converted, as in ListContent.
			fillIcons(context, iconWrapper, request);
            
			entityobj = JsonHelper.getJsonObject(currentJSonObj);
		} catch (Exception ex) {
			_log.log(Level.SEVERE, "Error during getContentProperties", ex);
		}
		// Callers receive a JsonObject in every case, empty on failure.
		if (entityobj == null) {
            JsonObjectBuilder jsonError = Json.createObjectBuilder();
            return jsonError.build();
		}
		return entityobj;
	}

	/**
	 * Moves the selected objects into the folder, skipping those already under it through Vaulted
	 * Objects. Example: selected {A, B, C} with B already in the folder gives setIds2 {B} and
	 * setIds {A, C}, so objectsMoved is 2 and objectsAlreadyPresent is 1. Duplicate ids in
	 * arrayIds collapse in the set.
	 */
	public static JsonObject MoveContent(Context context, String objectIdFolder, String[] arrayIds, String newProject, HttpServletRequest request) throws MatrixException {
		long beginTime = System.currentTimeMillis();
		JsonObjectBuilder entityobj = Json.createObjectBuilder();
		int objectsAlreadyPresent = 0;
		Set<String> setIds = new HashSet<>();
		// setIds will get all selected object (to move)
		for (int i = 0; i < arrayIds.length; i++) {
			setIds.add(arrayIds[i]);
		}
		//setIds2 begins with all selected objects
		final Set<String> setIds2 = new HashSet<>(setIds);
		// setIds2 is a separate copy because retainAll and removeAll change their sets in place.
		try {

			WorkspaceVault vault = new WorkspaceVault(objectIdFolder);
			StringList select = new StringList();
			select.add("physicalid");
			// physicalids of the folder's direct content; only selected ids given as physicalids
			// can match them.
			StringList listreferenced = vault.getInfoList(context, "from[Vaulted Objects].to.physicalid");
			// make the intersection, keep only elements already present
			setIds2.retainAll(listreferenced);
			// remove elements already present
			setIds.removeAll(setIds2);
			//set objectsAlreadyPresent
			objectsAlreadyPresent = setIds2.size();
			
			String[] strarrayIds = new String[setIds.size()];
			strarrayIds = setIds.toArray(strarrayIds);

			// Moves run while holding the monitor of the object from acquireSessionLock, so moves
			// through the same lock object run one at a time.
			Object session = acquireSessionLock(request);
			String errorMessage = null;
			
			// When every selected object is already present no move is made and errorMessage stays
			// null, giving success with objectsMoved 0.
			if (strarrayIds.length != 0) {
				synchronized (session) {
					try {

					    // A non-null returned string means failure and is mapped to the error JSON
					    // below; an exception here returns its mapped error at once.
					    errorMessage = vault.moveCopyContent(context, strarrayIds, newProject, true, false);
					} catch (Exception e) {
						_log.log(Level.SEVERE, "Error during MoveContent", e);
						JsonObjectBuilder jsonError = FolderNGServices_errorMapping.getJSONObject(context, "MoveContent", e);
						return jsonError.build();
					}
				}
			}
			if (errorMessage == null)// No error => return success,
			{
				entityobj.add("status", "success");
				entityobj.add("objectsMoved", strarrayIds.length);
				entityobj.add("objectsAlreadyPresent", objectsAlreadyPresent);
				long endtime = System.currentTimeMillis();
				
			} else {
				entityobj = FolderNGServices_errorMapping.getJSONObject(context, "MoveContent", new Exception(errorMessage));
			}
		} catch (Exception e) {
			_log.log(Level.SEVERE, "Error during MoveContent", e);
			JsonObjectBuilder jsonError = FolderNGServices_errorMapping.getJSONObject(context, "MoveContent", e);
			return jsonError.build();
		}

		return entityobj.build();
		
	}

	/**
	 * Returns the value of the first attribute in namingAttributesRead that is present and
	 * non-empty in the row, in iteration order; a present but empty value moves on to the next
	 * attribute, and null is returned when none qualifies.
	 */
	protected static String getComputedDisplayName(Context context, Map mObject) {
		String label = null;
		try {
            
		    Iterator<String> namingAttributesIterator = namingAttributesRead.iterator(); 
			while (namingAttributesIterator.hasNext()) {
			    String currentNamingAttribute = namingAttributesIterator.next();
			    label = mObject.containsKey(currentNamingAttribute) ? mObject.get(currentNamingAttribute).toString() : null;
			    if (label != null && !"".equals(label)) {
                    break;
                }
			}
			
		} catch (Exception e) {
			_log.log(Level.SEVERE, "Error during getComputedDisplayName", e);
		}
		return label;
	}


	/**
	 * Prefers the PLMEntity description attribute and falls back to the basic description when it
	 * is blank; a missing key throws inside, which is logged and yields null or the blank value
	 * already read.
	 */
	private static String getDescription(Context context, Map mObject) throws MatrixException {
		String desc = null;
		try {
			
			desc = mObject.get("attribute[PLMEntity.V_description]").toString();
			if (desc == null || desc.trim().equals("")) {
				desc = mObject.get("description").toString();
			}

		} catch (Exception e) {
			_log.log(Level.SEVERE, "Error during getDescription", e);
		}
		return desc;
	}

	

    /**
     * Reads a comma-separated type list from the settings bundle: the DEC key when the modeler
     * name is empty, the UPS key otherwise. Example: "A, B" gives ["A", "B"]. A missing key or a
     * null name is logged and yields an empty list.
     */
    private static StringList getExpandableTypes(String modelerName) {
		StringList ret = new StringList();
		String def = "";
		try {
		    ResourceBundle rb = ResourceBundle.getBundle("FolderNGServicesSettings");
		    String defaultVal = "";
		    if (modelerName.isEmpty())
		        defaultVal = rb.getString("ListContent.ExpandableTypesDEC");
		    else {
		            defaultVal = rb.getString("ListContent.ExpandableTypesUPS");   
		    }
			String[] tokens = defaultVal.split(",");
			for (int i = 0; i < tokens.length; i++) {
				ret.add(tokens[i].trim());
			}
		} catch (Exception e) {
			_log.log(Level.SEVERE, "Error during getExpandableTypes", e);
		}
		return ret;
	}

	/**
	 * Wraps each type as a kindof select, e.g. "Folder" becomes "type.kindof[Folder]"; the same
	 * strings are added as selects and later used as map keys tested for TRUE, so both sides must
	 * come from this method.
	 */
	protected static StringList getExpandableTypeKindOfList(String modelerName) {
		StringList kindofList = new StringList(12);
		StringList expandableTypes = getExpandableTypes(modelerName);
		int lg = expandableTypes.size();

		for (int i = 0; i < lg; i++) {
			kindofList.add("type.kindof[" + expandableTypes.get(i) + "]");
		}
		return kindofList;
	}

	/*
	 *  Methode qui retourne une liste de String à partir de paramètres du fichier de settings
	 *  utilisé pour la configuration du filtrage des fils dans une expand déclenchée par le service
	 *  /listContent.
	 *  input - la clé identifiant le paramètre dans le fichier des settings
	 *  output - la liste des String en question récupérée à partir de la valeur du paramètre souhaité,
	 *  si le paramètre correspondant à la clé input n'est pas défini on retourne null
	 */
	private static java.util.List<String> getSettingAsListString(ResourceBundle mqlResourceBundle, String keyAttribute) {
		// Returns null for a missing setting and a trimmed, comma-split list for a defined one, so
		// callers can tell an undefined filter from a defined one.
		java.util.List<String> valList = new ArrayList<String>();
		String debug = "The setting " + keyAttribute + " is defined as ";
		String valString = "";
		try {
			valString = mqlResourceBundle.getString(keyAttribute);
			debug += valString;
			_log.log(Level.FINE, debug);

		} catch (Exception e) {
			debug = "The setting " + keyAttribute + " is not defined";
			_log.log(Level.FINE, debug);
			return null;
		}
		String[] tokens = valString.split(",");
		for (int i = 0; i < tokens.length; i++) {
			valList.add(tokens[i].trim());
		}
		return valList;
	}
	
	/*
	 *  Methode qui initialise les listes de String utilisées pour la configuration du filtrage des
	 *  fils dans une expand déclenchée par le service /listContent. Cette initialisation se fait à partir
	 *  de paramètres du fichier de settings du server.
	 *  input - FilterFolderContentQueryParam destinée à être alimentée, elle est modifiée par l'appel
	 *  pour être rendue conforme à la configuration demandée à partir du fichier des settings
	 */
	protected static void ParametrizeFilterFolderContentQueryParam(FilterFolderContentQueryParam lcfqp, String modelerName) {
		// A null lcfqp is ignored; otherwise each of the four filter lists is set from its DEC or
		// UPS key by the same empty-name rule as getExpandableTypes, and an undefined key sets
		// that list to null.
		try {
			if (lcfqp != null) {
				ResourceBundle mqlResourceBundle = ResourceBundle.getBundle("FolderNGServicesSettings");
				lcfqp.setTypeFilterBo(getSettingAsListString(mqlResourceBundle, modelerName.isEmpty()?"ListContent.FilterChildren.TypeFilterBo.DEC":"ListContent.FilterChildren.TypeFilterBo.UPS"));
				lcfqp.setNoTypeFilterBo(getSettingAsListString(mqlResourceBundle, modelerName.isEmpty()?"ListContent.FilterChildren.NoTypeFilterBo.DEC":"ListContent.FilterChildren.NoTypeFilterBo.UPS"));
				lcfqp.setTypeFilterRel(getSettingAsListString(mqlResourceBundle, modelerName.isEmpty()?"ListContent.FilterChildren.TypeFilterRel.DEC":"ListContent.FilterChildren.TypeFilterRel.UPS"));
				lcfqp.setNoTypeFilterRel(getSettingAsListString(mqlResourceBundle, modelerName.isEmpty()?"ListContent.FilterChildren.NoTypeFilterRel.DEC":"ListContent.FilterChildren.NoTypeFilterRel.UPS"));
			}
		} catch (Exception e) {
			_log.log(Level.SEVERE, "Error in ParametrizeFilterFolderContentQueryParam", e);
		}
		
	}
	
	/*
	 * Try to load ENODECAPI. - if loaded, all DEC services are available
	 */
    private static java.lang.Class<?>  loadClass(String className)
    {
        // Returns null instead of throwing when the class cannot be loaded, logging only at FINE.
        java.lang.Class<?> c = null;
        try 
        {
            c = Class.forName(className);
        } catch (Exception e) 
        {
            _log.log(Level.FINE, "### Warning: no access to ENODECAPI Class in FolderNGServices_content "+e.toString());
        }
        return c;
    }
    /*
     * Creates the DEC services only when the ENODECAPI factory class can be loaded
     */
    private static FolderNGServices_contentDEC  getDECServices(Context context, MapList items) 
    {
        // dec stays null unless the DEC factory class loads; the rows are handed to the DEC
        // services at creation, so they cover only the objects of this call.
        FolderNGServices_contentDEC dec = null;
        java.lang.Class<?> ENODECAPIFactoryClass = loadClass("com.matrixone.MCADIntegration.server.api.interfaces.ENODECAPIFactory");
        if (ENODECAPIFactoryClass != null)
        {
            dec = new FolderNGServices_contentDEC(context , items);
        }
        return dec;
    }
	
    /**
     * Every key later read with toString in buildContentPropertiesJSON and manageReservationJSON
     * must be selected here, or the read throws on the missing value. The vault-only selects are
     * added under the same bIncludeVaults flag that guards their reads.
     */
    private static StringList getStandardContentSelects(Context context, StringList kindofList, boolean bIncludeVaults) {
        StringList selectStmts = new StringList();
        selectStmts.add("physicalid");
        selectStmts.add(DomainConstants.SELECT_ID);
        selectStmts.add(DomainConstants.SELECT_TYPE);
        selectStmts.add(DomainConstants.SELECT_REVISION);
        selectStmts.add(DomainConstants.SELECT_DESCRIPTION);
        selectStmts.add(DomainConstants.SELECT_ORIGINATED);
        selectStmts.add(DomainConstants.SELECT_MODIFIED);
        selectStmts.add(DomainConstants.SELECT_OWNER);
        selectStmts.add("project");
        selectStmts.add("organization");
        selectStmts.add(DomainConstants.SELECT_CURRENT);
        selectStmts.add(DomainConstants.SELECT_POLICY);
        selectStmts.addAll(namingAttributes);

        selectStmts.add("attribute[PLMEntity.V_description]");
        
        selectStmts.add("locked");
        selectStmts.add("locker");
        selectStmts.add("attribute[Publish On Connect]");
        selectStmts.add("attribute[PLMReference.V_isLastVersion]");
        // Tree order and relationship id are connection-level values; buildContentPropertiesJSON
        // writes them only when a single string comes back.
        selectStmts.add(BookmarkConstants.treeOrderAttribute);
        selectStmts.add(BookmarkConstants.RELATIONSHIP_ID);

        selectStmts.add(CommonDocument.SELECT_ACTIVE_FILE_LOCKED);
        selectStmts.add(CommonDocument.SELECT_ACTIVE_FILE_LOCKER);
        selectStmts.add(CommonDocument.SELECT_FILE_NAMES_OF_ACTIVE_VERSION);

        // Add select expressions for reservation information
        selectStmts.add(RESERVED);                 
        selectStmts.add(RESERVEDBY);                 
        selectStmts.add(MINORREVISION);                 
        selectStmts.add(LASTMINOR);                 
        // kindof selects answer the strings TRUE or FALSE, compared with equals("TRUE")
        // throughout.
        selectStmts.add("type.kindof[Document]");
        selectStmts.add("type.kindof[DOCUMENTS]");                
        selectStmts.add("type.kindof[MCAD Model]");                
        selectStmts.add("type.kindof[MCAD Drawing]");                

        int lg = kindofList.size();
        for (int i = 0; i < lg; i++) {
            selectStmts.add((String) kindofList.get(i));
        }

        if (bIncludeVaults) {
            selectStmts.add("type.kindof[Workspace Vault]");
            selectStmts.add("attribute[Folder Classification]");
        }

        // Icon selects from the shared options let getIcons work from the same row.
        selectStmts.addAll(ENOResourcesServices.getModelersIconSelect(context, options));

        return selectStmts;
    }

    /**
     * Lock and locker come from three sources in order: the active file lock for Documents, the
     * reservation fields when no document locker was resolved, and the object lock for MCAD models
     * and drawings, which also runs the DEC attribute enrichment.
     */
    private static void manageReservationJSON(Context context, Map mItem, JsonObjectMaker currentJSonObj, FolderNGServices_contentDEC dec) throws FrameworkException {
        
        String lockedFlag = null;
        String lockerName = null;
        String lockerId = null;
        
        // Every Document is marked checkout, locked or not.
        if (mItem.get("type.kindof[Document]").toString().equals("TRUE")) {
            currentJSonObj.add("checkout", true);
            String docLocked = null;
            String docLocker = null;
            if ((null != mItem.get( CommonDocument.SELECT_ACTIVE_FILE_LOCKED)))
            {
                docLocked = mItem.get( CommonDocument.SELECT_ACTIVE_FILE_LOCKED).toString();
            }
            if ((null != mItem.get(CommonDocument.SELECT_ACTIVE_FILE_LOCKER)))
            {
                docLocker = mItem.get( CommonDocument.SELECT_ACTIVE_FILE_LOCKER).toString();
                // The locker select gives a string for one file and a StringList for several; in
                // the list case the last non-empty entry wins, e.g. ["u1", "", "u2"] gives "u2".
                if (mItem.get( CommonDocument.SELECT_ACTIVE_FILE_LOCKER) instanceof String) {
                    lockerId = mItem.get(CommonDocument.SELECT_ACTIVE_FILE_LOCKER).toString();
                } else {
                    StringList slist = (StringList) (mItem.get(CommonDocument.SELECT_ACTIVE_FILE_LOCKER));
                    for (int i = 0; i< slist.size(); i++) {
                        if (slist.get(i) != null && !slist.get(i).toString().isEmpty()) {
                            lockerId = slist.get(i).toString();
                        }
                    }
                }
                // A locker that resolves to a display name sets lockedFlag, which skips the
                // reservation fallback below.
                lockerName = Person.getDisplayName(context, lockerId);
                if (lockerName != null && !lockerName.isEmpty()) {
                    lockedFlag = "TRUE";
                    currentJSonObj.add("locked", lockedFlag);
                    currentJSonObj.add("locker", lockerName);
                } 
            }

            // The raw document lock values are exposed under their own keys, only when both are
            // present.
            if ((null != docLocked) && (null != docLocker))
            {
                currentJSonObj.add("Documentlocked", docLocked);
                currentJSonObj.add("Documentlocker", docLocker);
            }
        } 
        
        // Applies to non-documents and to documents whose locker did not resolve to a name.
        if (lockedFlag == null) {
            if ((null != mItem.get(RESERVED)))
            {
                lockedFlag = mItem.get(RESERVED).toString();
            }
            if ((null != mItem.get(RESERVEDBY)))
            {
                lockerName = Person.getDisplayName(context, mItem.get(RESERVEDBY).toString());
            }
            // Both flag and name are needed; a reservation flag without a reserver writes nothing.
            if ((null != lockedFlag) && (null != lockerName))
            {
                currentJSonObj.add("locked", lockedFlag);
                currentJSonObj.add("locker", lockerName);
            }
            
        }
        /* Lock & locker for CAD model */
        if (mItem.get("type.kindof[MCAD Model]").toString().equals("TRUE") || mItem.get("type.kindof[MCAD Drawing]").toString().equals("TRUE") ) {
            // For MCAD objects the object lock values replace the variables when present;
            // otherwise the values from the earlier stages remain and are written again.
            if ((null != mItem.get("locked")))
            {
                lockedFlag = mItem.get("locked").toString();
            }
            if ((null != mItem.get("locker")))
            {
                lockerName = Person.getDisplayName(context, mItem.get("locker").toString());
            }
            if ((null != lockedFlag) && (null != lockerName))
            {
                currentJSonObj.add("locked", lockedFlag);
                currentJSonObj.add("locker", lockerName);
            }

            // DEC enrichment works on this same maker, chosen by physicalid, so the DEC attributes
            // land in the object being built.
            if (dec != null) {
                dec.setCurrentJObject((String) mItem.get("physicalid"), currentJSonObj);
                dec.updateCurrentJObjectWithDECAttributes();
               JsonObjectMaker currentJsonObjMcad = dec.getCurrentJObject();
            }
        }
    }

	/**
	 * Turns one row into the JSON maker for an object: extra moreMqlSelect values first, then
	 * identity, dates, state, owner and project, and for non-vault rows the download, reservation,
	 * version and expandable flags. Several keys are read with toString, so the row must come from
	 * getStandardContentSelects.
	 */
	private static JsonObjectMaker buildContentPropertiesJSON(Context context, Map mItem, HttpServletRequest request, HashMap<String,String> localMapFormatTypeIcon, HashMap<String,String> localMapFormatNameIcon, String thumbnailURLSize, boolean bIncludeVaults, StringList kindofList, FolderNGServices_contentDEC dec, java.util.List<String> moreMqlSelect, Map<String,String>csMap) throws MatrixException {
		JsonObjectMaker currentJSonObj = new JsonObjectMaker();
        if (null != moreMqlSelect) {
            for (String lsbl : moreMqlSelect) {
                if (null != lsbl) {
                    // A multi-valued select becomes a JSON array only when non-empty; a single
                    // value becomes a string; null values are skipped.
                    if (mItem.get(lsbl) instanceof StringList) {
                        StringList csLst = (StringList)mItem.get(lsbl);
                        int csLstSize = csLst.size();
                        if (csLstSize > 0) {
                            JsonArrayMaker jar = new JsonArrayMaker();
                            for (int i = 0; i < csLstSize; i++) {
                                jar.add(csLst.get(i));
                            }
                            currentJSonObj.add(lsbl, jar);
                        }
                    } else {
                        String cs = (String) mItem.get(lsbl);
                        if (null != cs) {
                            currentJSonObj.add(lsbl, cs);
                        }    
                    }
                }
            }
        }
		if (thumbnailURLSize != null) {
			currentJSonObj.add(getMappedAttributeName("thumbnail"), thumbnailURLSize);
		}

		currentJSonObj.add(getMappedAttributeName("physicalid"), (String) mItem.get("physicalid"));
		//UUID and Publish on connect
		boolean isVault =(bIncludeVaults == true) ? mItem.get("type.kindof[Workspace Vault]").toString().equals("TRUE") : false;
		if (bIncludeVaults == true && isVault) {
			// In ODT the object id and Publish On Connect are left out; Folder Classification is
			// written in both cases, upper-cased.
			if (!bIsInODT) {
				currentJSonObj.add(getMappedAttributeName("id"), (String) mItem.get("id"));
			}
			String soapPublish = mItem.get("attribute[Publish On Connect]").toString();
			soapPublish = soapPublish.toUpperCase();
			if (!bIsInODT) {
				currentJSonObj.add(getMappedAttributeName("attribute[Publish On Connect]"), soapPublish);
			}
	        String folderClassification = mItem.get("attribute[Folder Classification]").toString();
	        folderClassification = folderClassification.toUpperCase();
	        currentJSonObj.add(getMappedAttributeName("attribute[Folder Classification]"), folderClassification);
	        
		}
		currentJSonObj.add(getMappedAttributeName("type"), (String) mItem.get("type"));
		
        
		String type = getNlsType(context, mItem, request);
       
		// The localized type label is omitted in ODT and when none is found.
		if (type != null && !bIsInODT) {
			 currentJSonObj.add(getMappedAttributeName("displayType"), type);
		}

		String name = (String) mItem.get("name");
			currentJSonObj.add(getMappedAttributeName("name"), name);
		
        
		currentJSonObj.add(getMappedAttributeName("revision"), (String) mItem.get("revision"));
		
		currentJSonObj.add(getMappedAttributeName("description"), getDescription(context, mItem));

		currentJSonObj.add(getMappedAttributeName(DomainConstants.SELECT_ORIGINATED), getUTCDate(context, (String) mItem.get(DomainConstants.SELECT_ORIGINATED)));
		currentJSonObj.add(getMappedAttributeName(DomainConstants.SELECT_MODIFIED), getUTCDate(context, (String) mItem.get(DomainConstants.SELECT_MODIFIED)));
       
		String relationshipType = (String) mItem.get("relationship");
		// Rows reached through the linked folders relationship are flagged with isLinkedFolder.
		if (relationshipType != null && relationshipType.equals(DomainConstants.RELATIONSHIP_LINKED_FOLDERS)) {
		    currentJSonObj.add("isLinkedFolder", "TRUE");
		}
		// Fixed dates in ODT
        if (bIsInODT) {
        	getUTCDate(context,ORIGINATED_Value_ForODT);
        	currentJSonObj.add(getMappedAttributeName(DomainConstants.SELECT_ORIGINATED), ORIGINATED_Value_ForODT);
        	currentJSonObj.add(getMappedAttributeName(DomainConstants.SELECT_MODIFIED), MODIFIED_Value_ForODT);
        }
		
		
		// A single object read by getInfo answers these selects for every connection it has, as a list.
		Object treeOrder = mItem.get(BookmarkConstants.treeOrderAttribute);
		if (treeOrder instanceof String) {
            currentJSonObj.add(getMappedAttributeName("TreeOrder"), (String) treeOrder);
		}
		Object relPhysicalId = mItem.get(BookmarkConstants.RELATIONSHIP_ID);
		if (relPhysicalId instanceof String) {
            currentJSonObj.add(getMappedAttributeName("RelId"), (String) relPhysicalId);
		}
		currentJSonObj.add(getMappedAttributeName("owner"), (String) mItem.get("owner"));

		currentJSonObj.add(getMappedAttributeName("current"), (String) mItem.get("current"));
		// current first holds the raw state and is replaced by the localized state outside ODT;
		// current_nonNls keeps the raw value in every case.
		currentJSonObj.add(getMappedAttributeName("current_nonNls"), (String) mItem.get("current"));
		String lifecycle = getNlsState(context, mItem, request);
		if (lifecycle != null && !bIsInODT) {
			currentJSonObj.add(getMappedAttributeName("current"), lifecycle);
		}
		currentJSonObj.add(getMappedAttributeName("policy"), (String) mItem.get("policy"));

		currentJSonObj.add(getMappedAttributeName("label"), getComputedDisplayName(context, mItem));

		// responsible carries the display name of the owner, while owner keeps the raw name.
		currentJSonObj.add(getMappedAttributeName("responsible"), Person.getDisplayName(context, mItem.get("owner").toString()));

		if (mItem.containsKey("organization")) {
            currentJSonObj.add(getMappedAttributeName("organizationResponsible"), (String) mItem.get("organization"));
		}

		// The project name is written when csMap knows the id, otherwise the raw project id; with
		// csMap null no project field is written.
		if (csMap != null) {
		    String projectId = (String) mItem.get("project");
		    if (csMap.containsKey(projectId)) {
		        String projectName = csMap.get(projectId);
                currentJSonObj.add(getMappedAttributeName("project"), projectName);
		    } else {
	            currentJSonObj.add(getMappedAttributeName("project"), projectId);
		    }
		}
		
        // The flags below are written for non-vault rows only.
        if (bIncludeVaults == false || (bIncludeVaults == true && !mItem.get("type.kindof[Workspace Vault]").toString().equals("TRUE"))) {
            //isDownloadable for Document type
            if (mItem.get("type.kindof[Document]").toString().equals("TRUE")) {
				currentJSonObj.add("isDownloadable", true);

                // Extensions are computed only when ds6w:docExtension was requested. Example:
                // files "a.PDF", "b.pdf" and "notes" give "pdf", since case is folded and a name
                // without a dot or ending in a dot adds nothing; the joined order follows the
                // HashSet.
                if ((null != moreMqlSelect) && moreMqlSelect.contains("ds6w:docExtension") ) {
                    java.util.List<String> fileListOfActiveVersion = new ObjectWrapperIcon<>("", new Object(), mItem).getAttribute(CommonDocument.SELECT_FILE_NAMES_OF_ACTIVE_VERSION);
                    if (fileListOfActiveVersion != null) {
                        Set<String> extensions = new HashSet<>();
                        fileListOfActiveVersion.forEach(x -> {

                            int pos = -1;
                            if ((x != null) && (-1 != (pos= x.lastIndexOf('.'))) && (pos < (x.length()-1)))
                                extensions.add(x.substring(pos+1).toLowerCase());
                        });
                        currentJSonObj.add("ds6w:docExtension",  String.join(", ", extensions));
                    }
                }
			}
			
			manageReservationJSON(context, mItem, currentJSonObj,dec);	
			// With both values present, isLastMinorRevision is TRUE when they are equal strings
			// and FALSE otherwise; with either missing the key is omitted.
			if ((null != mItem.get(MINORREVISION)) && (null != mItem.get(LASTMINOR)))
			{
				String isLastMinorRevision = "FALSE";
				String minorRevision = mItem.get(MINORREVISION).toString();
				String lastMinor = mItem.get(LASTMINOR).toString();
				
				if ((null != minorRevision) && (null != lastMinor) && minorRevision.equals(lastMinor) ){
				    
					isLastMinorRevision = "TRUE";
                }
                currentJSonObj.add(ISLASTMINORREVISION, isLastMinorRevision);
			}

			// isLastVersion is copied as given when non-empty.
			String isLastVersion = mItem.get("attribute[PLMReference.V_isLastVersion]").toString();
			if ((isLastVersion != null) && !isLastVersion.isEmpty()) {
				currentJSonObj.add(ISLASTVERSION, isLastVersion);
			}
			boolean isExpandable = false;
			boolean isMcadDocument= false;
			int lg = kindofList.size();
			// Stops at the first kindof select that answers TRUE; one match marks the row
			// expandable.
			for (int i = 0; i < lg && !isExpandable; i++) {
				if (mItem.get((String) kindofList.get(i)).toString().equals("TRUE")) {
					isExpandable = true;
				}
			}

			if(isExpandable)
            {
				currentJSonObj.add("expandable", "TRUE");
			}
		}
		return currentJSonObj;
	}
	/**
	 * Returns an empty string when the row has no physicalid or the batch map holds no URL for it,
	 * never null.
	 */
	private static String retrieveThumbnailURL(HashMap<String,String> mapURLs, Map<String,Object> mItem) {
		_log.log(Level.FINE, "### retrieve url ");
		String physicalId = (null != mItem.get("physicalid")) ? mItem.get("physicalid").toString(): null;
		return ((null != physicalId) && (null != mapURLs.get(physicalId))) ? mapURLs.get(physicalId).toString() :""; 
	}

	/**
	 * One batch request for all rows, keyed by physicalid, using the server path from the request.
	 */
	private static HashMap<String,String> getThumbnails(Context context, HttpServletRequest request, MapList mlItems) throws Exception  {
        _log.log(Level.FINE, "### Get batch thumbnails ");
		HashMap<String,String> thumbnails = ENOAttributesResourcesServices.getBatchThumbnailURL(context, mlItems,  UIWidgetUtil.getSeverRealPath(request), ENONavUtils.ElementType.BUSINESSOBJECT);
		_log.log(Level.FINE, "### End get batch thumbnails ");
		return thumbnails;
	}
	/*
	 * Returns a map in which each value appears only once.
	 * Keys whose value was already seen are added to dupsvalue.
	 */
	public static <K, V>Map<K, V>  removeKeyWithDupValues(Map<K, V> entry,java.util.List<K> dupsvalue) 
	{
		// Keeps one key per distinct value; each key whose value is already taken goes into
		// dupsvalue. Example: {a→X, b→X, c→Y} with a iterated before b gives {a→X, c→Y} and
		// dupsvalue [b]; which of a and b survives follows map iteration order. A new map is
		// returned and the input is not changed; ConcurrentHashMap rejects null keys and values.
		Map<K, V> outMap = new ConcurrentHashMap<>();
		Map<V, K> isDupValue  = new ConcurrentHashMap<>();
		for(Map.Entry<K,V> e: entry.entrySet())
		{
			if(!isDupValue.containsKey(e.getValue()))
			{
				isDupValue.put(e.getValue(), e.getKey());
			}else  {
				dupsvalue.add(e.getKey());
			}
		}
		// The value-to-key map is flipped back so the keys are again the old ids.
		for(Map.Entry<V,K> e:  isDupValue.entrySet())
		{
			outMap.put(e.getValue(), e.getKey());
		}
		return outMap;
	}
	/**
	 * Replaces folder entries by other objects: the old id at index i pairs with the new id at
	 * index i. Duplicate targets, targets already in the folder and their old ids are sorted out
	 * first, then the old connections are removed, the new objects added, and the properties of
	 * each replacement returned keyed by its old id.
	 */
	public static JsonObject replaceByContent(Context context, String vaultId, String[] idContentToReplacement, String[] newIdContentReplacement, HttpServletRequest request) throws MatrixException {
		JsonObjectBuilder job = null;
		String information = "";
		StringBuilder sb = new StringBuilder(information);
		int lgIdContentToReplacement = idContentToReplacement.length;

		// Arrays of different length return a localized failure message without touching the
		// folder.
		if (idContentToReplacement.length != newIdContentReplacement.length) {
			job = Json.createObjectBuilder();
			String error = EnoviaResourceBundle.getProperty(context, "FolderNGServices", context.getLocale(), "replaceByContent.ErrorinReplacingContent");
			job.add("status", "failure");
			job.add("error", error);
			return job.build();
		}
		try {
			job = Json.createObjectBuilder();

			// ConcurrentHashMap lets the loop further down remove entries while iterating entrySet
			// without a ConcurrentModificationException; a repeated old id keeps the last new id.
			Map<String, String> IdsReplacement = new ConcurrentHashMap<>();
			 java.util.List<String>listNodesExplicitlyRemoved = new ArrayList<String>();
			for (int i = 0; i < lgIdContentToReplacement; i++) {
				IdsReplacement.put(idContentToReplacement[i], newIdContentReplacement[i]);
			}
					
			StringBuilder stringBuilder = new StringBuilder("");
			// Old ids whose new id duplicates another pair's go to listNodesExplicitlyRemoved and
			// lose their replacement.
			IdsReplacement = removeKeyWithDupValues( IdsReplacement, listNodesExplicitlyRemoved);
			//Create and array to be processed by BookmarkApis
			String [] newIdContentReplacementFiltered = new  String [IdsReplacement.values().toArray().length];
			IdsReplacement.values().toArray(newIdContentReplacementFiltered);
			// The target ids are checked with errors written to stringBuilder and information to
			// sb; the returned set holds the ids to add.
			HashSet<String> setIdsToBeAdded = BookmarkAPIs.preprocessofIdstobeAdded(context, stringBuilder, sb, newIdContentReplacementFiltered);
			String errors = stringBuilder.toString();
			information = sb.toString();

			
			// Any error text stops the operation before the folder is changed.
			if (!errors.isEmpty()) {
				job = FolderNGServices_errorMapping.getJsonError(context, errors);
			} else {

				WorkspaceVault vault = new WorkspaceVault(vaultId);
				StringList select = new StringList();
				select.add("physicalid");
				StringList listreferenced = vault.getInfoList(context, "from[Vaulted Objects].to.physicalid");

				// make the intersection, keep only elements already present
				java.util.List<String> listIdsAlreadyPresent = new ArrayList<String>(setIdsToBeAdded);
				// Targets already in the folder are not added again; their old ids are removed
				// with no replacement instead.
				listIdsAlreadyPresent.retainAll(listreferenced);
				// remove elements already present
				setIdsToBeAdded.removeAll(listreferenced);
				
				String[] idsAlreadyPresentArray = new String[listIdsAlreadyPresent.size()];
				listIdsAlreadyPresent.toArray(idsAlreadyPresentArray);
				
				java.util.List<String> idContToReplaceList = new ArrayList<String>();
					
					// For each target already present, the pairs pointing to it leave
					// IdsReplacement and their old ids are queued for removal.
					for (int i = 0; i < listIdsAlreadyPresent.size(); i++) {
						String idToBeFound = idsAlreadyPresentArray[i];
						for(Map.Entry<String,String> e:  IdsReplacement.entrySet())
						{
							if(e.getValue().equals(idToBeFound))	
							{
								String keyFound = e.getKey();
								IdsReplacement.remove(keyFound);			
								idContToReplaceList.add(keyFound);
						} 
						}
					}

				// Old ids dropped as duplicates are removed as well.
				idContToReplaceList.addAll(listNodesExplicitlyRemoved);
				//Send to client NodesToBeRemoved for update bookmark
				if (idContToReplaceList.size() > 0) {
					java.util.List<String> listnodeToBeRemoved = new ArrayList<String>( idContToReplaceList);
										

					JsonArrayBuilder nodesToBeRemovedJatt = Json.createArrayBuilder();
					listnodeToBeRemoved.forEach(x -> nodesToBeRemovedJatt.add(x));
					job.add("nodesToBeRemoved", nodesToBeRemovedJatt);
				}

				// The remaining replaced old ids are queued after nodesToBeRemoved was written, so
				// every old id leaves the folder but only those without a replacement are
				// reported.
				idContToReplaceList.addAll(IdsReplacement.keySet());
				StringList lst = new StringList();
				lst.add("id[connection]");
								
				// Folder items matching the queued physicalids are read for their connection ids,
				// since removal works on connections.
				MapList relBusObjPageList = vault.getItems(context, null,lst, MQLServices.createMatchListQuery(Arrays.asList(new String[] {"physicalid"}),  idContToReplaceList).toString(),
				        null, false);
				Iterator<Map> itr = relBusObjPageList.iterator();
				String [] toBeremoved = new String[relBusObjPageList.size()];
				int idx = 0;
				while (itr.hasNext()) {
					Map oo = itr.next();
					toBeremoved[idx++] = (String)oo.get("id[connection]");
				}
				vault.removeContent(context, toBeremoved);
				
				//END REMOVED OF NODES 
				String[] arrayIdstobeAdded = new String[setIdsToBeAdded.size()];

				arrayIdstobeAdded = setIdsToBeAdded.toArray(arrayIdstobeAdded);
				// Only targets not already in the folder are added.
				if (arrayIdstobeAdded.length != 0) {
					vault.addContent(context, arrayIdstobeAdded, false);
				}

				// The added list and the translated information are reported only when the
				// preprocessing produced information text.
				if (!information.isEmpty()) {
                    
					JsonArrayBuilder addedJatt = Json.createArrayBuilder();
					setIdsToBeAdded.forEach(x -> addedJatt.add(x));
					job.add("added", addedJatt);
					job.add("information", FolderNGServices_errorMapping.translate(context, information));
				}

				job.add("status", "success");
				// Example: pairs a→X, b→X and c→Y, with Y already in the folder and b dropped as
				// duplicate, leave only a→X: noObjectsReplaced is 1 and noObjectsExplicitlyRemoved
				// is 3 − 1 = 2.
				int numberOfObjectsReplaced = IdsReplacement.size();
				HashMap<String,String> csMap = null;
				if (numberOfObjectsReplaced > 0) {
				    
				    StringList listIds = new StringList();
					//List only unique values
		            for (Map.Entry<String, String> e : IdsReplacement.entrySet()) {
                        listIds.add(e.getValue());
                    }

		            // One batch select reads the project of every new object so getCSMap runs once
		            // for all replacements.
		            BusinessObjectWithSelectList slbo = BusinessObject.getSelectBusinessObjectData(context, listIds, new StringList("project"), false);
		            HashSet<String> projectids  = new HashSet<>();
                    for (int i = 0; i < slbo.size(); i++) {
                        BusinessObjectWithSelect bows = (BusinessObjectWithSelect) slbo.getElement(i);
                        projectids.add(bows.getSelectData("project"));  
                    }
                    csMap = getCSMap(context,projectids);
				}
				JsonObjectBuilder replacableContentJobj = Json.createObjectBuilder();

				for (Map.Entry<String, String> e : IdsReplacement.entrySet()) {
					// Each replacement reuses getContentProperties with the shared csMap; a
					// failing one yields an empty object under its old id.
					JsonObject ob = getContentProperties(context, e.getValue(), null, request,csMap);
					replacableContentJobj.add(e.getKey(), ob);
				}
				job.add("replacablecontent", replacableContentJobj);
				int nodesTobeRemoved = lgIdContentToReplacement - numberOfObjectsReplaced;
				job.add("noObjectsReplaced", numberOfObjectsReplaced);
				job.add("noObjectsExplicitlyRemoved", nodesTobeRemoved);
				
			}
		} catch (Exception e) {
			// Failures are mapped with the MoveContent error key; any information text already
			// gathered is translated and kept in the error answer.
			_log.log(Level.SEVERE, "Error during AddContent", e);
			JsonObjectBuilder jsonError = FolderNGServices_errorMapping.getJSONObject(context, "MoveContent", e);
			if (!information.isEmpty()) {
				information = FolderNGServices_errorMapping.translate(context, information);
				jsonError.add("information", information);
			}

			return jsonError.build();
		}

		return job.build();
	}


}
