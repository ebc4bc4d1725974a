package com.lanvebex.FolderRestServices.util;

import com.lanvebex.FolderRestServices.beans.ObjectWrapperIcon;
import com.lanvebex.attributesmngt.models.ModelFactory;
import com.lanvebex.basicServicesClasses.ContextHelper;
import com.lanvebex.basicServicesClasses.ENONavUtils;
import com.lanvebex.basicServicesClasses.ENOResourcesServices;
import com.lanvebex.basicServicesClasses.JsonServices;
import com.lanvebex.basicServicesClasses.MQLServices;
import com.lanvebex.basicServicesClasses.beans.Icon;
import com.lanvebex.basicServicesClasses.itf.ObjectWrapperAbstract;
import com.lanvebex.collaborative.CollabNotification;
import com.lanvebex.enovia.bps.widget.UIWidgetUtil;
import com.lanvebex.enovia.document.Document;
import com.lanvebex.enovia.workspace.modeler.Workspace;
import com.lanvebex.enovia.workspace.modeler.WorkspaceMdlUtil;
import com.lanvebex.enovia.workspace.modeler.WorkspaceVault;
import com.lanvebex.enovia.xapps.dsbks.V1.implementations.beans.ServiceException;
import com.matrixone.apps.common.Person;
import com.matrixone.apps.domain.DomainConstants;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MapList;
import com.matrixone.apps.domain.util.PropertyUtil;

import jakarta.json.Json;
import jakarta.json.JsonArray;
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
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import matrix.db.Attribute;
import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.ExpandParams;
import matrix.db.ExpansionIterator;
import matrix.db.RelationshipWithSelect;
import matrix.db.TicketWrapper;
import matrix.util.MatrixException;
import matrix.util.Pattern;
import matrix.util.StringList;

public class FolderNGServices_folder extends FolderNGServices {
	protected static final Logger _log = Logger.getLogger(
			"com.lanvebex.FolderRestServices.util.FolderNGServices_folder");

	// max number of children fetched by bookmark expand requests
	private static int             maxExpand               = 5001;
	/**
	 * This is initialised after maxExpand in textual order, so getMaxExpand sees 5001. Declaring
	 * maxExpand below these constants would make the fallback 0. A non-numeric environment value
	 * makes parseInt throw during class initialisation.
	 */
	protected static final int     maxExpandSize           = getMaxExpand();
	protected static final int     maxBookmarkExpandable   = getMaxExpandableBookmark();
	private static final String ASCENDING             = "ascending";
	private static final String STRING                = "string";
	private static final String LEVEL                 = "level";
	private static final String resourceid            = "resourceid";
	public static final String  SELECT_SUB_VAULTS_IDS       = "from[Sub Vaults].to.id";
	public static final String  SELECT_VAULTED_OBJECT_IDS   = "from[Vaulted Objects].to.id";
	private static final String INVALID_FILE_CHARACERS                 = "[\\\\/:*?\"<>|]";
	private static final String FILE_CHARACTER_REPLACEMENT = "_";
	
	private static int getMaxExpand() {
		// The environment override is read only in ODT. Everywhere else the limit is maxExpand.
		return  ContextHelper.isODTContext()
				&& null != System.getenv("FOLD_LIMIT_EXPAND") ? Integer.parseInt(System.getenv("FOLD_LIMIT_EXPAND")) : maxExpand;
	}
	
	private static int getMaxExpandableBookmark() {
		// This falls back to getMaxExpand, so in ODT setting only FOLD_LIMIT_EXPAND also moves
		// this threshold.
		return  ContextHelper.isODTContext()
				&& null != System.getenv("FOLD_LIMIT_MAX_BOOKMARK_EXPAND") ? Integer.parseInt(System.getenv("FOLD_LIMIT_MAX_BOOKMARK_EXPAND")) : getMaxExpand();
	}
	
	/**
	 * Returns the list of objects properties always required to construct a Bookmark associated object
	 * @return  a list of base objects properties
	 */
	private static StringList getBasicFullListOfSelectForAllBookmarks() {
		// A fresh list is built on every call, so callers may add to it without affecting other
		// requests.
		StringList basicListOfSelect = getBasicListOfSelect();
		basicListOfSelect.add(SELECT_ATTRIBUTE_COUNT);
		basicListOfSelect.add(SELECT_ATTRIBUTE_ACCESSTYPE);
		basicListOfSelect.add("attribute[Publish On Connect]");
		basicListOfSelect.add("attribute[Folder Classification]");
		basicListOfSelect.add("attribute[Access Type]");
		basicListOfSelect.add(BookmarkConstants.RELATIONSHIP_ID);
		basicListOfSelect.add(BookmarkConstants.treeOrderAttribute);
		return basicListOfSelect;
	}

    private static StringList getBasicListOfSelectForBookmark() {
    	StringList basicListOfSelect = getBasicListOfSelect();
		basicListOfSelect.add(SELECT_ATTRIBUTE_COUNT);
		basicListOfSelect.add(SELECT_ATTRIBUTE_ACCESSTYPE);
		basicListOfSelect.add(BookmarkConstants.RELATIONSHIP_ID);
		basicListOfSelect.add(BookmarkConstants.treeOrderAttribute);
    	return basicListOfSelect;
    }
    
    // Compute StringList for selecting attributes for Root folder
    private static StringList getBasicListOfSelectForRoot() {
    	StringList basicListOfSelect = getBasicListOfSelect();        	
    	basicListOfSelect.add("attribute[Publish On Connect]");
		basicListOfSelect.add("attribute[Folder Classification]");
		basicListOfSelect.add("attribute[Access Type]");
    	return basicListOfSelect;
    }
    
    // Compute basic StringList for selecting attributes
    private static StringList getBasicListOfSelect() {
    	StringList basicListOfSelect  = new StringList();
    	basicListOfSelect.add("physicalid");
    	basicListOfSelect.add("id");
    	basicListOfSelect.add("type");
        basicListOfSelect.add("name");
		basicListOfSelect.add("revision");
		basicListOfSelect.add("description");
		basicListOfSelect.add("originated");
		basicListOfSelect.add("modified");
		basicListOfSelect.add("owner");
		basicListOfSelect.add("project");
		basicListOfSelect.add("organization");
		basicListOfSelect.add("current");
		basicListOfSelect.add("policy");
		basicListOfSelect.add(DomainObject.SELECT_ATTRIBUTE_TITLE);
		return basicListOfSelect;
    }
    
    /**
     * An empty or missing Title falls back to the object name.
     */
    private static String getComputedDisplayName(Map object) {
		String title = (String) object.get(DomainObject.SELECT_ATTRIBUTE_TITLE);
		if(null == title || title.isEmpty()) {
			title = (String) object.get(DomainObject.SELECT_NAME) ; 
		}
		return title;
    }

    private static String getComputedDisplayName(BusinessObjectWithSelect object) {
		String title = object.getSelectData(DomainObject.SELECT_ATTRIBUTE_TITLE);
		if(null == title || title.isEmpty()) {
			title = object.getSelectData(DomainObject.SELECT_NAME) ; 
		}
		return title;
    }
    /**
     * Searches and returns the Root Folders of the current user.
     * This method looks for the root nodes : Workspace and/or Personal workspaces.
     * @param context the eMatrix <code>Context</code> object
     * @param requestedUser the String defining the root owner "All" for each out-of context user, or the out-of context user name.
     * @param requestedProject the String defining the project where root are searched
     * @param requestedType the String to define type of searched root i.e Personal and/or Workspace
     * @param extraRootSelect Extra attributes to return into results object
     * @param request the HttpServletRequest holding session.
     * @return a JSonObject  folders containing a list of root folders objects.
     * @throws Exception if the operation fails
     */
	public static JsonObject ListFolder(Context context, 
			String      requestedUser, 
			String      requestedProject, 
			String      requestedType,
			List<String>    extraRootSelect,
			HttpServletRequest request
			) throws Exception{

		long    startTime  = System.nanoTime();
		JsonObjectBuilder builder      = Json.createObjectBuilder();   
		try{

			JsonArrayBuilder folders       = Json.createArrayBuilder();

			StringList basicListOfSelect = getBasicListOfSelectForRoot();
			if(null != extraRootSelect) { basicListOfSelect.addAll(extraRootSelect);} // Add extra filters
			
			boolean showPersonal  = false;
			boolean showWorkspace = false;
			// Exactly one family is queried. "Personal" gives personal workspaces only, and any
			// other value, including null, gives workspaces only.
			if ( requestedType != null && "Personal".equals(requestedType)){
				showPersonal  = true;
			} else {
				showWorkspace = true;
			}

			MapList workspaceList = null;
			MapList personalWorkspaceList = null;

			String queryOwner = "*";
			String queryWhere     = "revision==last" ;
			boolean filterOnProject = requestedProject != null && ! "All".equals(requestedProject);
			if ( showWorkspace ) {
				if (requestedUser != null && ! "All".equals(requestedUser)) {
					queryOwner =  Person.getPerson(context,requestedUser).getInfo(context,DomainConstants.SELECT_NAME);
				}
				workspaceList = DomainObject.findObjects(context,
						"Workspace", 
						"*", 
						"*", 
						queryOwner, 
						"*", 
						queryWhere, 
						null, 
						true, 
						basicListOfSelect , 
						(short) 0);
				// The project filter is applied in memory after the query, so rows with no project
				// are removed too.
				if (filterOnProject && workspaceList != null) {
					for (Iterator it = workspaceList.iterator(); it.hasNext();) {
						Map element = (Map) it.next();
						if (!requestedProject.equals(element.get("project"))) {
							it.remove();
						}
					}
				}

			}
			
			if ( showPersonal ) {
				String _personalWorkSpaceQueryWhere = "policy == 'Personal Workspace'";
				String _personalWorkSpaceQueryOwner = null;
				if ((requestedUser != null) && ! "All".equals(requestedUser) && ! requestedUser.equals(context.getUser())) {
					_personalWorkSpaceQueryOwner = null;   // Query is for personal workspace and owner is not logged in user ==> null result
				} else {
					_personalWorkSpaceQueryOwner = context.getUser();
				}
				if (_personalWorkSpaceQueryOwner != null) { 
					personalWorkspaceList = DomainObject.findObjects(context,
							"Personal Workspace",
							"*",
							"*",
							_personalWorkSpaceQueryOwner,
							"*",
							_personalWorkSpaceQueryWhere,
							null,
							true,
							basicListOfSelect,
							(short) 0);
				}
			}
			 
			int totalSize = 0;
			
			if (null != workspaceList) {
				if (null !=  personalWorkspaceList) {
					// Personal workspaces are appended after the workspaces, so without the ODT
					// sort the workspaces come first.
					workspaceList.addAll(personalWorkspaceList);
				}
			} else {
				workspaceList = personalWorkspaceList;
			}

			if (workspaceList == null) {
				workspaceList = new MapList();
			}
		
			
			totalSize = workspaceList.size();
			long findObjects = System.nanoTime();

			if( bIsInODT ) { // default sort for test
				workspaceList.addSortKey("name", ASCENDING, STRING);
				workspaceList.sort();
			}

			// Create a CS Map
			HashSet<String> projectIds = new HashSet<String>();
			for ( int i = 0; i < workspaceList.size(); i++ ) {
				Map element = (Map) workspaceList.get(i);
				projectIds.add((String)element.get("project"));
			}
			HashMap csMap= getCSMap(context, projectIds);
			//Icon for each object in folderList
			Map<String, ObjectWrapperAbstract> listWrappersIcons = new HashMap<>();
			List<JsonObjectBuilder>  jsonFolders = new ArrayList<JsonObjectBuilder>();
			//Build each json
			for (Iterator iterator = workspaceList.iterator(); iterator.hasNext();) {
				Map map = (Map) iterator.next();
				JsonObjectBuilder folder = Json.createObjectBuilder();
				privateAddInJson(folder  , "physicalid"                             , map);
				if( !bIsInODT ) { // No real need in ODT
					privateAddInJson(folder  , "id"                                 , map);					
				}
				privateAddInJson(folder  , LEVEL                                    , map);
				privateAddInJson(folder  , "type"                                   , map);
				String displayType = getNlsType(context, map, request);
				if( displayType!=null && !bIsInODT ) { // No real need in ODT
					privateAddInJson(folder  , "displayType"                          , displayType);
				}
				privateAddInJson(folder  , "name"                                   , map);
				privateAddInJson(folder  , "revision"                               , map);
				privateAddInJson(folder  , "description"                            , map);
				privateAddInJson(folder  , "originated"                             , getUTCDate(context,(String) map.get("originated")));
				privateAddInJson(folder  , "modified"                               , getUTCDate(context,(String) map.get("modified")));
				if( bIsInODT ) { // No real need in ODT
					// In ODT, the same keys are written again with fixed values so that test
					// output does not depend on real dates.
					privateAddInJson(folder  , "originated"                         , ORIGINATED_Value_ForODT);
					privateAddInJson(folder  , "modified"                           , MODIFIED_Value_ForODT);
				}
				privateAddInJson(folder  , "owner"                                  , map);
				privateAddInJson(folder  , "current"                                , map);
				privateAddInJson(folder  , "current_nonNls"                         , (String)map.get("current"));  //  Allows current filtering in non-NLS mode 
				String displayState = getNlsState(context,map, request);
				if(displayState!=null && !bIsInODT ) { // No real need in ODT
					// The raw state is already kept in current_nonNls, so current can be replaced
					// by its display form.
					privateAddInJson(folder  , "current"                           , displayState);
				}
				privateAddInJson(folder  , "policy"                                 , (String)map.get("policy"));	
				privateAddInJson(folder  , "label"                                  , getComputedDisplayName(map));		
				privateAddInJson(folder  , "responsible"                            , Person.getDisplayName(context, map.get("owner").toString()));
				privateAddInJson(folder  , "organizationResponsible"                ,  (String)map.get("organization"));
				Object relId = map.get(BookmarkConstants.RELATIONSHIP_ID);
				if( relId instanceof String ) { 
				    privateAddInJson(folder  , "RelId" , (String)relId);
				}
				privateAddInJson(folder , "organizationResponsible" , (String)map.get("organization"));
				String projectId = (String)map.get("project");
				if(csMap.containsKey(projectId)) {
					projectId = (String)csMap.get(projectId);  
				}
				privateAddInJson(folder  , "project" , projectId);		
				
				// This needs the Folder Classification select from getBasicListOfSelectForRoot. A
				// row without it throws NullPointerException, which is logged and rethrown.
				privateAddInJson(folder  , "attribute[Folder Classification]", map.get("attribute[Folder Classification]").toString().toUpperCase());				
				String publishOnConnect = map.get("attribute[Publish On Connect]").toString().toUpperCase(); 
				if( !bIsInODT ) { // No real need in ODT
					privateAddInJson(folder  , "attribute[Publish On Connect]", publishOnConnect);
				}
				
				// Extra selectables are written last, and only when the row has a value for them.
				if (null != extraRootSelect) {
					for (String selectable : extraRootSelect) {
						if (null != selectable) {
							String value = (String) map.get(selectable);
							if (null != value) {
								privateAddInJson(folder  , selectable, value);
							}
						}
					}
				}
				
				jsonFolders.add(folder);
				Object physicalIdValue = map.get("physicalid");
				String id = physicalIdValue != null ? physicalIdValue.toString() : null;
				Object typeValue = map.get("type");
				String type = typeValue != null ? typeValue.toString() : null;
				// Wrappers are keyed by physicalid, so two rows with the same id leave an icon on
				// only one of them.
				listWrappersIcons.put(id, new ObjectWrapperIcon<>(type, folder, map));
			}
			
			// Icons are written into the builders in place, so this must run before the builders
			// are added to the array. Adding a builder to an array builds it at that moment.
			fillIcons(context, listWrappersIcons, request, null);
			jsonFolders.forEach( folder -> folders.add(folder));
			builder.add      ("folders"   , folders);
			long findFolder = System.nanoTime();
			
			String durationMsg="";
			durationMsg += "\nDuration times for ListFolder service to find " + totalSize + " root folders:\n";
			long duration_ns = findFolder-startTime;
			long duration_ms = duration_ns/1000000;
			// Seconds wrap at 60. For example, 75 250 000 000 ns gives 75250 ms and is logged as
			// 15 s 250 ms.
			long duration_s = (duration_ms/1000)%60;
			long duration_ms_res = duration_ms%1000;
			durationMsg += "Total Duration time / "+String.format("%1$2d s %2$3d ms", duration_s, duration_ms_res)+"\n";
			duration_ns = findObjects-startTime;
			duration_ms = duration_ns/1000000;
			duration_s = (duration_ms/1000)%60;
			duration_ms_res = duration_ms%1000;
			durationMsg += "findObjects Duration time / "+String.format("%1$2d s %2$3d ms", duration_s, duration_ms_res)+"\n";
			_log.log(Level.FINE, durationMsg);

		}catch(Exception e){
			_log.log(Level.SEVERE,"Error during ListFolder" ,e);
			throw e;
		}
		return builder.build();
	}

	/**
	 * Sets Sequence Order of the new position of a Bookmark.
	 * @param context the eMatrix <code>Context</code> object
	 * @param jsonParams A ${@link JsonArray} holding the parameters of the new position
	 * @param folderId a String being the identifier of the bookmark to update.
	 * @param request the HttpServletRequest holding session.
	 * @return a ${@link JsonObject} containing the description of the bookmark at that new position
	 * @throws Exception  if the operation fails
	 */	
	public static JsonObject getTreeOrder(
			Context context,
			JsonArray jsonParams, 
			String folderId,
			HttpServletRequest request) throws Exception
	{
		ArrayList<String> folderIds  = new ArrayList<String>();
		JsonArrayBuilder folders     = Json.createArrayBuilder();
		JsonObjectBuilder oneFolder  = Json.createObjectBuilder();
		JsonObject treeOrderFolders  = null;
		
		String modifiedPhysicalId    = null;
		String afterVaultId          = null;
		String beforeVaultId         = null;
		int    counter               = 0;		
		// jsonParams is read as consecutive triples: after, moved and before. The string "null"
		// means there is no neighbour on that side. With fewer than two entries nothing is updated
		// and null is returned.
		while (counter < jsonParams.size()-1){
			modifiedPhysicalId = jsonParams.getString(counter+1);
			afterVaultId = jsonParams.getString(counter).equals("null") ? null : jsonParams.getString(counter);
			beforeVaultId = jsonParams.getString(counter+2).equals("null") ? null : jsonParams.getString(counter+2);
			Double d;
			counter = counter + 3;
			try {
				d = Double.valueOf(WorkspaceMdlUtil.setSequenceOrder(context, afterVaultId, modifiedPhysicalId, beforeVaultId));
				// The tree is re-listed after each triple, so only the result of the last triple
				// is returned. A failed triple's error is replaced by the result of any later
				// triple.
				treeOrderFolders = ListSubFolder(context, folderId, "1", request);
			}catch (MatrixException e) {
				_log.log(Level.SEVERE,"Error during set tree order" ,e);
				treeOrderFolders = FolderNGServices_errorMapping.getJSONObject(context,"MoveFolder",e).build();
			}
		} 
		return treeOrderFolders;
	}

	/**
	 * Attach a bookmark to another bookmark.
	 * @param context the eMatrix <code>Context</code> object
	 * @param folderId a String being bookmark identifier to which add the link.
	 * @param contentId a String being  identifier of the bookmark to add.
	 * @param request the HttpServletRequest holding session.
	 * @return a ${@link JsonObject} receiving "SUCCESS"  message for the operation
	 * @throws Exception  if the operation fails
	 */   
	public static JsonObject AddShortcut(
			Context context, 
			String folderId, 
			String contentId,
			HttpServletRequest request
			) throws Exception
	{
		double startTime  = System.nanoTime();
		JsonObjectBuilder folder = Json.createObjectBuilder();

		try {
			String[] contentIds = new String[1];
			// The single id is wrapped in an array because addLinkedBookmarks takes a list of ids.
			contentIds[0] = contentId;
			WorkspaceMdlUtil.addLinkedBookmarks(context, folderId, contentIds);

			folder.add("folder", "SUCCESS");
		} catch (Exception e) {
			_log.log(Level.SEVERE,"Error during AddShortcut" ,e);
			throw e;
		}
		return folder.build();
	}

	/**
	 * Attach bookmarks to another bookmark.
	 * @param context the eMatrix <code>Context</code> object
	 * @param folderId a String being bookmark identifier to which add the link.
	 * @param bookmarkIds an array of String being  identifiers of the bookmarks to add.
	 * @param request the HttpServletRequest holding session.
	 * @return a ${@link JsonObject} receiving "SUCCESS"  message for the operation
	 * @throws Exception  if the operation fails
	 */   
	public static JsonObject AddShortcuts(
			Context context, 
			String folderId, 
			String[] bookmarkIds,
			HttpServletRequest request
			) throws Exception
	{
		long    startTime  = System.nanoTime();
		JsonObjectBuilder folder    = Json.createObjectBuilder();

		try {
			WorkspaceMdlUtil.addLinkedBookmarks(context, folderId, bookmarkIds);
			folder.add("folder", "SUCCESS");
		} catch (Exception e) {
			_log.log(Level.SEVERE,"Error during AddShortcut" ,e);
			throw e;
		}
		return folder.build();
	}

	/**
	 * Removes a list of bookmarks linked to a bookmark.
	 * @param context the eMatrix <code>Context</code> object
	 * @param folderId a String being bookmark identifier to which remove the link.
	 * @param bookmarkIds an array of String being  identifiers of the bookmarks to remove.
	 * @return a ${@link JsonObject} receiving "SUCCESS"  message for the operation
	 * @throws Exception  if the operation fails
	 */
	public static JsonObject RemoveShortcut(
			Context context, String folderId, String[] bookmarkIds)
					throws Exception
	{
		long startTime  = System.nanoTime();
		JsonObjectBuilder statusOfRemove = Json.createObjectBuilder();

		try {
			WorkspaceMdlUtil.removeLinkedBookmarks(context, folderId, bookmarkIds);
			
			statusOfRemove.add("status", "SUCCESS");
		} catch (Exception e) {
			_log.log(Level.SEVERE,"Error during Remove Shortcut" ,e);
			statusOfRemove.add("status", "FAIL");
			throw e;
		}
		return statusOfRemove.build();
	}

	/**
	 * Gets all the root bookmark (for the current user) either Personal or Workspace.
	 * Looks for bookmarks according physicalIds if this param is different from null
	 * @param context  the eMatrix <code>Context</code> object
	 * @param physicalIds a <code>Set</code> storing a limited list of physical ids to get or null
	 * @param personalBookmarks true to search personal bookmarks (if active), false to search workspaces
	 * @return a <code>MapList</code> storing a list of found root Bookmarks
	 */
	private static MapList getRootFolders(Context context , 
			Collection<String> physicalIds, 
			Boolean            personalBookmarks) {
		
		// Bookmark Final query
		MapList result = new MapList();
		// Bookmark base request parameters
		String vaultPattern = "*";
		if(bIsInODT) {
			vaultPattern = "*" + ContextHelper.getODTInfraUUID() ;
		}

		try {

			StringList basicFullListOfSelectForAllBookmarks = getBasicFullListOfSelectForAllBookmarks();

			// Workspace and / or PersonalWorkspace activation 
			boolean isPersonalToAdd  = false;
			boolean isWorkspaceToAdd = false;
			// A null personalBookmarks fails on unboxing. The catch below then returns an empty
			// list.
			if(personalBookmarks) {
				isPersonalToAdd = isPersonalBookmarkActives(context);
			} else {
				isWorkspaceToAdd = true;
			}

			// Query building
			MapList workspaceList = null;
			MapList personalWorkspaceList = null;

			// Query building
			String vaultOwner = "*";
			String queryWhere = "revision==last" ;
			
			// Restrict the query to the given physical ids
			if (physicalIds != null) {
				// With physical ids, both queries are restricted to those ids as well as to the
				// last revision.
				queryWhere += " && " + MQLServices.createMatchListQuery(Arrays.asList(new String[] {"physicalid"}),physicalIds).toString();
			}

			// Workspace request
			if(isWorkspaceToAdd) {
				workspaceList = DomainObject.findObjects(context, 
						"Workspace",
						vaultPattern,
						"*",
						vaultOwner,
						"*",
						queryWhere,
						null,
						true,
						basicFullListOfSelectForAllBookmarks ,
						(short) 0);

			}

			// Personal Workspace request
			if(isPersonalToAdd) {
				String _vaultOwner = context.getUser();
				// with physical ids the ids query is used, otherwise the personal workspace policy
				String _queryWhere = 	physicalIds == null ? "policy == 'Personal Workspace'" : queryWhere;
				if (_vaultOwner != null) {
					personalWorkspaceList = DomainObject.findObjects(context,
							"Personal Workspace",
							vaultPattern,
							"*",
							_vaultOwner,
							"*",
							_queryWhere,
							null,
							true,
							basicFullListOfSelectForAllBookmarks,
							(short) 0);
				}
			}
          

			// Merge workspaces and personal workspaces
			if(null != workspaceList) {
				result = workspaceList;
				if( null != personalWorkspaceList){ result.addAll(personalWorkspaceList);}
			} else {
				result = personalWorkspaceList;
			}

			if (result == null) {
				result = new MapList();
			} else {
				 // Force level info to be 1
				for (int i = 0; i < result.size(); i++) {
					Map folderMap = (Map) result.get(i);
					if (folderMap != null) {
						// findObjects rows carry no level, and getAllExpandedFolder adds its
						// offset to this value. Every root therefore starts at level 1.
						folderMap.put("level", "1");
					}
				}
			}
		} catch (Exception e) {
			// Failures are logged and not thrown, so callers receive an empty or partial list.
			_log.log(Level.SEVERE,"Error during getRootFolders" ,e);
		}

		return result;
	}
  
	private static CollabNotification getAllExpandedFolder(MapList folderList , Context context , Collection<String> topElementPathToOpen,Collection<List<String>> listOfPathToOpen, MapList resultList, int levelOffset, int levelLimit,boolean forceLevelLimit) {
		// The first call passes 0 so the counter starts from the size of the given list.
		return getAllExpandedFolder(folderList,context,topElementPathToOpen,listOfPathToOpen,resultList,levelOffset,levelLimit,forceLevelLimit,0);

	}

	private static CollabNotification getAllExpandedFolder(MapList folderList , Context context , Collection<String> topElementPathToOpen,Collection<List<String>> listOfPathToOpen, MapList resultList, int levelOffset, int levelLimit,boolean forceLevelLimit, Integer counter) {
		
		if(counter == 0) counter = folderList.size(); // first call: start counting from the given list size
		
		CollabNotification overflowError = null;
		Iterator iterator = folderList.iterator();
		 		
		StringList basicFullListOfSelectForAllBookmarks = getBasicFullListOfSelectForAllBookmarks();
		
		Set<String> mapPathToOpen = new HashSet<>();
		if (null != listOfPathToOpen) {
			mapPathToOpen = listOfPathToOpen.stream().flatMap(List<String>::stream).collect(Collectors.toSet());
		}
		
		try {

			while (iterator.hasNext()) {
				Map map = (Map)iterator.next();
				 
				Object levelValue = map.get("level");
				String levelString = levelValue != null ? levelValue.toString() : "0";
				// Stored levels are relative to the query that produced them, and the offset turns
				// them into tree depth. For example, a root at level "1" with offset 0 stays 1.
				// Its children come back at level 1 and get offset 1, so they become 2.
				// Grandchildren at level 2 become 3.
				map.put("level", Integer.toString(Integer.parseInt(levelString) + levelOffset));
				resultList.add(map);
				Object physicalIdValue = map.get("physicalid");
				String elementPhysicalId = physicalIdValue != null ? physicalIdValue.toString() : null;
				MapList children = new MapList();
				// Top elements expand fully down to levelLimit. Other elements on an open path
				// only add the next id of each path.
				boolean isTopElement = topElementPathToOpen.contains(elementPhysicalId);
				boolean isElementToExpand = false; 
				if (!isTopElement) {
					isElementToExpand = mapPathToOpen.contains(elementPhysicalId);
				}

				// Expand top elements, or every element when the level limit is forced
				
				if (isTopElement || forceLevelLimit ) {
					DomainObject currentObject = new DomainObject(elementPhysicalId);
					StringList selectConnectionStmt = new StringList(2);

					selectConnectionStmt.addElement("id[connection]");
					children = currentObject.getRelatedObjects(context, 
							"Data Vaults,Sub Vaults",
							"*", 
							basicFullListOfSelectForAllBookmarks, 
							selectConnectionStmt, 
							false, 
							true, 
							(short) levelLimit, 
							"", // Object where , 
							"", // Relationship where
							maxExpandSize);
				} else if (isElementToExpand) {
				//keep the next level items

					for (List<String> subStructItem : listOfPathToOpen) {
						int idx = subStructItem.indexOf(elementPhysicalId);
						if(idx != -1 ) {
							// An element that ends a path skips that path; the remaining paths are
							// still scanned.
							if(idx == subStructItem.size() -1) continue;
							
							String nextValue = subStructItem.get(idx+1); 

							if (!(null == nextValue || nextValue.isEmpty()) && mapPathToOpen.contains(nextValue)) {
								// Removing the id means that when several paths share a next
								// element, it is fetched and added only once.
								mapPathToOpen.remove(nextValue);
								BusinessObjectWithSelectList todoList = BusinessObject.getSelectBusinessObjectData(context, new String[]{nextValue}, basicFullListOfSelectForAllBookmarks);
								if(!todoList.isEmpty()) {
									BusinessObjectWithSelect v = (BusinessObjectWithSelect) todoList.get(0); // should exists only one after getSelectBusinessObjectData
									Map buildedMap = new HashMap();
									v.getSelectKeys().forEach(key -> buildedMap.put(key, v.getSelectData((String) key)));
									String nextPyhsicalId = (String)buildedMap.get("physicalid");
									if(!(null == nextPyhsicalId || nextPyhsicalId.isEmpty())) {
										// Uses the parent's level before the offset. The recursive
										// call then adds levelOffset+1: a parent at "1" with
										// offset 0 yields a child at 2.
										buildedMap.put("level", levelString);
										children.add(buildedMap);
									}
								}

							}
						}
					}					
				}
				
				// Integer is immutable, so children counted inside a recursive call are not added
				// back to this caller's counter. Each frame counts the total passed in plus its
				// own children.
				counter += children.size();
				
				// Once the limit is reached, the expansion stops at this element and the caller's
				// loop also breaks. The partial resultList is left as it is, and callers only
				// report the notification.
				if (maxExpandSize <= counter ) { // Limiter to check after level 1 expand query
					overflowError = new CollabNotification(EnoviaResourceBundle.getProperty(context, "FolderNGServices", context.getLocale(), "expand.overflow"));
				} else {		
					// recursive call
					overflowError = getAllExpandedFolder(children, context,  topElementPathToOpen, listOfPathToOpen, resultList, levelOffset+1 ,1 ,false,counter);
				}

				if(!(overflowError == null)) {
					break;
				}
			}

		} catch (Exception e) {
			// Errors are logged and swallowed. The caller then gets a null notification and
			// whatever was added to resultList so far.
			_log.log(Level.SEVERE,"Error during ListSubFolder" ,e);
		}
		return overflowError;
		
	}

	/**
	 * Search and returns the folder and its content for the expand along a list of bookmarks to
	 * be displayed (Unconnect mode), at the defined expandLevel or levels recursively if expandParam is null
	 * params.
	 * @param context  the eMatrix <code>Context</code> object
	 * @param parentId a String identifying the parent bookmark
	 * @param topElementPathToOpen a Collection storing each Ancestor Element Physical ID to open
	 * @param listOfPathToOpen a Collection storing each Bookmarks Physical ID at the end of a chain
	 * @param expandLevel a String defining how many level to expand (null/All/1 to n)
	 * @param isRoot a boolean true root or container expand
	 * @param ancestors a Collection storing a list of Physical ID to expand at the end of expand structure (for "bookmark goto" feature)
	 * @param searchDirectlyWorkspaceAndPersonal (a boolean for workspace search (true)
	 * @return the ${@link JsonObject} containing folder and allthe folder content.
	 * @throws MatrixException if the operation fails
	 */
	public static JsonObject ListSubFolderByExpandList(Context context , 
			String      parentId , 
			Collection<String> topElementPathToOpen,
			Collection<List<String>> listOfPathToOpen,
			String      expandLevel, 
			Boolean     isRoot,
			Collection<String> ancestors,
			Boolean searchDirectlyWorkspaceAndPersonal,
			HttpServletRequest request) throws MatrixException {

		JsonObjectBuilder builder = Json.createObjectBuilder();  
		try {
			JsonArrayBuilder foldersArray = Json.createArrayBuilder();

			StringList basicFullListOfSelectForAllBookmarks = getBasicFullListOfSelectForAllBookmarks();

			// The path-driven expand is used only when no expandLevel is given and at least one
			// path or top element is supplied.
			boolean noEpxandWant = expandLevel == null && ((topElementPathToOpen!=null && !topElementPathToOpen.isEmpty()) || (listOfPathToOpen!=null && !listOfPathToOpen.isEmpty()));
			int levelLimit = 1;
			if(expandLevel!=null) {
				if("All".equals(expandLevel)) {
					levelLimit=0;
				} else {
					// A non-numeric expandLevel throws here. The outer catch logs it and returns
					// an empty object.
					levelLimit = Integer.parseInt(expandLevel);
				}
			}
			
			// Raise a warning if too many bookmarks are to be expanded
			MapList folderList = null;
			CollabNotification overflowError = null;
			// topElementPathToOpen cannot be null here, because noEpxandWant is only true when it
			// or listOfPathToOpen is non-empty. Reaching maxBookmarkExpandable entries returns
			// only an error.
			if(noEpxandWant 
					&& topElementPathToOpen.size()>=maxBookmarkExpandable
			) {
				String error = EnoviaResourceBundle.getProperty(context, "FolderNGServices", context.getLocale(), "expand.tooManyToExpand");
				overflowError = new CollabNotification(error);
			} else {
				// expand list to use to build final expand tree for non-all expand level
				String parentKey = isRoot ? "root" : parentId;
				List<String> directExpand = new ArrayList<>();
				if( listOfPathToOpen != null) {
					// Keeps the second id of each path that starts at this parent ("root" for root
					// expands). These ids restrict the first query to the branches that lead to
					// opened bookmarks.
					directExpand = listOfPathToOpen.stream()
							.filter(p -> p.size()>1 && parentKey.equals(p.get(0)))
							.map(p -> p.get(1)).collect(Collectors.toList());
				}
				
				if( ancestors != null ) {
					for(String ancestor : ancestors ) {
						if(!directExpand.contains(ancestor)) {
							directExpand.add(ancestor); }
						else{   directExpand.add(ancestor);	}
					}
				}
				// An empty list becomes null, which means no physicalid filter on the query.
				directExpand = directExpand.size()>0 ? directExpand : null;
				
				if( !isRoot ) {
					DomainObject parentFolder = new DomainObject(parentId);
					StringList selectConnectionStmt = new StringList(2);
					selectConnectionStmt.add( "id[connection]");
					String expandQuery = "";
					if(null != directExpand) {
						expandQuery = MQLServices.createMatchListQuery(Arrays.asList(new String[] {"physicalid"}),directExpand).toString();
					}
					
					// A single-level expand passes limit 0 to getRelatedObjects. The overflow
					// check below is then skipped, because it only runs for a non-zero limit.
					int expandLimit = levelLimit==1 ? 0 :  maxExpandSize;
						
					folderList = parentFolder.getRelatedObjects(context, "Data Vaults,Sub Vaults",
							"*", 
							basicFullListOfSelectForAllBookmarks, 
							selectConnectionStmt, 
							false, 
							true, 
							(short) levelLimit, 
							expandQuery, // Object where , 
							"", // Relationship where
							expandLimit);
					_log.log(Level.FINE, "### FolderNGServices::ListSubFolder : nb folders = "+folderList.size());
					// The query stops at the cap, so getting exactly expandLimit rows is taken as
					// overflow. With the default limit, 5001 children report an error and 5000 do
					// not.
					if(expandLimit != 0 && folderList.size()==expandLimit) {
						String error = EnoviaResourceBundle.getProperty(context, "FolderNGServices", context.getLocale(), "expand.overflow");
						overflowError = new CollabNotification(error);
					}
					if(overflowError == null ) {
						if(noEpxandWant) { // Redo scan for no expand level 
							MapList folderList_flat = new MapList();
							overflowError = getAllExpandedFolder(folderList, context, topElementPathToOpen, listOfPathToOpen, folderList_flat,0 ,levelLimit ,false);
							folderList = folderList_flat;
						}
					}
				} else {
				
					MapList searchList = new MapList();
					MapList rootFolderList = getRootFolders(context, directExpand , searchDirectlyWorkspaceAndPersonal);
					if(noEpxandWant) {
						overflowError = getAllExpandedFolder(rootFolderList, context, topElementPathToOpen, listOfPathToOpen, searchList,0 ,levelLimit ,false );
					} else {
						if(levelLimit == 0) {
							// forceLevelLimit makes every root expand, not only those named in
							// topElementPathToOpen.
							overflowError = getAllExpandedFolder(rootFolderList, context, new ArrayList<>(), null, searchList,0 ,levelLimit ,true );
						} else if (levelLimit >1){
							// Root folders already count as the first level, so expandLevel "3"
							// returns the roots plus two levels below them. levelLimit 0 still
							// means all levels.
							overflowError = getAllExpandedFolder(rootFolderList, context, new ArrayList<>(), null, searchList,0 ,levelLimit-1 ,true );
						} else {
						// just one level no process
							searchList = rootFolderList;
						}
					}
					folderList = searchList;								
				}
			}
		
			// On overflow or too many bookmarks, the reply holds only the error and no folders.
			if (overflowError!= null) {
				builder.add("error", ModelFactory.createCollabNotification(overflowError));
				return builder.build();
			}
									
			if(bIsInODT) { // default sort for test
				folderList.addSortKey("name", ASCENDING, STRING);
				// sortStructure is used instead of sort so children stay under their parents in
				// the flat list.
				folderList.sortStructure();
			}
			
			// Create a CS Map
			HashSet<String> projectIds = new HashSet<String>();
			for ( int i = 0; i < folderList.size(); i++ ) {
				Map element = (Map) folderList.get(i);
				projectIds.add((String)element.get("project"));

			}
			HashMap csMap= getCSMap(context, projectIds);
			//Icon for each object in folderList
			Map<String, ObjectWrapperAbstract> listWrappersIcons = new HashMap<>();
			List<JsonObjectBuilder> jsonFolders = new ArrayList<JsonObjectBuilder>();
			for (Iterator iterator = folderList.iterator(); iterator.hasNext();) {
				Map map = (Map) iterator.next();
				JsonObjectBuilder folder = Json.createObjectBuilder();
				privateAddInJson(folder  , "physicalid"                             , map);					
				if( !bIsInODT ) { // No real need in OTD
					privateAddInJson(folder  , "id"                                     , map);
				}
				privateAddInJson(folder  , LEVEL                                    , map);
				privateAddInJson(folder  , "type"                                   , map);
				privateAddInJson(folder  , "name"                                   , map);
				privateAddInJson(folder  , "revision"                               , map);
				privateAddInJson(folder  , "description"                            , map);	

				Object relId = map.get(BookmarkConstants.RELATIONSHIP_ID);
				if( relId instanceof String ) { 
				    privateAddInJson(folder  , "RelId" , (String)relId);
				}
				 
				Object treeOrder = map.get(BookmarkConstants.treeOrderAttribute);
				if( treeOrder instanceof String ) {
					privateAddInJson(folder , "TreeOrder" , (String)treeOrder);
				}


				privateAddInJson(folder  , "originated"    					  , getUTCDate(context,(String) map.get("originated")));
				privateAddInJson(folder  , "modified"     					  , getUTCDate(context,(String) map.get("modified")));
				
				if( bIsInODT ) {
					privateAddInJson(folder  , "originated", ORIGINATED_Value_ForODT);
					privateAddInJson(folder  , "modified", MODIFIED_Value_ForODT);
				}
				
				privateAddInJson(folder  , "owner"                                  , map);
				privateAddInJson(folder  , "current"                                , map);	
				privateAddInJson(folder  , "policy"                                 , (String)map.get("policy"));		
				privateAddInJson(folder  , "label"                                  , getComputedDisplayName(map));		
				privateAddInJson(folder  , "responsible"                            , Person.getDisplayName(context, map.get("owner").toString()));
				privateAddInJson(folder , "organizationResponsible" , (String)map.get("organization"));
				String projectId = (String)map.get("project");
				if(csMap.containsKey(projectId)) {
					projectId = (String)csMap.get(projectId);  
				}
				privateAddInJson(folder  , "project" , projectId);		
				privateAddInJson(folder  , "count" , (String)map.get(SELECT_ATTRIBUTE_COUNT));
				String inherited = "Inherited".equals(map.get(SELECT_ATTRIBUTE_ACCESSTYPE).toString()) ? "yes" : "no";
				folder.add(getMappedAttributeName("Access Type"), inherited);

				String publishOnConnect = map.get("attribute[Publish On Connect]").toString().toUpperCase(); 
				if( !bIsInODT ) { // No real need in ODT
					privateAddInJson(folder  , "attribute[Publish On Connect]", publishOnConnect);
				}
				String classification = map.get("attribute[Folder Classification]").toString().toUpperCase(); 
				if( !bIsInODT ) {
					privateAddInJson(folder  , "attribute[Folder Classification]", classification);
				}
				String accessType = map.get("attribute[Access Type]").toString().toUpperCase(); 
				if( !bIsInODT ) {
					privateAddInJson(folder  , "attribute[Access Type]", accessType);
				}
				Object physicalIdValue = map.get(getMappedAttributeName("physicalid"));
				String id = physicalIdValue != null ? physicalIdValue.toString() : null;
				Object typeValue = map.get("type");
				String type = typeValue != null ? typeValue.toString() : null;
				listWrappersIcons.put(id, new ObjectWrapperIcon<>(type, folder, map));
				jsonFolders.add(folder);
			}		

			fillIcons(context, listWrappersIcons, request, ENOResourcesServices.IconSizeBase.SMALL);
			jsonFolders.forEach( folder -> foldersArray.add(folder));
			builder.add("folders", foldersArray);

		} catch (Exception e) {
			_log.log(Level.SEVERE,"Error during ListSubFolder" ,e);
		}
		return builder.build();
	}

	public static JsonObject ListSubFolder(Context context, 
			String parentId, 
			String expandLevel,
			HttpServletRequest request) throws MatrixException {
		// This expands one parent with no paths, so the requested expandLevel alone decides the
		// depth.
		return ListSubFolderByExpandList(context, parentId, null, null,expandLevel, false, null, false,request);
	}

	/**
	 * Retrieves the ancestor path of each requested bookmark.
	 * @param context  the eMatrix <code>Context</code> object
	 * @param folderIds an array of Strings storing physical ids of bookmarks
	 * @param request the HttpServletRequest holding session.
	 * @return a ${@link JsonObject} describing each requested bookmark in form
	 * <pre>{@code
	 * { <Bookmark Physical Id> : [ 
	 *            {  <Ancestor 1 Physical Id>, "name" : <Ancestor 1 Name>, "type" : <Ancestor 1> Type>},
	 *            ...
	 *            {  <Requested Bookmark Physical Id>, "name" : <Requested Bookmark1 Name>, "type" : <Requested Bookmark Type>}
	 *                  ]
	 *   },
	 *	 <Bookmark 2nd Physical Id> : [ 
	 *           {  <Ancestor 1 Physical Id>, "name" : <Ancestor 1 Name>, "type" : <Ancestor 1> Type>},
	 *           ...  
	 *                                   ]
	 *     ... 
	 * } 
	 *  }}</pre>
	 *  with Ancestor ordered from root (first level) to parent (before requested bookmark)
	 * @throws MatrixException
	 */
	public static JsonObject getFolderPath(Context context, String[] folderIds ,HttpServletRequest request)
			throws MatrixException {
		JsonObjectBuilder result = Json.createObjectBuilder();  
		try {
			for(int i = 0; i <folderIds.length; i++) {
				String folderId = folderIds[i];
				JsonArrayBuilder path = Json.createArrayBuilder();
				StringList objectStringList = new StringList();
				objectStringList.add("id");
				objectStringList.add("physicalid");
				objectStringList.add("type");
				objectStringList.add("name");
				objectStringList.add("project");
				objectStringList.add(DomainObject.SELECT_ATTRIBUTE_TITLE);

				DomainObject currentObject = new DomainObject(folderId);
				StringList selectConnectionStmt = new StringList(2);

				selectConnectionStmt.addElement("id[connection]");
				MapList ancestorsLst = currentObject.getRelatedObjects(context, 
						"Data Vaults,Sub Vaults", // rel pattern
						"*", // type pattern
						objectStringList, 
						selectConnectionStmt, 
						true, 
						false, 
						(short) 0, 
						"", // Object where , 
						"", // Relationship where
						0);
				_log.log(Level.FINE, "### FolderNGServices::getFolderPath : nb folders = "+ancestorsLst.size());
				// Ancestors come back with level 1 for the direct parent. Sorting by level
				// descending puts the farthest ancestor first. For example, grandparent (2) comes
				// before parent (1), and the requested folder is appended last.
				ancestorsLst.addSortKey("level","descending","Integer");
				ancestorsLst.sort();
				
				// Create a CS Map
				HashSet<String> projectIds = new HashSet<String>();
				for ( int j = 0; j < ancestorsLst.size(); j++ ) {
					Map element = (Map) ancestorsLst.get(j);
					projectIds.add((String)element.get("project"));

				}
				projectIds.add(currentObject.getInfo(context, "project"));
				HashMap csMap= getCSMap(context, projectIds);
				Iterator iterator = ancestorsLst.iterator();
				while (iterator.hasNext()) {
					Map map = (Map)iterator.next();
					JsonObjectBuilder folder = Json.createObjectBuilder();
					privateAddInJson(folder  , "physicalid"                      , map);
					privateAddInJson(folder  , "mxid"                            , (String)map.get("id"));
					privateAddInJson(folder  , "type"                            , map);
					privateAddInJson(folder  , "name"                                  , map);
					privateAddInJson(folder  , "label"                                  ,  getComputedDisplayName(map)); 
					String projectId = (String)map.get("project");
					if(csMap.containsKey(projectId)) {
						projectId = (String)csMap.get(projectId);  
					}
					privateAddInJson(folder  , "project" , projectId);		
					path.add(folder);
				}
				// Add folder itself
				DomainObject currentFolderObj = DomainObject.newInstance(context, folderId);
				JsonObjectBuilder folder = Json.createObjectBuilder();
				privateAddInJson(folder  , "physicalid"                      , currentFolderObj.getInfo(context,"physicalid"));
				privateAddInJson(folder  , "mxid"                            , currentFolderObj.getInfo(context,"id"));
				privateAddInJson(folder  , "type"                            , currentFolderObj.getInfo(context,"type"));
				privateAddInJson(folder  , "name"                                  , currentFolderObj.getInfo(context,"name"));
				String strTitle = currentFolderObj.getInfo(context,DomainObject.SELECT_ATTRIBUTE_TITLE);
				if(null == strTitle || strTitle.isEmpty()) {
					strTitle = currentFolderObj.getInfo(context,DomainObject.SELECT_NAME);
				}
				privateAddInJson(folder  , "label"                                  ,  strTitle); 
				
				String projectId = currentFolderObj.getInfo(context,"project");
				if(csMap.containsKey(projectId)) {
					privateAddInJson(folder  , "project" , (String)csMap.get(currentFolderObj.getInfo(context,"project")));
				} else {
					privateAddInJson(folder  , "project" , projectId);
				}		

				
				path.add(folder);
				result.add(folderId, path);
			}

		} catch (Exception e) {
			// An exception keeps the paths already added for earlier ids and drops the rest.
			_log.log(Level.SEVERE,"Error during getFolderPath" ,e);
		}
		return result.build();
	}

	/**
	 * Manages creation and move operations for bookmarks.
	 * Clones folder structure of objects selected and moves them in a bookmark tree
	 * @param context  the eMatrix <code>Context</code> object
	 * @param objectsToMove an array of String storing ids of object to move
	 * @param targetFolderId  identifier of the target folder if operated.
	 * @param excludeLatestRevisionFlag a Root Directory (true no, false yes)
	 * @param includeInMemberFlag to indicate an Include In or Member Relationship (true yes, false no)
	 * @param cutFlag "true of false" Cut and paste (true move, false copy)
	 * @param cfFlag "true or false" clear Folder content(true excepted, false moved)
	 * @param request the HttpServletRequest holding session.
	 * @return a ${@link JsonObject} of the created folder.
	 * @throws MatrixException if the operation fails
	 */
	public static JsonObject CopyCutPasteFolder(Context context , 
			String[]      objectsToMove ,
			String		  targetFolderId,
			String        excludeLatestRevisionFlag ,
			String        includeInMemberFlag ,
			boolean cutFlag,
			boolean cfFlag,
			HttpServletRequest request) throws MatrixException {
		JsonObjectBuilder builder = Json.createObjectBuilder();  
		try{
			for(int i = 0; i <objectsToMove.length; i++) {
				_log.log(Level.FINE, "### obj_id[" + Integer.toString(i + 1) + "]=" + objectsToMove[i]);
			}

			if(cutFlag) {
				String objectSubType = "Workspace Vault";
				_log.log(Level.FINE, "### FolderNGServices::MoveFolders is unique");

				try {
					// Acquire lock on session for the shared connection
					synchronized (acquireSessionLock(request)) {
						// Call function moveFolders
						WorkspaceVault.moveFolders(context, targetFolderId, objectsToMove);
					}
					// Returns the moved folders
					return GetClonedObject(context, objectSubType, new StringList(objectsToMove),request);
				} catch (Exception e) {
					_log.log(Level.SEVERE,"Error during CutPasteFolder" ,e);
					return FolderNGServices_errorMapping.getJSONObject(context,"MoveFolder",e).build();
				}

			} else {
				StringList objectStringList = new StringList();
				objectStringList.add("physicalid");
				// Check if target or ancestors is part of the list to move/copy so a warning must be raised
				if (targetFolderId!=null ) {
					DomainObject currentObject = new DomainObject(targetFolderId);
					StringList selectConnectionStmt = new StringList(2);
					selectConnectionStmt.addElement("id[connection]");

					MapList ascList = currentObject.getRelatedObjects(context, 
							"Data Vaults,Sub Vaults", // rel pattern
							"*", // type pattern
							objectStringList, 
							selectConnectionStmt, 
							true, 
							false, 
							(short) 0, 
							"", // Object where , 
							"", // Relationship where
							0);
					//Filter the response properly
					for (Iterator iterator = ascList.iterator(); iterator.hasNext();) {
						Map map = (Map) iterator.next();
						String physicalid = (String)map.get("physicalid");
						//if physicalid is equal to any of the objectsToMove, then fail the request
						for(int i = 0; i <objectsToMove.length; i++) {
							// Matching is by physicalid string, so the source ids must be physical
							// ids for this ancestor check to find them.
							if (physicalid.equals(objectsToMove[i])) {
								_log.log(Level.FINE, " Warning : a Source Folder is an ascendant of Target Folder "+physicalid);
								String message = EnoviaResourceBundle.getProperty(context, "FolderNGServices", context.getLocale(), "CopyFolder.ErrorCopyInDescendant");
								builder.add("status", "failure");
								builder.add("error", message);
								return builder.build();
							}
						}
					}
				}


				// If we reach this point, it means nothing to produce a warning and we can continue the operation
				try {
					return cloneStructure(context, objectsToMove, targetFolderId, excludeLatestRevisionFlag,includeInMemberFlag,true,cfFlag,request);
				} catch (Exception e) {
					_log.log(Level.SEVERE,"Error during CopyPasteFolder" ,e);
					return FolderNGServices_errorMapping.getJSONObject(context,"CopyFolder",e).build();
				}
			}

		}catch (Exception e) {
			_log.log(Level.SEVERE,"Error during CopyCutPasteFolder" ,e);
		}

		return builder.build();
	}

	/**
	 * Clones folder structure of objects selected and moves them in a bookmark tree
	 * @param context  the eMatrix <code>Context</code> object
	 * @param objectsToMove an array of String storing ids of object to move
	 * @param targetFolderId  identifier of the target folder if operated.
	 * @param setInheritable a Root Directory (true no, false yes)
	 * @param isMember to indicate an Include In or Member Relationship (true yes, false no)
	 * @param moveFlag "true of false" Cut and paste (true move, false copy)
	 * @param cfFlag "true or false" clear Folder content(true excepted, false moved)
	 * @param request the HttpServletRequest holding session.
	 * @return a ${@link JsonObject} of the created folder.
	 * @throws MatrixException if the operation fails
	 */
	private static JsonObject cloneStructure(Context context , String[] objectsToMove,String targetFolderId,
			String        setInheritable,
			String        isMember,
			boolean			moveFlag,
			boolean         cfFlag,
			HttpServletRequest request)
					throws MatrixException, ServiceException  {
		JsonObject ret = null;
		JsonObjectBuilder errorObject = null;
		String objectSubType = "Workspace Vault";
		try {
			// All clones share one transaction, so one failing source aborts every clone in the
			// request.
			ContextUtil.startTransaction(context, true);
			StringList busSelectStmts = new StringList();
			busSelectStmts.add(DomainObject.SELECT_NAME);
			busSelectStmts.add(DomainObject.SELECT_DESCRIPTION);
			busSelectStmts.add(SELECT_ATTRIBUTE_ACCESSTYPE);
			busSelectStmts.add(DomainObject.SELECT_ATTRIBUTE_TITLE);
			
			BusinessObjectWithSelectList objInfos = BusinessObject.getSelectBusinessObjectData(context, new StringList(objectsToMove), busSelectStmts, true);
			Attribute targetClassification = null;

			if(null != targetFolderId ){
				BusinessObject destAnchor = BusinessObject.open(context, targetFolderId);
				targetClassification = destAnchor.getAttributeValues(context, "Folder Classification", true);
			}

			StringList newIds =new StringList();
			for (Iterator iterator = objInfos.iterator(); iterator.hasNext();) {
				BusinessObjectWithSelect objectWithSelect = (BusinessObjectWithSelect) iterator.next();
				String objId = objectWithSelect.getPhysicalId(context);
				_log.log(Level.FINE, "folderId = " +objId);
				Attribute sourceClassification = objectWithSelect.getAttributeValues(context, "Folder Classification", true);
				// When pasting into a folder, every source must have the target's Folder
				// Classification. When pasting at root, every source must be classified
				// "Bookmark". A source without the attribute then throws NullPointerException and
				// the transaction is aborted.
				if( null != targetClassification ) {
					if ((null == sourceClassification ) || (!sourceClassification.getValue().equals(targetClassification.getValue()))) {
						throw new FrameworkException(EnoviaResourceBundle.getProperty(context, "emxTeamCentralStringResource", context.getLocale(), "emxTeamCentral.WorkspaceVault.MoveCopyAccrossDifferentFolderError"));
					}
				} else {
					if (!"Bookmark".equals(sourceClassification.getValue() )){
						throw new FrameworkException(EnoviaResourceBundle.getProperty(context, "FolderNGServices", context.getLocale(), "CopyFolder.ErrorNotBookmarkRootClone"));
					}
				}
				String folderName = objectWithSelect.getSelectData(DomainObject.SELECT_ATTRIBUTE_TITLE);
				String folderDescription = objectWithSelect.getSelectData(DomainObject.SELECT_DESCRIPTION);
				String folderInheritable = objectWithSelect.getSelectData(SELECT_ATTRIBUTE_ACCESSTYPE);
				String folderInherit = "yes";
				// Only "Specific" turns inheritance off. Any other value, including a missing one,
				// gives "yes".
				if (null != folderInheritable  && folderInheritable.equals("Specific")) {
					folderInherit = "no";
				}
				_log.log(Level.FINE, "### FolderNGServices::cloneStructure : source name:Description:InheritanceType  folders = "+folderName+":"+folderDescription+":"+folderInherit);
				_log.log(Level.FINE, "while adding nonunique : " +objId);
				String cloneId = CloneNonUniqueFolder(context, objectSubType, objId,
						folderName ,folderDescription, folderInherit, targetFolderId,
						cfFlag, setInheritable, isMember,request);
				// A null or empty clone id is skipped, so the result can list fewer folders than
				// were requested.
				if(null!=cloneId && !cloneId.isEmpty()) newIds.add(cloneId);
			}
			
			ContextUtil.commitTransaction(context);

			String objectType = "Workspace Vault";
			if(targetFolderId==null) {
				// A paste at root produces Workspace objects, and the icons follow this type.
				objectType = "Workspace";
			}
			// This is read after commit, so the reply describes stored objects.
			ret = GetClonedObject(context,objectType,newIds,request);

		} catch (Exception e) {
			ContextUtil.abortTransaction(context);
			_log.log(Level.SEVERE,"Error during cloneStructure" ,e);
			throw new ServiceException(e.getMessage() , 500, true);
		} 
		if( ret == null ) {
			return Json.createObjectBuilder().build();
		}
		return ret;
	}

	public static Integer CountTotalRelationship(Context context, String id) throws Exception {
	      DomainObject folderObj = new DomainObject(id);
	      return CountTotalRelationship(context,folderObj);
	}
	
	private static Integer CountTotalRelationship(
			Context context, DomainObject folderObj) throws MatrixException {
		String relationshipPaterrn = "Vaulted Objects" + "," +
				"Data Vaults" +
				"," +
				"Sub Vaults";
		
		StringList listselect = new StringList();
		listselect.add("physicalid");
		
		MapList _relatedObjList = folderObj.getRelatedObjects(context, // context
				relationshipPaterrn, // relationship pattern
				"*", // object pattern
				listselect, // basic object selects
				null, // relationship selects
				false, // to direction
				true, // from direction
				(short) 0, // recursion level
				"", // object where clause
				"(name == \"Vaulted Objects\")"+
				"|| name == \"Data Vaults\"|| name == \"Sub Vaults\"", // Relation where clause
				201); // object limit

		// Counting stops at the 201-object limit across all levels, so any tree with 201 or more
		// related objects returns 201.
		return _relatedObjList.size();
	}


	private static String CloneUniqueFolder(Context context,
			String sourceFolderId,
			String destFolderId,
			boolean moveFlag,
			String optimizedFlag,
			String necessaryFlag) throws MatrixException{
		String newbornTargetFolderPhysicalId = null;
		try{
			_log.log(Level.FINE, "CloneUniqueFolder");
			WorkspaceVault sourceFolder = (WorkspaceVault) DomainObject.newInstance(context, 
					DomainConstants.TYPE_WORKSPACE_VAULT, 
					"WorkspaceMdl");
			sourceFolder.setId(sourceFolderId);

			WorkspaceVault targetFolder = null;
			if (null != destFolderId){
				targetFolder = (WorkspaceVault) DomainObject.newInstance(context, 
						DomainConstants.TYPE_WORKSPACE_VAULT, 
						"WorkspaceMdl");
				targetFolder.setId(destFolderId);
			}

			//Clone
			Map newBornTargetPhysicalIdMap = sourceFolder.cloneStructureForId(context, targetFolder, moveFlag, false, true, optimizedFlag, necessaryFlag);

			if ( newBornTargetPhysicalIdMap!=null) {
				String newBornTargetId =  (String)newBornTargetPhysicalIdMap.get("id");
				if(newBornTargetId !=null && !newBornTargetId.isEmpty()) {
					StringList objlistselect = new StringList();
					objlistselect.add("physicalid");
					objlistselect.add(DomainObject.SELECT_ATTRIBUTE_TITLE);
					WorkspaceVault newBornTargetFolder = (WorkspaceVault) DomainObject.newInstance(context, 
							DomainConstants.TYPE_WORKSPACE_VAULT, 
							"WorkspaceMdl");
					newBornTargetFolder.setId(newBornTargetId);
					Map newBornTargetPhysicalIdObj = newBornTargetFolder.getInfo(context, objlistselect);

					newbornTargetFolderPhysicalId =  (String)newBornTargetPhysicalIdObj.get("physicalid");
				}
			}
		}catch (Exception e) {
			_log.log(Level.SEVERE,"Error during CloneUniqueFolder" ,e);
			throw new MatrixException(e.getMessage());
		}
		return newbornTargetFolderPhysicalId;
	}


	private static String CloneNonUniqueFolder(Context ctx, String folderType , String folderId , String folderName,
			String folderDescription , String folderInheritability, String targetFolderId , boolean flag,  String optimizedFlag,
			String necessaryFlag, HttpServletRequest request) throws MatrixException {
		try {
			_log.log(Level.FINE, "ClonenonUniqueFolder");
			DomainObject dobj = new DomainObject(folderId);
			StringList selSL = new StringList();
			selSL.add(DomainConstants.SELECT_REVISION);
			selSL.add(DomainObject.SELECT_POLICY);
			selSL.add(DomainObject.SELECT_NAME);
			selSL.add("Vault");
			selSL.add("attribute[Folder Classification]"); 
			selSL.add(DomainObject.SELECT_TYPE);
			Map<String, String> objMap = dobj.getInfo(ctx, selSL);
			String sourceFolderType = objMap.get(DomainObject.SELECT_TYPE);
			String objName = objMap.get(DomainConstants.SELECT_NAME);
			String classification = objMap.get("attribute[Folder Classification]");
			// A missing classification throws NullPointerException here, and it is rethrown as
			// MatrixException.
			if(!classification.equals("Shared")) {
				//if bookmark is of type Workspace then clone as workspace
				if(sourceFolderType.equals(DomainConstants.TYPE_WORKSPACE)) {
					Workspace cloneWorkspace = null;
					DomainObject targetObj = null;
					//add paste into root bookmark
					if(targetFolderId != null) {
						targetObj = new DomainObject(targetFolderId);
					}
					cloneWorkspace = new Workspace(folderId).cloneWorkspace(ctx, targetObj,flag, false, optimizedFlag, necessaryFlag);
					StringList objlistselect = new StringList();
					objlistselect.add("physicalid");
					objlistselect.add(DomainObject.SELECT_ATTRIBUTE_TITLE);
					Map newBornTargetPhysicalIdObj = cloneWorkspace.getInfo(ctx, objlistselect);

					String cloneWsPhysicalID =  (String)newBornTargetPhysicalIdObj.get("physicalid");
					return cloneWsPhysicalID;
				}else if(sourceFolderType.equals(DomainConstants.TYPE_WORKSPACE_VAULT) && (targetFolderId == null)) {
					return CloneUniqueFolder(ctx,folderId,null,flag,optimizedFlag,necessaryFlag);
				}
			}else if(targetFolderId == null){
				// Shared folders cannot be pasted at root. The null result is skipped by
				// cloneStructure.
				return null;
			}

			if(!classification.equals("Shared") && folderName.equals(objName)) {
				dobj.setName(ctx, folderName);
				String cloneId = CloneUniqueFolder(ctx,folderId,targetFolderId,flag,optimizedFlag,necessaryFlag);
				dobj.setName(ctx, objName);
				return cloneId;
			}
			WorkspaceVault folderObj = (WorkspaceVault) DomainObject.newInstance(ctx, 
					DomainConstants.TYPE_WORKSPACE_VAULT, 
					"WorkspaceMdl");
			folderObj.setId(folderId);
            WorkspaceVault targetFolderObj = (WorkspaceVault) DomainObject.newInstance(ctx, 
            		DomainConstants.TYPE_WORKSPACE_VAULT, 
					"WorkspaceMdl");
			targetFolderObj.setId(targetFolderId);

			StringList busSelects = new StringList();
			busSelects.add(SELECT_SUB_VAULTS_IDS);
			busSelects.add(SELECT_VAULTED_OBJECT_IDS);
			busSelects.add("owner");

			String foldAttrSelect = DomainObject.getAttributeSelect(PropertyUtil.getSchemaProperty(ctx, "attribute_FolderClassification") );
			busSelects.add(foldAttrSelect);
			Map curMap = folderObj.getInfo(ctx,busSelects);
			

			String sourceFolderClassification = (String) curMap.get(foldAttrSelect);
			_log.log(Level.FINE, " sourceFolderClassification = "+sourceFolderClassification);
			// A missing classification on either side is treated as "Shared" for the comparison
			// below.
			if(sourceFolderClassification == null) {
				sourceFolderClassification = "Shared";
			}
			String ownerName = (String) curMap.get("owner");
			StringList selects = new StringList(5);
			selects.add("owner");
			selects.add(foldAttrSelect);

			Map foldersMap = targetFolderObj.getInfo(ctx, selects);
			String destFolderClassification = (String) foldersMap.get(foldAttrSelect);
			_log.log(Level.FINE, " destFolderClassification = "+destFolderClassification);
			if(destFolderClassification == null) {
				destFolderClassification = "Shared";
			}
			String destinationOwnerName = (String) foldersMap.get("owner");

			if(destFolderClassification.equals(sourceFolderClassification) == false){
				throw new MatrixException(EnoviaResourceBundle.getProperty(ctx, "emxTeamCentralStringResource", ctx.getLocale(), "emxTeamCentral.WorkspaceVault.MoveCopyAccrossDifferentFolderError"));
			}
			// Personal folders can only be copied into a folder with the same owner.
			if("Personal".equalsIgnoreCase(destFolderClassification)){
				if(destinationOwnerName.equals(ownerName) == false ){
					throw new MatrixException(EnoviaResourceBundle.getProperty(ctx, "emxTeamCentralStringResource", ctx.getLocale(), "emxTeamCentral.WorkspaceVault.PersonalFolderMoveCopyError"));
				}
			}
			return CloneUniqueFolder(ctx,folderId,targetFolderId,flag,optimizedFlag,necessaryFlag);
		}catch (Exception e) {
			// The transaction is aborted here too, before the exception reaches cloneStructure.
			ContextUtil.abortTransaction(ctx);
			_log.log(Level.SEVERE,"Error during ClonenonUniqueFolder" ,e);
			throw new MatrixException(e.getMessage());
		}

	}

	private static JsonObject GetClonedObject(Context ct , String folderType ,
			StringList clonedObject, 
			HttpServletRequest request) throws MatrixException{
		JsonObjectBuilder    folders    = Json.createObjectBuilder();  
		StringList  objectSelects = getBasicListOfSelectForBookmark();
		//add the vaulted selectables for on the fly expand
		objectSelects.add(SELECT_SUB_VAULTS_IDS);
		objectSelects.add(SELECT_VAULTED_OBJECT_IDS);
		try {
			BusinessObjectWithSelectList objInfosList = BusinessObject.getSelectBusinessObjectData(ct, clonedObject, objectSelects, false);
			
			JsonArrayBuilder    folder_list    	 = Json.createArrayBuilder();
		
			HashSet<String> projectIds = new HashSet<String>();
			Iterator itr = objInfosList.iterator();
			while (itr.hasNext()) {
				BusinessObjectWithSelect objWithSelect = (BusinessObjectWithSelect) itr.next();
				projectIds.add(objWithSelect.getSelectData("project"));
			}
			
			HashMap csMap = getCSMap(ct, projectIds);
			Map<String, ObjectWrapperAbstract> folderWrapperMap = new HashMap<>();
			List<JsonObjectBuilder>  jfolders = new ArrayList<JsonObjectBuilder>();

			if(bIsInODT) { // Sort by name for test
				// Sorting by name in ODT keeps test output order stable.
				objInfosList.sort((v1,v2) -> v1.getSelectData("name").compareTo(v2.getSelectData("name")));
			}
			Iterator iterator = objInfosList.iterator(); 
			while (iterator.hasNext()) {
				BusinessObjectWithSelect objWithSelect = (BusinessObjectWithSelect) iterator.next();

				JsonObjectBuilder folder    = Json.createObjectBuilder();
				privateAddInJson(folder , "physicalid"                        , objWithSelect);
				// With odtNoID, the id and revision are overwritten with fixed text so that test
				// output holds no real ids.
				if( bIsInODT && odtNoID) {
					privateAddInJson(folder , "physicalid"                        , PHYSICALID_Value_ForODT);	
				}
				privateAddInJson(folder , "type"                              , objWithSelect);
				privateAddInJson(folder , "name"                              , objWithSelect);
				privateAddInJson(folder , "revision"                          , objWithSelect);
				if( bIsInODT  && odtNoID) {
					privateAddInJson(folder , "revision"                          , "parentId");
				}
				privateAddInJson(folder , "description"                       , objWithSelect);
				privateAddInJson(folder , "originated"                        , objWithSelect);
				privateAddInJson(folder , "modified"                          , objWithSelect);	

				if( bIsInODT ) {
					privateAddInJson(folder  , "originated", ORIGINATED_Value_ForODT);
					privateAddInJson(folder  , "modified", MODIFIED_Value_ForODT);
				}

				privateAddInJson(folder , "owner"                             , objWithSelect);
				privateAddInJson(folder , "current"                           , objWithSelect);
				privateAddInJson(folder  , "policy"                  , objWithSelect);
				privateAddInJson(folder , "label"                             ,  getComputedDisplayName(objWithSelect)); 
				privateAddInJson(folder  , "responsible"                            , Person.getDisplayName(ct, objWithSelect.getSelectData("owner").toString()));
				privateAddInJson(folder , "organizationResponsible"  , objWithSelect.getSelectData("organization"));	
				String projectId = objWithSelect.getSelectData("project");
				if(csMap.containsKey(projectId)) {
					projectId = (String)csMap.get(projectId);  
				}
				privateAddInJson(folder  , "project" , projectId);	
				privateAddInJson(folder  , "count" , objWithSelect.getSelectData(SELECT_ATTRIBUTE_COUNT));
				String inherited = "Inherited".equals(objWithSelect.getSelectData(SELECT_ATTRIBUTE_ACCESSTYPE).toString()) ? "yes" : "no";
				folder.add(getMappedAttributeName("Access Type"), inherited);

				String id = objWithSelect.getSelectData(getMappedAttributeName("physicalid"));
				if(id!=null) {
					// Every object gets the icon of folderType, not of its own selected type.
					folderWrapperMap.put(id, new ObjectWrapperIcon<>(folderType, folder, objWithSelect));
				}
				jfolders.add(folder);
			}   
			
			fillIcons(ct, folderWrapperMap, request, ENOResourcesServices.IconSizeBase.SMALL);
			jfolders.forEach(folder -> folder_list.add(folder));
			folders.add("folders", folder_list);
		} catch (Exception e) {
			_log.log(Level.SEVERE,"Error during GetClonedObject" ,e);
		} 
		return folders.build();
	}
	

	private static void fillIcons(Context context, Map<String, ObjectWrapperAbstract> listWrappersIcons, HttpServletRequest request, ENOResourcesServices.IconSizeBase size) throws Exception {
		String realPath = UIWidgetUtil.getSeverRealPath(request);
        if (bIsInODT) {
            // A fixed base path keeps icon URLs stable in ODT.
            realPath = "http://localhost:port/ematrix";
        }
		for (Map.Entry<String, Icon> icon : ENOResourcesServices.getIcons(context, listWrappersIcons, ENONavUtils.ElementType.BUSINESSOBJECT,  size).entrySet()) {
			String key = icon.getKey();
			Icon value = icon.getValue();
			// Icon keys are the same physicalid keys used to build listWrappersIcons.
			ObjectWrapperIcon objectWrapperIcon = (ObjectWrapperIcon)listWrappersIcons.get(key);
			// A null size writes both the small and the large icon. SMALL or LARGE writes only
			// that one.
			if(size == ENOResourcesServices.IconSizeBase.SMALL || null == size) {
				privateAddInJson((JsonObjectBuilder)objectWrapperIcon.getObject(), "icon", value.getSmallUrl(realPath));
			}
			if(size == ENOResourcesServices.IconSizeBase.LARGE || null == size) {
				privateAddInJson((JsonObjectBuilder)objectWrapperIcon.getObject(), "largeicon", value.getLargeUrl(realPath));
			}
		}
	}

	private static void privateAddInJson(JsonObjectBuilder oBuilder, String attrName, Map map) {
		privateAddInJson(oBuilder, attrName, (String)map.get(attrName));
	}

	private static void privateAddInJson(JsonObjectBuilder oBuilder, String attrName, BusinessObjectWithSelect objWSelect) {
		privateAddInJson(oBuilder, attrName, objWSelect.getSelectData(attrName));
	}

	private static void privateAddInJson(JsonObjectBuilder oBuilder, String attrName, String strAttr) {
		JsonFactory.addString(oBuilder, getMappedAttributeName(attrName ) , strAttr , false);
	}
    
	/**
	 * Returns folder properties
	 * @param context  the eMatrix <code>Context</code> object
	 * @param objId a String defining the identifier of the requested bookmark.
	 * @param request the HttpServletRequest holding session.
	 * @return a JSonObject containing the folder properties.
	 * @throws MatrixException if the operation fails
	 */
  
	public static JsonObject getFolderProperties(
			Context context, 
			String  objId, 
			HttpServletRequest request) throws MatrixException {

		JsonObjectBuilder folder = Json.createObjectBuilder();
		try {
			StringList basicFullListOfSelectForAllBookmarks = getBasicFullListOfSelectForAllBookmarks();

			// Unique physical id query
			DomainObject oFolder = new DomainObject(objId);

			// send one item
			Map map = oFolder.getInfo(context, basicFullListOfSelectForAllBookmarks);

			privateAddInJson(folder  , "physicalid"                          , map);		
			if( !bIsInODT ) {
				privateAddInJson(folder  , "id"                                  , map);	
			}
			privateAddInJson(folder  , LEVEL                                 , map);						
			privateAddInJson(folder  , "type"                                , map);
			String displayType = getNlsType(context, map, request);
			if( displayType != null && !bIsInODT ) { // No real need in ODT
				privateAddInJson(folder, "displayType", displayType);
			}
			privateAddInJson(folder  , "name"                                , map);
			privateAddInJson(folder  , "revision"                            , map);
			privateAddInJson(folder  , "description"                         , map);
			privateAddInJson(folder  , "attribute[Folder Classification]"    , map);
			privateAddInJson(folder  , "originated"                          , getUTCDate(context,(String)map.get("originated")));
			privateAddInJson(folder  , "modified"                            , getUTCDate(context,(String)map.get("modified")));

			if( bIsInODT ) {
				privateAddInJson(folder  , "originated", ORIGINATED_Value_ForODT);
				privateAddInJson(folder  , "modified", MODIFIED_Value_ForODT);
			}

			privateAddInJson(folder  , "owner"                               , map);
			privateAddInJson(folder  , "current"                             , map);

			privateAddInJson(folder  , "current_nonNls"                      , (String) map.get("current"));  //  Allows current filtering in non-NLS mode
			String displayState = getNlsState(context,map, request);
			if(displayState != null && !bIsInODT ) { // No real need in ODT
				privateAddInJson(folder  , "current"                      , displayState);
			}

			privateAddInJson(folder  , "policy"                              , (String) map.get("policy"));		
			privateAddInJson(folder  , "label"                               , getComputedDisplayName(map));
			privateAddInJson(folder  , "responsible"                         , Person.getDisplayName(context, map.get("owner").toString()));
			privateAddInJson(folder , "organizationResponsible", (String)map.get("organization"));
			HashSet<String> projectIds = new HashSet<String>();
			projectIds.add((String) map.get("project"));
			HashMap csMap = getCSMap(context, projectIds);
			String projectId = (String)map.get("project");
			if(csMap.containsKey(projectId)) {
				privateAddInJson(folder  , "project" , (String)csMap.get(map.get("project")));				
			} else {
				privateAddInJson(folder  , "project" , projectId);
			}	
			privateAddInJson(folder  , "count" , (String)map.get(SELECT_ATTRIBUTE_COUNT));
			String inherited = "Inherited".equals(map.get(SELECT_ATTRIBUTE_ACCESSTYPE).toString()) ? "yes" : "no";
			folder.add(getMappedAttributeName("Access Type"), inherited);

			String publishOnConnect = map.get("attribute[Publish On Connect]").toString().toUpperCase(); 
			if( !bIsInODT  ) { // No real need in ODT
				privateAddInJson(folder  , "attribute[Publish On Connect]", publishOnConnect);
			}

			Object physicalIdValue = map.get(getMappedAttributeName("physicalid"));
			String id = physicalIdValue != null ? physicalIdValue.toString() : null;
			Object typeValue = map.get("type");
			String type = typeValue != null ? typeValue.toString() : null;
			Map<String, ObjectWrapperAbstract> listWrappersIcons = new HashMap<>();
			listWrappersIcons.put(id, new ObjectWrapperIcon<>(type, folder, map));
			
			fillIcons(context, listWrappersIcons, request, null);
		} catch (Exception e) {
			_log.log(Level.SEVERE,"Error during getFolderProperties" ,e);
		}

		return folder.build();
	}

	/**
	 * Sets properties into a bookmark
	 * @param context  the eMatrix <code>Context</code> object
	 * @param objId a String defining the bookmark identifier to be updated.
	 * @param props a Map of properties to be set in form name(prop), value
	 * @param request the HttpServletRequest holding session.
	 * @return a ${@link JsonObject} containing the properties properly updated
	 * @throws Exception if the operation fails
	 */
	public static JsonObject setFolderProperties(
			Context context , 
			String  objId , 
			Map<String, String> props, 
			HttpServletRequest request)
					throws Exception    {

		try {
			DomainObject oFolder = new DomainObject(objId);
			// All properties are set in one transaction, so one unknown key aborts every change in
			// the request.
			ContextUtil.startTransaction(context, true);
			for (Map.Entry<String, String> entry : props.entrySet()) {
				String k = entry.getKey();
				String v = entry.getValue();
				// The attribute map is re-read for each property before it is checked in the
				// default case.
				Map curMap = oFolder.getAttributeMap(context);
				switch (k) {

					case "name":
					// "name" and "Title" both set the Title attribute. A backslash is dropped only
					// before another backslash or a quote. For example, a\"b\\c becomes a"b\c, and
					// a lone or trailing backslash is kept.
					case "Title": 					// Remove the backslash escaping a quote or a backslash
						char[] chars = v.toCharArray();
						int backslash = '\\';
						int quote = '\"';
						String unescaped="";
                        for (int i=0; i<chars.length; i++) {
                            if (chars[i]==backslash && i+1< chars.length && (chars[i+1]==backslash || chars[i+1]==quote)) i++;
							unescaped+=chars[i];
						}
						oFolder.setAttributeValue(context, DomainConstants.ATTRIBUTE_TITLE, unescaped);
						break;

					case "description":
						oFolder.setDescription(context, v);
						break;
					case "owner":
						oFolder.setOwner(context, v);
						break;
					case "status":
						oFolder.setState(context, v);
						break;
					case "revision"  :            
					// These keys are accepted and ignored, so they never fail the request.
					case "inheritedaccess"  :      //  No action to do
						break;                                                            
					default :
						// any other property must be an existing attribute of the folder
						if (curMap.containsKey(k)) 
						{
							oFolder.setAttributeValue(context, k, v);
						} else {
							throw new Exception("Property " + k + " does not exist in folder (" + objId + ") being modified ");
						}
						break;		
				}
			}
			ContextUtil.commitTransaction(context);
		} catch (Exception e) {
			ContextUtil.abortTransaction(context);
			_log.log(Level.SEVERE,"Error during setFolderProperties" ,e);
			throw e;
		}

		// The properties are re-read after commit, so the reply shows stored values.
		JsonObject  fldProps =  getFolderProperties( context, objId, request );
		return fldProps;
	}



	/**
	 * Gets the parent folder of an folder
	 * @param context  the eMatrix <code>Context</code> object
	 * @param folderId  identifier of the Source bookmark us to find the parent.
	 * @return a ${@link JsonObject} of the target folder.
	 * @throws Exception if the operation fails
	 */
	public static JsonObject getParent(Context context ,  String folderId) throws Exception {
		JsonObjectBuilder result = Json.createObjectBuilder();
		try{

			JsonObjectBuilder parentFolder  = Json.createObjectBuilder();
			String targetId = null;
			DomainObject obj = new DomainObject(folderId);
			MapList parentIds = new MapList();
			StringList objSelctList = new StringList();
			objSelctList.addElement("type");
			objSelctList.addElement("name");
			objSelctList.addElement("revision");
			objSelctList.addElement("owner");
			objSelctList.addElement("physicalid");

			// Only Workspace Vault kinds are looked up one level up for a parent. Any other type
			// is reported as already a root.
			if(obj.isKindOf(context, DomainConstants.TYPE_WORKSPACE_VAULT)) {
				parentIds = obj.getRelatedObjects(context, "Data Vaults,Sub Vaults", // relationship pattern
						"*", // object pattern
						objSelctList, // basic object selects
						null, // relationship selects
						true, // to direction
						false, // from direction
						(short) 1, // recursion level
						"", // object where clause
						"", 0);

				// With several parents, each one overwrites the same keys, and the last one read
				// gives "id".
				for (Iterator iterator = parentIds.iterator(); iterator.hasNext();) {
					Map parent = (Map) iterator.next();
					privateAddInJson(parentFolder  , "type"                  , parent);	
					privateAddInJson(parentFolder  , "name"                  , parent);	
					privateAddInJson(parentFolder  , "revision"              , parent);	
					privateAddInJson(parentFolder  , "owner"                 , parent);	
					privateAddInJson(parentFolder  , "physicalid"            , parent);	
					targetId = (String)parent.get("physicalid");
				}
				result.add("status","success");
				result.add("parent",parentFolder);
				result.add("id", targetId);
			}else {
				StringList selectStmts = new StringList();
				selectStmts.addElement("name");
	            Map objMap = obj.getInfo(context, selectStmts);
				String name = (String) objMap.get("name");
				String errorMsg = "Bookmark '"+name+"' is already a root Bookmark";
				result.add("status","failure");
				result.add("error",errorMsg);
			}
		}
		catch(Exception e){
			throw new MatrixException(e.getMessage());
		}
		return result.build();

	}


	/**
	 * Download all files from a bookmark and its containment bookmark.
	 * Result is to be use for future downloading process
	 * @param context  the eMatrix <code>Context</code> object
	 * @param objId a String defining the identifier of the requested bookmark.
	 * @param originator ~no effect
	 * @param request the HttpServletRequest holding session.
	 * @return a ${@link JsonObject} containing the ticket  info for download process request call.
	 *  <ul>
	 *  <li>status                     : A String holding the status of the requested service
	 *  <li>actionURL	               : A String holding the URL to perform the download
	 *  <li>ticketExportStr            : A String holding the ticket resource to be provided to the the actionUrl
	 *  <li>ticketParamName            : A String holding the name of the Ticket resource to be provided to the the actionUrl
	 *  <li>msgMultiFile               : A String holding the list of document with multiple native files
	 *  <li>msgNOFile                  : A String holding the list of document with no native file ticket in
	 *  <li>error                      : A String holding the reason of the failure
	 *  </ul>
	 * @throws Exception if the operation fails
	 */
	public static JsonObject FolderDownloadNew(
			Context context , 
			String objId , 
			String originator,
			HttpServletRequest request)  throws Exception {
		JsonObjectBuilder result = Json.createObjectBuilder();
		JsonObjectBuilder errorObj = null;
		HashMap vaultToObject = new HashMap();
		
		try { 
		BusinessObject anchor = new BusinessObject(objId);						
		anchor.open(context);
		
		StringList selectStmts   = new StringList();
		String rootFolder = "Bookmarks";
		StringList foldersList   = new StringList();
		selectStmts.add("title");
		try {
			// If Title cannot be read, the zip is named "Bookmarks.zip" and the folder paths start
			// at the first-level folders.
			rootFolder = anchor.getAttributeValues(context, "Title").getValue();
			foldersList.add(filterFileBadCharacters(rootFolder));
			System.out.println("Display Root Bookmark Title "+rootFolder);
		}
		catch(MatrixException e){
			e.printStackTrace();
		}
		
		List<String>   objectIdList   = new ArrayList();
		List<String>   objectNameList = new ArrayList();
		List<String>   paths = new ArrayList();

		StringList busSelectStmts = new StringList();
		busSelectStmts.add("physicalid");
		busSelectStmts.add("type");
		busSelectStmts.add("title");

		Pattern relPattern = new Pattern( "Data Vaults");
        relPattern.addPattern( "Sub Vaults" );
        relPattern.addPattern( "Vaulted Objects");
        
        Pattern typePattern = new Pattern( "Document");
        typePattern.addPattern("Workspace Vault");
        typePattern.addPattern("Workspace");
        
        ExpandParams expandParams = new ExpandParams();
        expandParams.setGetFrom( true );
        expandParams.setGetTo( false ); //Query only 'from' relationships
        expandParams.setTypePattern( typePattern.getPattern() );
        expandParams.setRelPattern( relPattern.getPattern() );
        expandParams.setBusSelects(busSelectStmts);
        expandParams.setRecurse((short) 0);
        ExpansionIterator expItr = anchor.getExpansionIterator(context,expandParams);
        
        short previousLevel = 0;
		while(expItr.hasNext()){
            RelationshipWithSelect rws = (RelationshipWithSelect) expItr.next();
            String curObjId = rws.getTargetSelectData("physicalid");
            short curLevel = rws.getLevel();
            String curRel  = rws.getTypeName();
            if(curRel.equalsIgnoreCase("Vaulted Objects")){
            String path = "";
			// A document one level below the last folder lives in that folder, so its path is
			// every title in foldersList joined with backslashes, for example "Root\A\B".
			if(previousLevel < curLevel){
				if (curLevel == 1) {
				for(int i=0;i<foldersList.size();i++) {
					    if(i==0){
							path = (String)foldersList.get(i);
						}
						else{
							path += "\\"+ (String)foldersList.get(i);
							
						}
					}
				}
				else{
					for(int i=0;i<foldersList.size();i++) {
					    if(i==0){
							path = (String)foldersList.get(i);
						}
						else{
							path += "\\"+(String)foldersList.get(i);
						}
					}
				}	
			}else if((previousLevel >= curLevel)){
				StringList folderPathTemp = new StringList();
				for(int i=0;i<foldersList.size();i++) {
					folderPathTemp.add((String)foldersList.get(i));	
				}
				// A document found at or above the last folder's level belongs to a shallower
				// folder, so the titles from index previousLevel down to curLevel are dropped from
				// a copy. For example, with [Root, A, B] at previousLevel 2, a document at level 2
				// sits in A: index 2 is removed and the path is "Root\A".
				for(int i=previousLevel;i>=curLevel ;i--) {
					folderPathTemp.remove(i);	
				}
				for(int i=0;i<folderPathTemp.size();i++) {
					if(i==0){
						path = (String)folderPathTemp.get(i);
					}
					else{
						path += "\\"+(String)folderPathTemp.get(i);
					}
				}
			}
			
            // Documents are grouped by folder path so the download ticket can rebuild the folder
            // tree inside the zip.
            if (vaultToObject.containsKey(path) )
				{
					List idsInVault = (List)vaultToObject.get(path);
					idsInVault.add(curObjId);
					
			}else {
				List idsInVault = new StringList();
				idsInVault.add(curObjId);
				vaultToObject.put(path,idsInVault);
			}
			
		
			objectIdList.add(curObjId);
				 
            }else if(curRel.equalsIgnoreCase("Data Vaults") || curRel.equalsIgnoreCase("Sub Vaults")) {
				BusinessObject dest = new BusinessObject(curObjId);
                String rootFolderDTitle = dest.getAttributeValues(context, "Title").getValue();
				rootFolderDTitle = filterFileBadCharacters(rootFolderDTitle);
                
				// foldersList holds one title per level, with the root at index 0. One level
				// deeper appends a title. The same level replaces the last title. A shallower
				// level first removes the titles from previousLevel down to curLevel. For example,
				// [Root, A, B] at previousLevel 2 followed by a folder C at level 1 removes
				// indexes 2 and 1, giving [Root, C].
				if(previousLevel == (curLevel-1)){
					foldersList.add(rootFolderDTitle);
				}else if(previousLevel == curLevel){
					// previousLevel is a short, so Java widens it and calls remove by index, not
					// remove by object.
					foldersList.remove(previousLevel);
					foldersList.add(rootFolderDTitle);
				}else {
					for(int i=previousLevel;i>=curLevel ;i--) {
						foldersList.remove(i);	
					}
					foldersList.add(rootFolderDTitle);
				}
				previousLevel = curLevel;			
            }            
        }
		expItr.close();
		anchor.close(context);
			if(objectIdList.size() == 0){
				result.add("status", "failure");
				result.add("error", "No_Documents");
				return result.build();
			}

			// At most 1000 documents are downloaded: 1000 passes and 1001 fails.
			if(objectIdList.size() > 1000) {
				result.add("status", "failure");
				result.add("error", "LimitDocuments");
				return result.build();
			}
			try {
					String fileName = filterFileBadCharacters(rootFolder)+".zip";
					System.out.println("NI4 TRACE DocumentIDsWithPath = "+vaultToObject);
			     	TicketWrapper objTicket = Document.requestDownloadTicketForDocumentsWithPath(context,vaultToObject,(UIWidgetUtil.getSeverRealPath(request)),fileName);
			     	if(objTicket != null && !objTicket.toString().isEmpty() ) {
			     		String actionURL = objTicket.getActionURL();
			     		String ticketExportStr = objTicket.getExportString();
			     		result.add("status", "success");
			     		result.add("actionURL", actionURL);
			     		result.add("ticketExportStr", ticketExportStr);
			     		result.add("ticketParamName", "__fcs__jobTicket");
					}else
					{

						result.add("status", "failure");
						result.add("error", "DownloadStructureFailure");
					}
			} catch (Document.CustomException e) {
				_log.log(Level.SEVERE,"Error during FolderDownload Doc Contains 0 files or Multiple files" ,e);
				List<String> docsWithMultiFiles = e.getDocsWithMultiFiles();
				List<String> docsWithZeroFiles = e.getDocsWithZeroFiles();

				result.add("status", "failure");
				result.add("error", "DocWithNOFileMultiFileFailure");
				if(e.getDocsWithMultiFiles().size()>0)
				{
					String docsTicketStatusPlus = new String();
	                for(int x = 0; x <docsWithMultiFiles.size() ; x++)
	                {
	                	docsTicketStatusPlus+=docsWithMultiFiles.get(x)+" ";
	                }
	                result.add("msgMultiFile", docsTicketStatusPlus);
				}
				if(e.getDocsWithZeroFiles().size()>0)
				{
					String docsTicketStatusZero = new String();
	                for(int x = 0; x <docsWithZeroFiles.size() ; x++)
	                {
	                	docsTicketStatusZero+=docsWithZeroFiles.get(x)+" ";
	                }
	                result.add("msgNOFile", docsTicketStatusZero);
				}
				
				} catch (Exception e) {
				_log.log(Level.SEVERE,"Error during FolderDownload" ,e);
			     result.add("status", "failure");
			     result.add("error", "DownloadStructureFailure");
				}
		}catch (Exception e) {
			_log.log(Level.SEVERE,"Error during FolderDownload" ,e);
			throw new ServiceException(e.getMessage() , 500, true);
		}
		return result.build();
	}

	/**
	 * Remove unauthorized characters from a unique folderDescription
	 * @param folderDescription the name to be used as a file or folder name
	 * @return the filename without unauthorized characters
	 */
    private static String filterFileBadCharacters( String folderDescription ) {
        // Each of \ / : * ? " < > | becomes "_". For example, "a/b:c" gives "a_b_c". A null title
        // throws NullPointerException.
        return folderDescription.replaceAll(INVALID_FILE_CHARACERS,FILE_CHARACTER_REPLACEMENT);
	}
	
	/**
	 * Returns, for each requested bookmark, its label and type and the list of its ancestors
	 * @param ctx the eMatrix <code>Context</code> object
	 * @param physicalIds a ${@link JsonArray} of physical ids of the requested bookmarks
	 * @param req unused, can be null
	 * @param request the HttpServletRequest holding session.
	 * @return a ${@link JsonObject} holding "expandData" and "labelData"
	 * @throws Exception if the operation fails
	 */
	public static JsonObject getParentPath(
			Context ctx , 
			JsonArray physicalIds, 
			Object req, //Request can be null
			HttpServletRequest request)  throws Exception {
		JsonObjectBuilder output = Json.createObjectBuilder();        

		//Create the objects for 'expandData'
		JsonObjectBuilder expandData = Json.createObjectBuilder();
		JsonObjectBuilder labelData = Json.createObjectBuilder();
		StringList busSelects = new StringList();
		busSelects.add("physicalid");
		busSelects.add("id");
		busSelects.add("type");
		busSelects.add("name");
		busSelects.add("attribute[Folder Classification]");
		busSelects.add(DomainObject.SELECT_ATTRIBUTE_TITLE);  

		StringList listselect = new StringList();
		listselect.add("name");
		listselect.add("type");  
		listselect.add("physicalid");
		listselect.add(DomainObject.SELECT_ATTRIBUTE_TITLE);
		StringList idList = new StringList();
		for(int i=0; i< physicalIds.size(); i++){
			idList.add(physicalIds.getString(i));
		}
		BusinessObjectWithSelectList objList = BusinessObject.getSelectBusinessObjectData(ctx, idList, listselect);

		for (final Iterator objItr = objList.iterator(); objItr.hasNext();) 
		{
			BusinessObjectWithSelect busWithSelectObj = (BusinessObjectWithSelect) objItr.next();
			String id = busWithSelectObj.getSelectData("physicalid");
			JsonObjectBuilder labelValues = Json.createObjectBuilder();
			privateAddInJson(labelValues , "label",busWithSelectObj.getSelectData(DomainObject.SELECT_ATTRIBUTE_TITLE));
			privateAddInJson(labelValues , "type",busWithSelectObj.getSelectData("type"));
			labelData.add(id,labelValues);
			List<JsonObjectBuilder>   children = new ArrayList();
			ExpandParams params = ExpandParams.getParams();
			String relationPattern = "Vaulted Objects,Data Vaults,Sub Vaults";
			params.setRelPattern(relationPattern);      
			params.setBusSelects(busSelects);
			// Expanding in the to direction over all levels returns containers, where level 1 is
			// the direct parent. At most 1000 are returned per bookmark.
			params.setDirection(ExpandParams.ExpandDirection.TO);
			params.setRecurse((short) 0);
			params.setLimit((short) 1000);
			ExpansionIterator expItr = busWithSelectObj.getExpansionIterator(ctx,params);
			while(expItr.hasNext())
			{
				RelationshipWithSelect rws = (RelationshipWithSelect) expItr.next();
				String title = rws.getTargetSelectData(DomainObject.SELECT_ATTRIBUTE_TITLE);
				String level = (rws.getLevel()) + "";
				String resId = rws.getTargetSelectData("physicalid");
				JsonObjectBuilder json_child = Json.createObjectBuilder();
				privateAddInJson(json_child , "type" , rws.getTargetSelectData("type"));
				privateAddInJson(json_child , "name" , rws.getTargetSelectData("name"));
				privateAddInJson(json_child , "physicalid",  rws.getTargetSelectData("physicalid"));
				privateAddInJson(json_child , "attribute[Folder Classification]" , rws.getTargetSelectData("attribute[Folder Classification]"));
				privateAddInJson(json_child , "label" , title);
				privateAddInJson(json_child , LEVEL , level);	
				privateAddInJson(json_child , resourceid , resId);
				children.add(json_child);
			}
			expItr.close();
			JsonArrayBuilder childrenArr = Json.createArrayBuilder();
			children.forEach(child -> childrenArr.add(child));
			expandData.add(id,childrenArr);
		}
		output.add("expandData",expandData.build());
		output.add("labelData",labelData.build());
		return output.build();             

	}
	
	public static JsonObject getRelatedBookmarks(
			Context ctx , 
			String physicalId, 
			Object req, 
			HttpServletRequest request)  throws Exception {



		MapList ml =  new MapList();
		DomainObject obj= new DomainObject(physicalId);
		ArrayList<JsonObjectBuilder>       folders      = new ArrayList<JsonObjectBuilder>();

		JsonObjectBuilder output = Json.createObjectBuilder();        
		JsonArrayBuilder folder_list = Json.createArrayBuilder();

		StringList listselect = new StringList();
		listselect.add("physicalid");
		listselect.add("id");
		listselect.add("type");
		listselect.add("name");
		listselect.add("attribute[Folder Classification]");
		listselect.add(DomainObject.SELECT_ATTRIBUTE_TITLE);

		// Only folders that hold the object directly through Vaulted Objects are returned.
		ml = obj.getRelatedObjects(ctx,"Vaulted Objects","*",listselect,null,true,false,(short) 1,"","",0);

		for (Iterator iterator = ml.iterator(); iterator.hasNext();) {
			Map map = (Map)iterator.next();

			JsonObjectBuilder json_folder = Json.createObjectBuilder();
			privateAddInJson(json_folder , "type" , (String)map.get("type"));
			privateAddInJson(json_folder , "name" , (String)map.get("name"));
			privateAddInJson(json_folder , "physicalid" , (String)map.get("physicalid"));
			privateAddInJson(json_folder , "attribute[Folder Classification]" , (String)map.get("attribute[Folder Classification]"));
			privateAddInJson(json_folder , "label", getComputedDisplayName(map));    
			folders.add(json_folder);
		}
		folders.forEach(folder -> folder_list.add(folder));
		output.add("folders", folder_list);
		return output.build();
	}

	public static JsonObject getBookmarksInfoForFavorites(
			Context ctx, 
			JsonArray favorites, 
			HttpServletRequest request)
	{
		JsonObjectBuilder output = Json.createObjectBuilder();
		//construct results
		JsonArrayBuilder resultsArr = Json.createArrayBuilder();

		//construct inaccessible
		JsonArrayBuilder inaccessibleArr = Json.createArrayBuilder();
		for(int i=0;i<favorites.size();i++)
		{
			String favorite = favorites.getString(i);
			try
			{
				JsonObject folder = getFolderProperties(ctx,favorite, request);
					// An empty object from getFolderProperties is the signal for an unreadable
					// favorite. A partially filled object is still listed in results.
					if(folder.isEmpty())
						inaccessibleArr.add(favorite);
					else
						resultsArr.add(folder);
				
			}catch(MatrixException e){
				inaccessibleArr.add(favorite);
			}
		}
		output.add("results", resultsArr.build());

		output.add("inaccessible", inaccessibleArr.build());
		return output.build();         
	}

	/**
	 * Checks whether content can be connected to each given bookmark.
	 * @param ctx  the eMatrix <code>Context</code> object
	 * @param relationShips A ${@link JsonArray} of the ids to be checked
	 * @param request the HttpServletRequest holding session.
	 * @return a ${@link JsonObject} featuring accessData and noAccessData where 
	 * <li>accessData maps each allowed id to "TRUE"
	 * <li>noAccessData maps each refused id to its error
	 * @throws Exception if the operation fails
	 */
	public static JsonObject getConnectAccess(Context ctx, 
											 JsonArray relationShips, 
											 HttpServletRequest request) throws Exception {    
		 
		List<JsonObjectBuilder>   oStatus               = new ArrayList();   
		JsonObjectBuilder         accessData            = Json.createObjectBuilder();
		JsonObjectBuilder         noAccessData          = Json.createObjectBuilder();
		JsonArrayBuilder          result_list           = Json.createArrayBuilder();
		JsonObjectBuilder         json_result           = Json.createObjectBuilder(); 
		int                       status                = 0;
		// The same argument array is reused for every id. Only slot 2 changes, and slots 0, 3, 5
		// and 6 stay null.
		String[]                  checkArgs             = new String[7];
		checkArgs[1] = "Vaulted Objects";
		checkArgs[4] = "FROZEN";
		
		for (int i = 0 ; i < relationShips.size(); i++) {
			String   relationId           = relationShips.getString(i);
			checkArgs[2] = relationId;
			JsonObjectBuilder json_oj     = Json.createObjectBuilder();
 		     
 			try {
 				status = WorkspaceVault.checkAllowChangeConnection(ctx, checkArgs);
 				// A status of 0 allows the connection. Any other status gets a generic message,
 				// and an exception gets the mapped error.
 				if (status == 0 ) {
					accessData.add(relationId, "TRUE") ;
				} else {
					noAccessData.add(relationId, "Error during check access") ;
				}
			} catch (MatrixException e) {
				noAccessData.add(relationId, FolderNGServices_errorMapping.getJSONObject(ctx,"AddContent",e).build());
			 	_log.log(Level.SEVERE,"Error during check access" ,e);
			}
		}
        oStatus.forEach(oStatu -> result_list.add(oStatu));
		json_result.add("accessData", accessData.build());
		json_result.add("noAccessData", noAccessData.build());
		return json_result.build(); 
	}
	
	public static JsonObject getTypes(Context context, List<String> names) throws Exception {
		
		JsonObjectBuilder result =  Json.createObjectBuilder(); 
		JsonArray typeArray = JsonServices.getJsonArray(MQLServices.execCreateCommand(context, "list type $1 select $2 json", Arrays.asList(String.join(",", names), "derivative")));
		for (int i = 0; i < typeArray.size(); i++) {
			JsonObject type = typeArray.getJsonObject(i);
			String typeName = type.getString("name");
			JsonArray derivative = JsonServices.getArray(type.getJsonObject("selectdata"), "derivative");
			// Types without derivatives are left out of the result.
			if(derivative != null) {
				result.add(typeName, derivative);
			}
		}
		return result.build();
	}
	
}
