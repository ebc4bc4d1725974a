/*
 * Static helpers shared by the folder REST services: selectable and JSON key constants, a mapping
 * from database selectables to response keys, localized type and state labels, JSON responses with
 * cache headers, UTC date formatting, a per-session lock object, and a name-to-title lookup over
 * objects of the project type. The helpers keep no state between calls apart from the constants
 * and lists filled at class load and the lock object kept in each HTTP session. Failures in the
 * lookup helpers are logged and turned into a fallback value, so callers get a result instead of
 * an exception.
 */
package com.lanvebex.FolderRestServices.util;

import com.lanvebex.SNResourceServices.SNResourceServices;
import com.lanvebex.attributesmngt.ENOAttributesResourcesServices;
import com.lanvebex.basicServicesClasses.ContextHelper;
import com.lanvebex.basicServicesClasses.MQLServices;
import com.lanvebex.basicServicesClasses.PropertiesServices;
import com.lanvebex.enovia.e6wv2.foundation.util.FormatUtil;
import com.matrixone.apps.domain.DomainConstants;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.domain.util.FrameworkException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * All members are static, so the class serves as a holder of constants and utility methods and is
 * never needed as an instance.
 */
public class FolderNGServices {

	//constants
	private static final Logger _log = Logger.getLogger("com.lanvebex.FolderRestServices.util.FolderNGServices");
	/**
	 * Session attribute name under which acquireSessionLock keeps the lock object of each HTTP
	 * session.
	 */
	private static final String KEY_SESSION_LOCK = "KEY_SESSION_LOCK";	
	
	protected static final String TYPE_WORKSPACE_VAULT = "Workspace Vault";
	protected static final String TYPE_WORKSPACE = "Workspace";
	protected static final String TYPE_PERSONAL_WORKSPACE = "Personal Workspace";
	protected static final String RELATIONSHIP_DATA_VAULTS = "Data Vaults";
	protected static final String RELATIONSHIP_SUB_VAULTS = "Sub Vaults";
	protected static final String RELATIONSHIP_VAULTED_OBJECTS = "Vaulted Objects";
	

    /**
     * Selectables are written as attribute[...] expressions so they can go straight into select
     * lists and where clauses.
     */
    protected static final String  SELECT_ATTRIBUTE_COUNT = "attribute[" + DomainConstants.ATTRIBUTE_COUNT  + "]";
	protected static final String  SELECT_ATTRIBUTE_ACCESSTYPE = "attribute[" + DomainConstants.ATTRIBUTE_ACCESS_TYPE  + "]";
    protected static final String  SELECT_PROJECT = "project";
    protected static final String  SELECT_ORGANIZATION = "organization";
    protected static final String  SELECT_ATTRIBUTE_TITLE = "attribute[" + DomainConstants.ATTRIBUTE_TITLE  + "]";
	protected static final String  SELECT_ATTRIBUTE_VNAME = "attribute[PLMEntity.V_Name]";
	protected static final String SELECT_ATTRIBUTE_VNAME_EBOM = "attribute[V_Name]";
	protected static final String  SELECT_ATTRIBUTE_DISPLAY_NAME = "attribute[Display Name]";
	protected static final String  SELECT_ATTRIBUTE_MARKETING_NAME = "attribute[Marketing Name]";
	protected static final String  SELECT_ATTRIBUTE_SYNOPSIS = "attribute[Synopsis]";
	protected static final String  SELECT_ATTRIBUTE_PLMEXTERNALID = "attribute[PLMEntity.PLM_ExternalID]";
	protected static final String  SELECT_ATTRIBUTE_VDESCRIPTION = "attribute[PLMEntity.V_description]";
	protected static final String  SELECT_ATTRIBUTE_ISLASTVERSION = "attribute[PLMReference.V_isLastVersion]";
    protected static final String  SELECT_PHYSICALID = "physicalid";

    protected static final String  ATTRIBUTE_FOLDER_CLASSIFICATION = "Folder Classification";
	protected static final String  SELECT_PUBLISH_ON_CONNECT = "attribute[Publish On Connect]";
	protected static final String  SELECT_FOLDER_CLASSIFICATION = "attribute[" + ATTRIBUTE_FOLDER_CLASSIFICATION  + "]";
	protected static final String  SELECT_ACCESS_TYPE = "attribute[Access Type]";
	
	
	protected static final String TYPE_KIND_OF_WORKSPACE_VAULT = "type.kindof[Workspace Vault]";
	protected static final String TYPE_KIND_OF_DOCUMENT = "type.kindof[Document]";
	protected static final String TYPE_KIND_OF_DOCUMENTS = "type.kindof[DOCUMENTS]";
	protected static final String TYPE_KIND_OF_MCAD_MODEL = "type.kindof[MCAD Model]";
	protected static final String TYPE_KIND_OF_MCAD_DRAWING = "type.kindof[MCAD Drawing]";
	protected static final String COUNT= "count";
	protected static final String LABEL= "label";
	protected static final String ICON= "icon";
	protected static final String LARGEICON= "largeicon";
	protected static final String THUMBNAIL= "thumbnail";
	protected static final String RESPONSIBLE= "responsible";
	protected static final String ORGANIZATIONRESPONSIBLE= "organizationResponsible";
	protected static final String PROJECT= "project";
    protected static final String ID= "id";
    protected static final String MXID= "mxid";
	protected static final String CREATED= "created";
	protected static final String STATUS= "status";
	protected static final String DISPLAYTYPE= "displayType";
	
	protected static final String ACCESSTYPE= "Access Type";
	protected static final String ACCESSTYPE_INHERITED="Inherited";
	protected static final String ACCESSTYPE_SPECIFIC="Specific";
	protected static final String INHERITEDACCESS = "inheritedaccess";
	protected static final String PUBLISH_ON_CONNECT= "publishOnConnect";
	protected static final String FOLDER_CLASSIFICATION = "folderClassification";
	protected static final String ACCESS_TYPE = "accessType";
	protected static final String YES="yes";
	protected static final String NO="no";	
	
	protected static final String ALL = "All";
	protected static final String TRUE = "TRUE";
    protected static final String FALSE = "FALSE";
    protected static final String EMPTY_STRING = "";

	public static final String KEY_ORGTITLE_CACHEMAP = "FOL_ORGANIZATIONTITLE";
	public static final String SELECT_RELATIONSHIP = "relationship";

	/**
	 * Filled once by the static block below, in this order: V_Name, PLM_ExternalID, Title, Display
	 * Name, Marketing Name, Synopsis, name.
	 */
	public static final StringList namingAttributes = new StringList();
	/**
	 * Built from namingAttributes in the static block, so after class load it holds eight entries
	 * against seven.
	 */
	public static final StringList namingAttributesRead;

	/**
	 * odtNoID is true whenever the variable exists, even if it is empty, while bIsInODT also needs
	 * a non-empty value.
	 */
	protected static final boolean odtNoID = System.getenv("ADL_ODT_NOID") != null;
	protected static final boolean bIsInODT = System.getenv("ADL_ODT_IN") != null && System.getenv("ADL_ODT_IN").length() > 0;
    protected static final String ORIGINATED_Value_ForODT = "5/21/2015 10:00:00 AM";
    protected static final String MODIFIED_Value_ForODT = "5/21/2015 10:00:02 AM";
    protected static final String PHYSICALID_Value_ForODT = "ODT_hidden";

	static {
		// Runs once at class load; the order of these add calls fixes the index of each entry in
		// both lists.
		namingAttributes.add(SELECT_ATTRIBUTE_VNAME_EBOM);
		namingAttributes.add(SELECT_ATTRIBUTE_PLMEXTERNALID);
		namingAttributes.add(SELECT_ATTRIBUTE_TITLE);
		namingAttributes.add(SELECT_ATTRIBUTE_DISPLAY_NAME);
		namingAttributes.add(SELECT_ATTRIBUTE_MARKETING_NAME);
		namingAttributes.add(SELECT_ATTRIBUTE_SYNOPSIS);
		namingAttributes.add("name");
		// read list is the naming list with PLMEntity.V_Name taking precedence
		namingAttributesRead = new StringList(namingAttributes);
		namingAttributesRead.add(0, SELECT_ATTRIBUTE_VNAME);
	}

	/**
	 * Returns true unless the setting is exactly "FALSE", so a missing value, null or lowercase
	 * "false" all count as active; in ODT context the property is read with a null context.
	 */
	public static boolean isPersonalBookmarkActives(Context ctx) {
		String setting = PropertiesServices.getSettingProperty(ContextHelper.isODTContext() ? null : ctx , "FolderNGServicesSettings", "ListContent.ShowPersonalFolder");
		return !FALSE.equals(setting);
	}

    /**
     * Needs an existing HTTP session, because getSession(false) does not create one.
     */
    protected static Object acquireSessionLock(HttpServletRequest request) {
	    HttpSession session = request.getSession(false);	
		Object sessionLock = null;
		// Locking on the class makes the check and the store atomic, so two concurrent requests of
		// one session always receive the same lock object and never store two different ones.
		synchronized(FolderNGServices.class) {
		  sessionLock = session.getAttribute(KEY_SESSION_LOCK) ;
		  if (sessionLock == null) {
		  	sessionLock = new Object();
		  	session.setAttribute(KEY_SESSION_LOCK, sessionLock);
		  }
	    }
	    return sessionLock;
	}
 	
	/**
	 * Each check compares the original name because of the else-if chain: "physicalid" becomes
	 * "id", while "id" itself becomes "mxid". An unmatched name such as "name" is returned
	 * unchanged, and the name must not be null.
	 */
	protected static String getMappedAttributeName(String naturalAttributeName) {
		String result = naturalAttributeName;
		if (result.equals(SELECT_PHYSICALID)) result = ID;
		else if (result.equals("id")) result = MXID;
		else if (result.equals("originated")) result = CREATED;
		else if (result.equals("current")) result = STATUS;
		else if (result.equals(ACCESSTYPE)) result = INHERITEDACCESS;
		else if (result.equals(SELECT_PUBLISH_ON_CONNECT)) result = PUBLISH_ON_CONNECT;
		else if (result.equals(SELECT_FOLDER_CLASSIFICATION)) result = FOLDER_CLASSIFICATION;
		else if (result.equals(SELECT_ACCESS_TYPE)) result = ACCESS_TYPE;
		return result;
	}
	
    /**
     * Uses the raw Accept-Language header, falling back to the session language. A result starting
     * with "emxFramework." means the bundle had no entry, so the attribute resources service is
     * asked instead. Any exception is logged and null is returned.
     */
    public static String getNlsType(Context ctx, Map objectData, HttpServletRequest request)
	throws MatrixException {
    	
    	String result = null;
    	
        try {
        	String type = (String)objectData.get("type");
        	String language = request.getHeader("Accept-Language");
        	if (language == null) language = ctx.getSession().getLanguage();
        	
        	result = EnoviaResourceBundle.getTypeI18NString(ctx, type, language);
			if (result.startsWith("emxFramework."))
				result = ENOAttributesResourcesServices.getNlsValue(ctx, SNResourceServices.SNResourceType.TYPE, type);
	    
        } catch (Exception e) {
        	_log.log(Level.SEVERE, "Error during getNlsType", e);
        }
        
        return result;
    }
	
    
    /**
     * Same language choice as getNlsType; when the bundle returns an unresolved "emxFramework."
     * key, the raw state name from "current" is returned. Any exception is logged and null is
     * returned.
     */
    public static String getNlsState(Context ctx, Map objectData, HttpServletRequest request)
	throws MatrixException {
    	
    	String result = null;
    	
        try {
        	String policy = (String)objectData.get("policy");
        	String state = (String)objectData.get("current");
        	String language = request.getHeader("Accept-Language");
        	if (language == null) language = ctx.getSession().getLanguage();
        	
        	result = EnoviaResourceBundle.getStateI18NString(ctx, policy, state, language);
			if (result.startsWith("emxFramework."))
				result = state;
	    
        } catch (Exception e) {
        	_log.log(Level.SEVERE, "Error during getNlsState", e);
        }
        
        return result;
    }
    
    /**
     * Passing maxAge 0 always takes the no-cache branch of buildResponseWithCache.
     */
    public static Response buildResponseWithNoCache(boolean isReponseOk, String userData, int statusCodeIfError, String errorMsg) {    	
		return buildResponseWithCache(isReponseOk, userData, 0, statusCodeIfError, errorMsg);
	}
    
    /**
     * A successful response is status 200 with a JSON body. Otherwise the given status code
     * carries errorMsg as its entity. Error responses are never cacheable whatever maxAge is. For
     * example, ok with maxAge 300 gives "Cache-Control: max-age=300", while ok with 0 gives the
     * no-cache headers and an Expires date at the epoch.
     */
    public static Response buildResponseWithCache(boolean isReponseOk, String userData, int maxAge, int statusCodeIfError, String errorMsg) {    	
		Response.ResponseBuilder builder = null;
		if (isReponseOk)  builder = Response.ok(userData, MediaType.APPLICATION_JSON);
		else builder = Response.status(statusCodeIfError).entity(errorMsg);
		
		if ((maxAge == 0) || (!isReponseOk)) {
			builder.header("Cache-Control", "max-age=0, no-cache, no-store, must-revalidate");
			builder.header("Pragma", "no-cache");
			builder.expires(new Date(0));
		} else {
			builder.header("Cache-Control", "max-age="+maxAge);
		}
		return builder.build();
	}
    
    /**
     * If parsing or formatting fails, the error is logged and the input string is returned
     * unchanged, so callers always get a non-exceptional value.
     */
    public static String getUTCDate(Context ctx, String atrDate) throws MatrixException {
    	String result = atrDate;
        try {
        	Date date = FormatUtil.parseMxDate(ctx, atrDate, null);
        	result = FormatUtil.getFormattedUTCDate(ctx, date, null);
        } catch (Exception e) {
        	_log.log(Level.SEVERE, "Error during getUTCDate", e);
        }
       
        return result;
    }  
    
    /**
     * Returns a map from name to Title for the named objects. A name with no match is simply
     * absent, and on any error the map filled so far is returned after logging.
     */
    protected static HashMap<String, String> getCSMap(Context ctx, HashSet<String> listName) throws FrameworkException {
    	HashMap<String, String> mapCS = new HashMap<String,String>(); 
		try {
			// The query runs under the pushed context; the finally block pops it again even when
			// the query fails.
			ContextUtil.pushContext(ctx);
		    StringList selectables =  new StringList();
		    selectables.add(DomainConstants.SELECT_ATTRIBUTE_TITLE);
		    selectables.add("name");
            
			StringList keys = new StringList();
			keys.add("name");

			// The where expression limits the query to objects whose name is in listName.
			String sInListExpr = MQLServices.createMatchListQuery(keys,listName).toString();
		
		    Query query = new Query();
		    query.open(ctx);
		    // Any name, revision "-", any owner and any vault are allowed, so only the type, its
		    // subtypes (setExpandType) and the where clause narrow the results.
		    query.setBusinessObjectType(DomainConstants.TYPE_PNOPROJECT);
		    query.setBusinessObjectName("*");
		    query.setBusinessObjectRevision("-");
		    query.setOwnerPattern("*");
		    query.setVaultPattern("*");
		    query.setWhereExpression(sInListExpr);
		    query.setExpandType(true);
		    query.setObjectLimit((short)0);
		    QueryIterator entitiesIter = query.getIterator(ctx, selectables, (short)0);
		    while (entitiesIter.hasNext()) {
		    	BusinessObjectWithSelect boWithSelect = (BusinessObjectWithSelect) entitiesIter.next();
		    	String csName = boWithSelect.getSelectData("name");
		    	String csTitle = boWithSelect.getSelectData(DomainConstants.SELECT_ATTRIBUTE_TITLE);
				// If two objects share a name, the later row's title overwrites the earlier one.
				mapCS.put(csName, csTitle);
			}
		    entitiesIter.close();
		    query.close(ctx);
		} catch (Exception ex) {
			_log.log(Level.SEVERE,"Error during getCSMap",ex);
		} finally {
			ContextUtil.popContext(ctx);
		}
		return mapCS;
    }
    
}
