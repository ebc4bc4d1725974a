/*
 * Exposes a JAX-RS resource under /Folder that lists, creates, copies, moves and edits folders
 * (bookmarks), their content and their external links, and wraps each JSON result in a no-cache
 * response. The data work is done by the FolderNGServices_* helpers, BookmarkAPIs and LinkService.
 * Each endpoint takes one of two shapes. In the first it calls authenticate, which also sets the
 * VPLM application, and closes the context in its own finally block. In the second it puts its
 * body in an anonymous ServiceWrapper run by callService, which authenticates, executes it, then
 * aborts and shuts down the context. Input is checked before any data call, and every failure ends
 * in manageException, which turns it into a JSON error body and an HTTP status.
 */
package com.lanvebex.FolderRestServices.resource;

import com.lanvebex.FolderRestServices.beans.UXException;
import com.lanvebex.FolderRestServices.util.FolderNGServices;
import com.lanvebex.FolderRestServices.util.FolderNGServices_content;
import com.lanvebex.FolderRestServices.util.FolderNGServices_contentRead;
import com.lanvebex.FolderRestServices.util.FolderNGServices_folder;
import com.lanvebex.FolderRestServices.util.FolderNGServices_folderRead;
import com.lanvebex.FolderRestServices.util.LinkService;
import com.lanvebex.FolderRestServices.util.ServiceWrapper;
import com.lanvebex.basicServicesClasses.ContextHelper;
import com.lanvebex.basicServicesClasses.JsonServices;
import com.lanvebex.basicServicesClasses.PCSServices;
import com.lanvebex.basicServicesClasses.PropertiesServices;
import com.lanvebex.basicServicesClasses.beans.PCSObject;
import com.lanvebex.enong.foundation.ENOPADActiveModelerInfoWrapper;
import com.lanvebex.enovia.workspace.modeler.WorkspaceMdlUtil;
import com.lanvebex.enovia.xapps.dsbks.V1.implementations.beans.ServiceException;
import com.lanvebex.enovia.xapps.dsbks.V1.implementations.util.BookmarkAPIs;
import com.lanvebex.FolderRestServices.util.FolderNGServices_errorMapping;
import com.lanvebex.enovia.xapps.dsbks.V1.implementations.util.FolderNGServices_newfolderService;
import com.lanvebex.platform.restServices.RestService;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MapList;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.apps.framework.ui.UINavigatorUtil;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonValue;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Its instance methods are the REST endpoints and it declares only static final fields, so all
 * per-request state lives in the Context each method obtains; getAuthenticatedContext comes from
 * RestService.
 */
@Path("/Folder")
public class FolderNGResource extends RestService {

	/**
	 * Shared logger named after the package rather than the class, so its level is controlled for
	 * the whole package.
	 */
	private static final Logger _log = Logger.getLogger(FolderNGResource.class.getPackage().getName());

	/**
	 * Accepted shape of an id: one or more hex digits or dots in either case, matched against the
	 * whole string by isValidId; for example "4A5B.c0" passes while "" or "ab-12" fails.
	 */
	private static final Pattern _physicalOrMatrixId = Pattern.compile("[0-9a-f.]+", Pattern.CASE_INSENSITIVE);

	// Folder types
	private static final String TYPE_WORKSPACE_VAULT = "Workspace Vault";
	private static final String TYPE_WORKSPACE = "Workspace";
	private static final String TYPE_PERSONAL_WORKSPACE = "Personal Workspace";

	/**
	 * Application name set on every context that authenticate returns; contexts obtained in
	 * callService and getSubTypes do not get it.
	 */
	private static final String VPLM = "VPLM";
	/**
	 * Fallback value for the Type and Content filters, and a Level value that ListSubFolder passes
	 * through unchanged.
	 */
	private static final String ALL = "All";

	/**
	 * Both texts are already shaped like JSON and are thrown with the string-error flag set, so
	 * manageException sends them as they are instead of wrapping them in a second error object.
	 */
	private static final String ERR_TARGETPHYSICALID_NULL = "{error:\"Bad request - target physicalId not valid\"}";
	private static final String ERR_TARGETPHYSICALID_NOT_FOLDER = "{error:\"Bad request - target physicalId is not a folder\"}";

	/**
	 * Plain-text message thrown by MoveFolder when the copy-cut service reports a name clash; it
	 * is also flagged as a string error, so it reaches the client without an error wrapper.
	 */
	private static final String MSG_TNR_NOTUNIQUE = "Bad request - Opration can not be performed as object with same name already exists.Please try after renaming object.";

	/**
	 * Types that checkFolder accepts as folders; an object of any subtype of these also passes,
	 * because the query uses type.kindof.
	 */
	private static final List<String> FOLDER_TYPES = Arrays.asList(TYPE_WORKSPACE, TYPE_WORKSPACE_VAULT, TYPE_PERSONAL_WORKSPACE);

	/**
	 * Always throws. It logs the original exception with the caller's message in the method-name
	 * slot. It then picks the license-missing key when the message contains the server's license
	 * text and the general authentication key otherwise. It translates the key for the request
	 * locale and raises the text as a 500.
	 */
	private void BuildAuthentificationIssue(HttpServletRequest request, String message, Exception ex) throws ServiceException {
		_log.throwing(this.getClass().getName(), message, ex);
		String errorMessage = ex.getMessage();
		String errorKey = "Error.LicenseMissing";
		// A null message also falls to the general key, so only a non-null message containing the
		// license phrase is reported as a missing license.
		if (errorMessage == null || !errorMessage.contains("The server cannot obtain the license for user")) {
			errorKey = "General.AuthentificationFailed";
		}
		String txt = FolderNGServices_errorMapping.translate(null, errorKey, request.getLocale());
		throw new ServiceException(txt, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	}

	/**
	 * Always throws a 400 whose text the error mapping derives from the key, for example
	 * "DoNotExist" as passed by checkExist.
	 */
	private void BuildDoesNotExistIssue(Context ctx, String message) throws ServiceException {
		final String errorMsg = FolderNGServices_errorMapping.getErrorMessageOperation(ctx, message);
		throw new ServiceException(errorMsg, HttpServletResponse.SC_BAD_REQUEST);
	}

	/**
	 * Raises the does-not-exist 400 when the object is absent. A MatrixException during the lookup
	 * counts as absent too, so an id the lookup cannot resolve gets the same answer as a missing
	 * object.
	 */
	private void checkExist(Context context, BusinessObject bo) throws ServiceException {
		boolean isOK = false;
		try {
			isOK = bo.exists(context);
		}

		catch (MatrixException e) {
			isOK = false;
		}

		if (!isOK)
			BuildDoesNotExistIssue(context, "DoNotExist");
	}

	/**
	 * Rejects with a 400 any id whose object is not a kind of Workspace, Workspace Vault or
	 * Personal Workspace. isKindOf maps query errors to false, so an id whose object does not
	 * exist is reported as not a folder rather than as missing.
	 */
	private void checkFolder(Context context, String id) throws ServiceException {
		if (!isKindOf(context, id, FOLDER_TYPES)) {
			throw new ServiceException(ERR_TARGETPHYSICALID_NOT_FOLDER, HttpServletResponse.SC_BAD_REQUEST, true);
		}
	}

	/**
	 * Requires a non-null array, as splitIds produces for a well-formed list, then checks that
	 * each id is a folder; the first id that is not a folder stops the loop with its 400.
	 */
	private void checkFolders(Context context, String[] ids) throws ServiceException {
		if (null == ids) {
			final String message = "Bad request - physIDs null or empty";
			_log.warning(message);
			throw new ServiceException("Bad request - physID null or empty", HttpServletResponse.SC_BAD_REQUEST);
		}
		for (int i = 0; i < ids.length; i++) {
			checkFolder(context, ids[i]);
		}
	}

	/**
	 * Throws the JSON-shaped 400 for a null id or one that fails the pattern. It does no database
	 * lookup, so a well-formed id of an object that does not exist passes.
	 */
	private void checkId(String someId) throws ServiceException {
		if (!isValidId(someId)) {
			throw new ServiceException(ERR_TARGETPHYSICALID_NULL, HttpServletResponse.SC_BAD_REQUEST, true);
		}
	}

	/**
	 * Only null is rejected here; splitIds returns null both for empty input and for a list with
	 * any malformed id, so both cases end as this 400.
	 */
	private void checkObjectList(String[] physicalIds) throws ServiceException {
		if (null == physicalIds) {
			final String message = "Bad request - ObjectIDs null or empty";
			_log.warning(message);
			throw new ServiceException(message, HttpServletResponse.SC_BAD_REQUEST);
		}
	}

	/**
	 * For a null list this reuses checkId(null), which always fails, so the caller gets the same
	 * target-not-valid error as for a bad single id.
	 */
	private void checkTargetList(String[] physicalIds) throws ServiceException {
		if (null == physicalIds) {
			checkId(null);
		}
	}

	/**
	 * Turns any exception into a no-cache error response. A ServiceException keeps its own status
	 * and string-error flag, and anything other than a ServiceException or UXException gets 500.
	 * Unless the message is flagged as a string error, it is wrapped as {"error": message}; for
	 * example RuntimeException("boom") becomes {"error":"boom"} with status 500.
	 */
	private Response manageException(Exception ex) {
		_log.log(Level.SEVERE, ex.getMessage(), ex);
		Response response = null;
		boolean isStringError = false;
		String errorMessage = ex.getLocalizedMessage();
		// The localized message is preferred; the plain message is used only when the localized
		// one is null or empty.
		if ((errorMessage == null) || (errorMessage.isEmpty())) {
			errorMessage = ex.getMessage(); // fall back when no localized
											// message is available
		}
		int errorStatus = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
		if (ex instanceof ServiceException) {
			final ServiceException smEx = (ServiceException) ex;
			isStringError = smEx.isStringError();
			errorStatus = smEx.getStatus();
		} else if (ex instanceof UXException) {

			final UXException ux = (UXException) ex;
			isStringError = true;
			// A UXException is answered with status 200 and a body of {"error": ...} built from
			// the exception's own error object, so the client sees the failure only through that
			// body.
			errorStatus = HttpServletResponse.SC_OK;
			JsonObjectBuilder tmp = ux.gerenateError();

			JsonObjectBuilder data = Json.createObjectBuilder();
			data.add("error", tmp);
			errorMessage = data.build().toString();
		}
		if (!isStringError) {
			JsonObjectBuilder errorObjectBuilder = Json.createObjectBuilder();
			// A null message becomes an empty string, because the jakarta.json builder rejects a
			// null string value.
			errorObjectBuilder.add("error", errorMessage == null ? "" : errorMessage);
			errorMessage = errorObjectBuilder.build().toString();
		}
		response = FolderNGServices.buildResponseWithNoCache(false, "", errorStatus, errorMessage);
		return response;
	}

	/**
	 * Gets the authenticated context and sets its application to VPLM. Any failure, including one
	 * from setApplication, becomes the translated 500 through BuildAuthentificationIssue, which
	 * always throws, so a context returned from here is never null.
	 */
	private Context authenticate(HttpServletRequest request, boolean isPlClient, String message) throws ServiceException {
		Context context = null;
		try {
			context = getAuthenticatedContext(request, isPlClient);
			context.setApplication(VPLM);
		} catch (Exception ex) {
			BuildAuthentificationIssue(request, message, ex);
		}

		return context;
	}

	/**
	 * Checks whether this object is a kind of (one of) the specified type(s)
	 * <p>
	 * Exceptions are masked by <code>false</code> result
	 *
	 * @param physicalId
	 *            the object to check
	 * @param types
	 *            the collection of type names
	 * @return true if and only if the object is a kind of any of the input
	 *         types
	 */
	private boolean isKindOf(Context ctx, String physicalId, Collection<String> types) {
		boolean result = false;
		try {
			// Only FrameworkException from the query is mapped to false here; runtime exceptions
			// still propagate to the caller.
			result = _isKindOf(ctx, physicalId, types);
		} catch (FrameworkException e) {
			result = false;
		}
		return result;
	}

	/**
	 * see {@link #isKindOf(Context, String, Collection)}
	 */
	private boolean _isKindOf(Context ctx, String physicalId, Collection<String> types) throws FrameworkException {
		boolean result = false;
		// An empty type collection skips the query and answers false.
		if (types.size() > 0) {
			final StringBuffer b = new StringBuffer();
			// Builds a parameterised MQL command with one placeholder per type plus one for the
			// dump separator. For the three FOLDER_TYPES it reads "print bus $1 select  $2 $3 $4
			// dump $5", with params [id, type.kindof[Workspace], type.kindof[Workspace Vault],
			// type.kindof[Personal Workspace], ","].
			b.append("print bus $1 select ");
			// Capacity covers the types plus the id and the separator.
			final List<CharSequence> params = new ArrayList<CharSequence>(types.size() + 2);
			params.add(physicalId);
			int i = 1;
			for (String type : types) {
				i++;
				b.append(" $" + i);
				params.add("type.kindof[" + type + "]");
			}
			i++;
			b.append(" dump $" + i);
			params.add(",");

			final String resString = MqlUtil.mqlCommand(ctx, b.toString(), params);
			// The dump prints one TRUE or FALSE per select, joined by the comma separator. The
			// loop stops at the first TRUE, so output such as FALSE,TRUE,FALSE gives true.
			final String[] resArray = resString.split(",");
			int index = 0;
			while (!result && (index < resArray.length)) {
				result = "TRUE".equalsIgnoreCase(resArray[index]);
				++index;
			}

		}
		return result;
	}

	/**
	 * Decides whether one header entry of the editor definition is shown. Each marker key in the
	 * entry adds a condition: _activeFolder needs isActive, _importCSV needs isCSV, _noTouch hides
	 * the entry in touch mode, _isCloud needs isCloud and _PAR needs isPAREnv[0] to be "true".
	 * Read-only mode reverses the test and keeps only entries that carry _readOnly. For example,
	 * an entry with only _isCloud is shown exactly when isCloud is true and readOnly is false.
	 */
	private boolean canShowElement(JsonObject json, boolean toTouch, boolean isActive, boolean isCSV, boolean isCloud, boolean isReadOnly, String[] isPAREnv) {
		boolean result = true;

		// Show activate button only if activate is true
		result = isActive || !json.containsKey("_activeFolder");
		// CSV import entries need isCSV, which getJSON also sets to true whenever activation is
		// forced.
		result = result && (isCSV || !json.containsKey("_importCSV"));
		// Hide no-touch elements when touch parameter is true
		result = result && (!toTouch || !json.containsKey("_noTouch"));
		// Show cloud only if parameter is true
		result = result && (isCloud || !json.containsKey("_isCloud"));
		// Show readonly
		result = result && (!isReadOnly || json.containsKey("_readOnly"));
		// Show PAR elements only in customized environment
		result = result && ("true".equals(isPAREnv[0]) || !json.containsKey("_PAR"));
		return result;
	}

	/**
	 * Creates one folder from the first entry of "members" only; later entries are ignored. kind
	 * defaults to Bookmark and description to an empty string. The body is
	 * {"results":[{"physicalid":id}]}, or {"results":[]} when members is empty.
	 */
	@Path("/create")
	@POST
	public Response createBookmark(@jakarta.ws.rs.core.Context HttpServletRequest request, String inputJson) throws Exception {
		ServiceWrapper wrapper = new ServiceWrapper() {
			@Override
			public Response execute(Context ctx) throws Exception {
				JsonObjectBuilder builderCreate = Json.createObjectBuilder();
				JsonArrayBuilder results = Json.createArrayBuilder();

				JsonObject json = JsonServices.getJsonObject(inputJson);
				JsonArray jsonArray = JsonServices.getArray(json, "members");

				if (jsonArray.size() > 0) {

					JsonObject firstObject = jsonArray.getJsonObject(0);
					String title = firstObject.getString("title", null);
					String description = firstObject.getString("description", "");
					String inherited = firstObject.getString("inherited", null);
					String parentId = firstObject.getString("parentId", null);
					String kind = firstObject.getString("kind", "Bookmark");

					// A given parentId must name an existing object before NewFolder runs; without
					// one nothing is checked and NewFolder receives null as the parent.
					if (null != parentId) {
						BusinessObject boParent = new BusinessObject(parentId);
						checkExist(ctx, boParent);
					}

					// CALL create method
					String createdId = FolderNGServices_newfolderService.NewFolder(ctx, parentId, null, title, description, inherited, kind);

					JsonObjectBuilder created = Json.createObjectBuilder();
					created.add("physicalid", createdId);
					results.add(created);
				}
				builderCreate.add("results", results);

				Response response = FolderNGServices.buildResponseWithNoCache(true, builderCreate.build().toString(), HttpServletResponse.SC_OK, "");
				return response;
			};
		};
		return callService(request, wrapper);
	}

	/**
	 * Returns the folder editor's command set. It loads BookmarkEditor.json, filters its headers
	 * through canShowElement, and returns them with the toolbar and ctxMenu sections unchanged.
	 * Only ServiceException is caught here, and the context is shut down in finally before the
	 * overall timer stops.
	 */
	@GET
	@Path("/toolsCommands")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getJSON(@jakarta.ws.rs.core.Context HttpServletRequest request, @QueryParam("touch") @DefaultValue("false") boolean toTouch, @QueryParam("activeFolder") @DefaultValue("false") boolean isActive, @QueryParam("importCSV") @DefaultValue("false") boolean isCSV, @QueryParam("readOnly") @DefaultValue("false") boolean isReadOnly, @QueryParam("customizedEnv") @DefaultValue("false") boolean activeCustomizedEnv) {

		// Start meassure Performance
		PCSObject psTime = PCSServices.start(null, "Get Command webService");

		Response response = null;
		Context ctx = null;
		try {
			// Step 1: authent
			ctx = authenticate(request, false, "get commands");

			boolean isCloud = false;
			// Cloud mode is on when the platform reports a cloud context or the ODT_FORCE_CLOUD
			// environment variable is exactly "true". If UINavigatorUtil.isCloud throws, the
			// environment test is skipped as well and isCloud stays false.
			final String envValue = System.getenv("ODT_FORCE_CLOUD");

			try {
				isCloud = UINavigatorUtil.isCloud(ctx) || "true".equals(envValue); // detect if these have access to cloud

			} catch (Exception e) {
				e.printStackTrace();
			}

			// Activation is forced by the activeFolder or customizedEnv parameter; only when
			// neither is set is the enforce expression consulted.
			boolean activateAnyway = isActive || activeCustomizedEnv;

			// The EnforceFolderObjectLink expression's value is read with a parameterised list
			// expr query. A failing query is swallowed and leaves activation off.
			if (!activateAnyway) {
				PCSObject psTime1 = PCSServices.start(ctx, "Check enforce value");

				String mqlCommand = "list expr $1 select $2 dump";

				String exprName = "EnforceFolderObjectLink";
				String pas = "value";

				// Call the mql command with the params
				try {
					String enforceValue = MqlUtil.mqlCommand(ctx, mqlCommand, new String[] { exprName, pas });
					// Boolean.parseBoolean accepts only "true" in any case, so a value such as
					// "yes" or "1" does not activate.
					activateAnyway = enforceValue != null && (Boolean.parseBoolean(enforceValue) == true);
				} catch (Exception e) {

				}
				PCSServices.stop(psTime1);

			}

			// Import entries are shown for importCSV=true or whenever activation was forced.
			boolean activateImport = isCSV || activateAnyway;

			// PAR
			String[] envValues = null;
			// canShowElement takes the PAR flag as a one-element array whose element is "true"
			// exactly when customizedEnv was requested.
			if (activeCustomizedEnv) {
				envValues = new String[] { "true" };
			} else {
				envValues = new String[] { "false" };
			}
			if (!activeCustomizedEnv && ContextHelper.isODTContext()) {
				envValues[0] = "false";
			}

			// Step 2: get data from JSON
			PCSObject psTimeLoad = PCSServices.start(ctx, "Load file");
			// The path is joined with the platform's separator, for example
			// resources/afr/BookmarkEditor.json on a Unix-like system, and the file is read
			// through PropertiesServices.
			JsonObject json = PropertiesServices.getJsonFile("resources" + File.separator + "afr" + File.separator + "BookmarkEditor.json");
			PCSServices.stop(psTimeLoad);

			JsonObject headers = json.getJsonObject("headers");

			JsonObjectBuilder finalheaders = Json.createObjectBuilder();
			// Each header value is cast to JsonObject, so the headers section must map names to
			// objects. An entry without an icon key is dropped even when every condition passes.
			for (Map.Entry<String, JsonValue> header : headers.entrySet()) {
				JsonObject value = (JsonObject) header.getValue();

				// Check if we can show this element or not
				if (canShowElement(value, toTouch, activateAnyway, activateImport, isCloud, isReadOnly, envValues) && value.containsKey("icon")) {
					finalheaders.add(header.getKey(), value);
				}
			}

			JsonObject toolbar = json.getJsonObject("toolbar");
			JsonArray ctxMenu = json.getJsonArray("ctxMenu");

			JsonObjectBuilder builder = Json.createObjectBuilder();
			builder.add("headers", finalheaders);
			builder.add("toolbar", toolbar);
			builder.add("ctxMenu", ctxMenu);

			response = FolderNGServices.buildResponseWithNoCache(true, builder.build().toString(), HttpServletResponse.SC_OK, "");

		} catch (ServiceException e) {
			response = manageException(e);
		} finally {
			ContextHelper.shutdownContext(ctx);
		}
		PCSServices.stop(psTime);
		return response;
	}

	@GET
	@Path("/roots")
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response ListFolder(@jakarta.ws.rs.core.Context HttpServletRequest request, @QueryParam("Owner") String owner, @QueryParam("CollabSpace") String collabSpace, @QueryParam("Type") String type) throws Exception {

		// Lists root folders filtered by owner, collaborative space and type, without select
		// predicates.
		_log.log(Level.FINE, "### ListFolder with Owner=" + owner + ", CollabSpace=" + collabSpace + ", Type=" + type);
		Response response = null;
		Context context = null;

		try {
			context = authenticate(request, true, "ListFolder");
			String validType = type;
			// A null Type is passed on as null, and All, Shared and Personal pass as given. Any
			// other value is logged and replaced by All; for example Type=Private becomes All.
			if ((type != null) && (!ALL.equals(type)) && (!"Shared".equals(type)) && (!"Personal".equals(type))) {
				_log.warning("Bad request - value of Type is not authorized, default is 'All'");
				validType = ALL;
			}
			JsonObject outputJson = FolderNGServices_folder.ListFolder(context, owner, collabSpace, validType, null, request);
			String resultJson = outputJson.toString();
			response = FolderNGServices.buildResponseWithNoCache(true, resultJson, HttpServletResponse.SC_OK, "");
			_log.exiting(this.getClass().getName(), "ListFolder");
			return response;
		} catch (Exception e) {
			response = manageException(e);
			return response;
		} finally {
			ContextHelper.shutdownContext(context);
		}
	}

	@POST
	@Path("/roots")
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response ListFolder(@jakarta.ws.rs.core.Context HttpServletRequest request, String data) throws Exception {

		// Same listing as the GET variant, but Owner, CollabSpace, Type and a select_predicate
		// array come from a JSON body, so the caller chooses the selectables returned; the Type
		// rule is identical.
		Response response = null;
		Context context = null;

		try {
			context = authenticate(request, true, "ListFolder");
			JsonObject json = JsonServices.getJsonObject(data);
			String owner = JsonServices.getString(json, "Owner");
			String collabSpace = JsonServices.getString(json, "CollabSpace");
			String type = JsonServices.getString(json, "Type");
			JsonArray array = JsonServices.getArray(json, "select_predicate");
			List<String> select_predicate = JsonServices.jsonArrayToList(array);
			_log.log(Level.FINE, "### ListFolder with Owner=" + owner + ", CollabSpace=" + collabSpace + ", Type=" + type);
			String validType = type;
			if ((type != null) && (!ALL.equals(type)) && (!"Shared".equals(type)) && (!"Personal".equals(type))) {
				_log.warning("Bad request - value of Type is not authorized, default is 'All'");
				validType = ALL;
			}
			JsonObject outputJson = FolderNGServices_folder.ListFolder(context, owner, collabSpace, validType, select_predicate, request);
			String resultJson = outputJson.toString();
			response = FolderNGServices.buildResponseWithNoCache(true, resultJson, HttpServletResponse.SC_OK, "");
			_log.exiting(this.getClass().getName(), "ListFolder");
			return response;
		} catch (Exception e) {
			response = manageException(e);
			return response;
		} finally {
			ContextHelper.shutdownContext(context);
		}
	}

	@Path("/getParentPath")
	@POST
	public Response getParentPath(@jakarta.ws.rs.core.Context HttpServletRequest req, String inputJson) throws Exception {
		_log.log(Level.FINE, "### Get properties of pointee with in the folder with Link Id=");
		// Runs inside callService, which handles authentication and context cleanup. The IDs array
		// is forwarded to getParentPath without validation here.
		ServiceWrapper wrapper = new ServiceWrapper() {
			@Override
			public Response execute(Context ctx) throws Exception {
				JsonObject json = JsonServices.getJsonObject(inputJson);
				JsonArray jsonArray = JsonServices.getArray(json, "IDs");

				Response response = FolderNGServices.buildResponseWithNoCache(true, FolderNGServices_folder.getParentPath(ctx, jsonArray, null, req).toString(), HttpServletResponse.SC_OK, "");
				return response;
			};
		};
		return callService(req, wrapper);
	}

	@POST
	@Path("/treeOrder")
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response getTreeOrder(@jakarta.ws.rs.core.Context HttpServletRequest req, String params) throws Exception {
		// Returns the order of the given IDs under parentFolderId as computed by
		// FolderNGServices_folder; neither the parent nor the ids are checked here.
		ServiceWrapper wrapper = new ServiceWrapper() {
			@Override
			public Response execute(Context ctx) throws Exception {

				JsonObject json = JsonServices.getJsonObject(params);
				String parentFolderId = JsonServices.getString(json, "parentFolderId");

				JsonArray arrayIds = JsonServices.getArray(json, "IDs");
				JsonObject jsonTree = FolderNGServices_folder.getTreeOrder(ctx, arrayIds, parentFolderId, req);

				String response = jsonTree.toString();
				Response responsetoSend = FolderNGServices.buildResponseWithNoCache(true, response, HttpServletResponse.SC_OK, "");
				return responsetoSend;
			}
		};
		return callService(req, wrapper);
	}

	@POST
	@Path("/checkConnectAccess")
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response getConnectAccess(@jakarta.ws.rs.core.Context HttpServletRequest req, String params) throws Exception {
		// Asks the folder service for the connect access of each id in IDs and returns its JSON
		// unchanged; the ids are not validated here.
		ServiceWrapper wrapper = new ServiceWrapper() {
			@Override
			public Response execute(Context ctx) throws Exception {

				JsonObject json = JsonServices.getJsonObject(params);
				JsonArray arrayIds = JsonServices.getArray(json, "IDs");
				JsonObject jsonTree = FolderNGServices_folder.getConnectAccess(ctx, arrayIds, req);

				String response = jsonTree.toString();
				Response responsetoSend = FolderNGServices.buildResponseWithNoCache(true, response, HttpServletResponse.SC_OK, "");
				return responsetoSend;
			}
		};
		return callService(req, wrapper);
	}

	@POST
	@Path("/AddBookmarkShortcut")
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response AddBookmarkShortcut(@jakarta.ws.rs.core.Context HttpServletRequest request, String data) throws Exception {

		// Reads input_physical_ids.sourceID as one id and input_physical_ids.targetID as an array
		// of one or more ids, then AddShortcuts links the source to each target.
		Response response = null;
		Context context = null;
		try {
			context = authenticate(request, true, "AddBookmarkShortcut");
			JsonObject outerObject = JsonServices.getJsonObject(data);
			JsonObject json = outerObject.getJsonObject("input_physical_ids");
			// get SourceID, which is unique
			String sourceId = json.getJsonString("sourceID").getString();
			// get TargetID, which can be 1 or more ids
			JsonArray targetIdsArr = JsonServices.getArray(json, "targetID");
			int targetIdSize = targetIdsArr.size();
			List<String> targetIdsList = JsonServices.jsonArrayToList(targetIdsArr);
			// An array of exactly the list's size is filled in place, and the ids keep their input
			// order.
			String[] targetIds = targetIdsList.toArray(new String[targetIdSize]);

			_log.log(Level.FINE, "### AddBookmarkShortcut" );
			JsonObject outputJson = FolderNGServices_folder.AddShortcuts(context, sourceId, targetIds, request);
			String resultJson = outputJson.toString();
			response = FolderNGServices.buildResponseWithNoCache(true, resultJson, HttpServletResponse.SC_OK, "");
			_log.exiting(this.getClass().getName(), "AddBookmarkShortcut");
			return response;
		}

		catch (Exception e) {
			response = manageException(e);
			return response;
		} finally {
			ContextHelper.shutdownContext(context);
		}
	}

	@POST
	@Path("/{physicalId}/folderTree")

	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response ListSubFolderTree(@jakarta.ws.rs.core.Context HttpServletRequest request, @PathParam("physicalId") String physicalId, String params) throws Exception {
		// Builds a folder tree below physicalId from a JSON body, where an empty body counts as
		// {}. expandList is a comma list of folders to expand, partialExpandList is an array of id
		// arrays, and explicitRoots is an optional list of roots. A non-empty isRoot marks a root
		// listing.
		_log.log(Level.FINE, "### ListSubFolder with physicalId=" + physicalId + " and expandList=" + params);
		Response response = null;
		Context context = null;
		try {

			context = authenticate(request, true, "ListFolderTree");

			JsonObject jsonObjectParams = null;
			if (params == null || params.trim().isEmpty()) {
				jsonObjectParams = JsonServices.getJsonObject("{}");
			} else {
				jsonObjectParams = JsonServices.getJsonObject(params);
			}

			String expandList = JsonServices.getString(jsonObjectParams, "expandList");
			// An expandList with any malformed id becomes null in splitIds, and so an empty
			// selection rather than an error.
			String[] expandListArray = splitIds(expandList);
			List<String> selectedFolders = expandListArray == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(expandListArray));

			List<List<String>> partialExpandList = new ArrayList<List<String>>();
			JsonArray jsonArray = JsonServices.getArray(jsonObjectParams, "partialExpandList");

			JsonArray explicitRoots = JsonServices.getArray(jsonObjectParams, "explicitRoots");
			List<String> explicitRootsList = null;
			if (null != explicitRoots) {
				explicitRootsList = JsonServices.getArrayToList(explicitRoots);
			}

			if (null != jsonArray) {
				Iterator<JsonValue> it = jsonArray.iterator();
				// Iterate over the JsonArray of partial expand list
				while (it.hasNext()) {
					JsonValue jsonValueInLevel1 = it.next();
					// Each element of partialExpandList is turned into its own string list by
					// getArrayToList, giving a list of lists.
					List<String> partialExpandListInLevel1 = JsonServices.getArrayToList(jsonValueInLevel1);
					partialExpandList.add(partialExpandListInLevel1);
				}

			}

			String level = JsonServices.getString(jsonObjectParams, "level");
			String isRoot = JsonServices.getString(jsonObjectParams, "isRoot");
			JsonObject refine = JsonServices.getJsonObject(jsonObjectParams, "refine");
			boolean isPersonal = jsonObjectParams.getBoolean("isPersonalFolder", false);

			boolean withDetails = false;
			// Read is parsed from the JSON text of the value: the boolean true gives true, while
			// the string "true" prints with its quotes and parses as false.
			JsonValue withDetailsV = JsonServices.getValue(jsonObjectParams, "Read");
			if (withDetailsV != null) {
				withDetails = Boolean.parseBoolean(withDetailsV.toString());
			}

			// Without isRoot, physicalId must be a well-formed folder id; with isRoot set,
			// physicalId is passed on unchecked.
			if (isRoot == null || isRoot.trim().isEmpty()) {
				checkId(physicalId);
				checkFolder(context, physicalId);
			}

			JsonObject outputJson = null;
			String resultJson = null;

			// The first root listing of a personal folder always takes the non-paged branch below,
			// even when Read is true.
			boolean specifcaseFirstTimeAndPersonnal = false;
			if ("true".equals(isRoot)) {
				if (isPersonal) {
					specifcaseFirstTimeAndPersonnal = true;
				}
			}
			if (withDetails && !specifcaseFirstTimeAndPersonnal) {
				// getInt throws when nresults or nextStart is absent or not a number, so a Read
				// request must carry both.
				Integer nresults = jsonObjectParams.getInt("nresults");
				String sortOrder = JsonServices.getString(jsonObjectParams, "sortOrder");
				String sortMode = JsonServices.getString(jsonObjectParams, "sortMode");
				Integer nextStart = jsonObjectParams.getInt("nextStart");

				FolderNGServices_folderRead folderRead = new FolderNGServices_folderRead();
				// The paging, sort and refine options reach the paged reader in a raw map keyed by
				// their JSON names.
				Map mapAddParams = new HashMap();
				mapAddParams.put("nresults", nresults);
				mapAddParams.put("sortOrder", sortOrder);
				mapAddParams.put("sortMode", sortMode);
				mapAddParams.put("nextStart", nextStart);
				mapAddParams.put("refine", refine);
				outputJson = folderRead.ListSubFolderByExpandList(context, physicalId, selectedFolders, partialExpandList, isRoot != null && !isRoot.trim().isEmpty(), mapAddParams, explicitRootsList, request);
				resultJson = outputJson.toString();
			} else {
				// The non-paged branch uses the level value instead of the paging options and also
				// passes the personal flag.
				outputJson = FolderNGServices_folder.ListSubFolderByExpandList(context, physicalId, selectedFolders, partialExpandList, level, isRoot != null && !isRoot.trim().isEmpty(), explicitRootsList, isPersonal, request);
				resultJson = outputJson.toString();
			}
			response = FolderNGServices.buildResponseWithNoCache(true, resultJson, HttpServletResponse.SC_OK, "");
			_log.exiting(this.getClass().getName(), "ListSubFolder");
			return response;
		} catch (Exception e) {
			response = manageException(e);
			return response;
		} finally {
			ContextHelper.shutdownContext(context);
		}
	}

	@GET
	@Path("/{physicalId}/folders")

	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response ListSubFolder(@jakarta.ws.rs.core.Context HttpServletRequest request, @PathParam("physicalId") String physicalId, @QueryParam("Level") String level) throws Exception {

		// Lists the subfolders of a folder down to Level, after the id and folder-type checks.
		_log.log(Level.FINE, "### ListSubFolder with physicalId=" + physicalId + " and Level=" + level);
		Response response = null;
		Context context = null;

		try {
			context = authenticate(request, true, "ListSubFolder");

			String validLevel = level;
			// Null and All pass as given, a positive number passes, and zero or a negative number
			// becomes "1". A non-numeric value makes Integer.parseInt throw, so Level=abc ends as
			// a 500 via manageException.
			if ((level != null) && (!ALL.equals(level)) && (Integer.parseInt(level) <= 0)) {
				_log.warning("Bad request - value of Level is not authorized, default is 1");
				validLevel = "1";
			}

			checkId(physicalId);
			checkFolder(context, physicalId);

			JsonObject outputJson = FolderNGServices_folder.ListSubFolder(context, physicalId, validLevel, request);
			String resultJson = outputJson.toString();
			response = FolderNGServices.buildResponseWithNoCache(true, resultJson, HttpServletResponse.SC_OK, "");
			_log.exiting(this.getClass().getName(), "ListSubFolder");
			return response;
		} catch (Exception e) {
			response = manageException(e);
			return response;
		} finally {
			ContextHelper.shutdownContext(context);
		}
	}

	@POST
	@Path("/path")
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response getPath(@jakarta.ws.rs.core.Context HttpServletRequest request, String data) throws Exception {

		// Returns breadcrumb paths for the comma-separated folderIds.
		Response response = null;
		Context context = null;
		try {
			context = authenticate(request, false, "getPath");
			// get IDs
			JsonObject json = JsonServices.getJsonObject(data);
			String folderIds = JsonServices.getString(json, "folderIds");

			// The list must be well formed as a whole, because one bad id makes splitIds return
			// null and checkTargetList reject the request.
			String[] folderIdArray = splitIds(folderIds);
			checkTargetList(folderIdArray);

			List<String> finalArray = new ArrayList<String>();
			// Ids that are not folders are only printed to standard output and dropped. For
			// folderIds "a1,b2" where b2 is not a folder, getFolderPath receives only a1.
			for (int i = 0; i < folderIdArray.length; i++) {
				String folderId = folderIdArray[i];
				try {
					checkId(folderId);
					checkFolder(context, folderId);
					finalArray.add(folderId);
				} catch (Exception ex) {
					System.out.println("Folder does not exist:" + folderId);
					// do nothing
				}
			}
			String[] finalIdList = finalArray.toArray(new String[0]);
			// If no id survives the loop, the request fails with 400 instead of asking for an
			// empty path list.
			if (finalIdList.length <= 0) {
				throw new ServiceException("Folder does not exist", HttpServletResponse.SC_BAD_REQUEST);
			}

			JsonObject breadcrumb = FolderNGServices_folder.getFolderPath(context, finalIdList, request);
			String resultJson = breadcrumb.toString();
			response = FolderNGServices.buildResponseWithNoCache(true, resultJson, HttpServletResponse.SC_OK, "");
			_log.exiting(this.getClass().getName(), "getPath");
			return response;

		} catch (Exception e) {
			response = manageException(e);
			return response;
		} finally {
			ContextHelper.shutdownContext(context);
		}
	}

	@POST
	@Path("/checkCount")
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response CountTotalRelationship(@jakarta.ws.rs.core.Context HttpServletRequest request, String data) throws Exception {

		_log.log(Level.FINE, "### CountTotalRelationship with physicalId=" + data);
		// Sums the relationship counts reported for each id in physicalIds. The ids must be well
		// formed but are not checked for existence or type.
		Response response = null;
		Context context = null;

		try {
			context = authenticate(request, true, "CountTotalRelationship");
			JsonObject json = JsonServices.getJsonObject(data);
			String physicalIds = JsonServices.getString(json, "physicalIds");
			String[] objectIdArray = splitIds(physicalIds);
			checkObjectList(objectIdArray);
			int totalRelation = 0;
			for (int i = 0; i < objectIdArray.length; i++) {
				totalRelation = totalRelation + FolderNGServices_folder.CountTotalRelationship(context, objectIdArray[i]);

			}

			// The body is the bare integer as text rather than a JSON object; for example counts
			// of 2 and 5 give the body 7.
			String resultInt = Integer.toString(totalRelation);
			response = FolderNGServices.buildResponseWithNoCache(true, resultInt, HttpServletResponse.SC_OK, "");
			_log.exiting(this.getClass().getName(), "CountTotalRelationship");
			return response;

		} catch (Exception e) {
			response = manageException(e);
			return response;
		} finally {
			ContextHelper.shutdownContext(context);
		}
	}

	@POST
	@Path("/{TargetPhysicalId}")
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response CopyFolder(@jakarta.ws.rs.core.Context HttpServletRequest request, @PathParam("TargetPhysicalId") String targetPhysicalId, String physicalIds,@QueryParam("SecurityContext") String securityContext) throws Exception {
		// Copies the listed folders under TargetPhysicalId with cut set to false, passing the
		// body's prefix and suffix to the copy service.
		_log.log(Level.FINE, "### CopyFolder with physicalId=" + physicalIds + " and TargetPhysicalId=" + targetPhysicalId + " and SecurityContext "+securityContext);
		Response response = null;
		Context context = null;
		try {
			context = authenticate(request, true, "CopyFolder");
			
			// An optional SecurityContext switches the context role before anything else, gaining
			// the ctx:: prefix when it lacks one; for example Role.Org.Space becomes
			// ctx::Role.Org.Space.
			if (securityContext != null) {
				String lCtx = securityContext;
				if (lCtx.startsWith("ctx::") == false) {
					lCtx = "ctx::" + lCtx;
				}
				_log.log(Level.FINE, "### resetRole with lCtx= " + lCtx);
				context.resetRole(lCtx);
			}
			
			JsonObject json = JsonServices.getJsonObject(physicalIds);
			String objectIds = JsonServices.getString(json, "physicalIds");
			String[] objectIdArray = splitIds(objectIds);
			checkObjectList(objectIdArray);

			// Content is copied deeply unless withContent is present in the body.
			boolean deepCopy = true;
			JsonValue withContent = JsonServices.getValue(json, "withContent");
			if (null != withContent) {

				// Only a value identical to the JsonValue.TRUE constant keeps the deep copy;
				// false, a string or a number turn it off.
				deepCopy = (withContent == JsonValue.TRUE);
			}

			String targetId = targetPhysicalId;
			// The path parameter is compared with the literal text null, which selects a copy with
			// no parent and skips all target validation.
			if (targetPhysicalId.equals("null")) {
				targetId = null;
			} else {

				// A real target must be well formed, exist and be a folder, checked in that order
				// so that each failure gets its own message.
				checkId(targetPhysicalId);
				BusinessObject parent = new BusinessObject(targetPhysicalId);
				checkExist(context, parent);
				checkFolder(context, targetId);

			}
			JsonObject resultJsonObj = FolderNGServices_folder.CopyCutPasteFolder(context, objectIdArray, targetId, JsonServices.getString(json, "prefix"), JsonServices.getString(json, "suffix"), false, deepCopy, request);

			String resultJson = resultJsonObj.toString();
			response = FolderNGServices.buildResponseWithNoCache(true, resultJson, HttpServletResponse.SC_OK, "");
			_log.exiting(this.getClass().getName(), "CopyFolder");
			return response;
		}

		catch (Exception e) {
			response = manageException(e);
			return response;
		} finally {
			ContextHelper.shutdownContext(context);
		}
	}

	@PUT
	@Path("/{TargetPhysicalId}")
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response MoveFolder(@jakarta.ws.rs.core.Context HttpServletRequest request, @PathParam("TargetPhysicalId") String targetPhysicalId, String physicalIds) throws Exception {
		// Moves the listed folders under the target by calling the copy-cut service with cut and
		// deep both true and no prefix or suffix. Unlike CopyFolder there is no literal null
		// target and no role switch.
		_log.log(Level.FINE, "### MoveFolder with physicalId=" + physicalIds + " and TargetPhysicalId=" + targetPhysicalId);

		Response response = null;
		Context context = null;

		try {
			context = authenticate(request, true, "MoveFolder");
			JsonObject json = JsonServices.getJsonObject(physicalIds);
			String objectIds = JsonServices.getString(json, "physicalIds");
			String[] objectIdArray = splitIds(objectIds);
			checkObjectList(objectIdArray);

			// The target must be well formed, exist and be a folder before anything is moved.
			checkId(targetPhysicalId);
			BusinessObject parent = new BusinessObject(targetPhysicalId);
			checkExist(context, parent);
			checkFolder(context, targetPhysicalId);

			JsonObject resultJsonObj = FolderNGServices_folder.CopyCutPasteFolder(context, objectIdArray, targetPhysicalId, "", "", true, true, request);
			String resultJson = resultJsonObj.toString();

			// The service reports a name clash inside its result JSON. Any occurrence of
			// FAILED_UNIQUE_TNR in the text turns the answer into a 400, and the result JSON is
			// not sent even if it lists other items.
			if (resultJson.indexOf("FAILED_UNIQUE_TNR") >= 0) {
				throw new ServiceException(MSG_TNR_NOTUNIQUE, HttpServletResponse.SC_BAD_REQUEST, true);
			}

			response = FolderNGServices.buildResponseWithNoCache(true, resultJson, HttpServletResponse.SC_OK, "");
			_log.exiting(this.getClass().getName(), "MoveFolder");
			return response;

		} catch (Exception e) {
			response = manageException(e);
			return response;
		} finally {
			ContextHelper.shutdownContext(context);
		}
	}

	@GET
	@Path("/{physicalId}/properties")
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response getProperties(@jakarta.ws.rs.core.Context HttpServletRequest request, @PathParam("physicalId") String physicalId) throws Exception {
		// Returns the properties of one folder after the id and folder-type checks.
		_log.log(Level.FINE, "### getProperties with physicalId=" + physicalId);

		Response response = null;
		Context context = null;
		try {
			context = authenticate(request, true, "getProperties");
			checkId(physicalId);
			checkFolder(context, physicalId);

			JsonObject outputJson = FolderNGServices_folder.getFolderProperties(context, physicalId, request);
			String resultJson = outputJson.toString();
			response = FolderNGServices.buildResponseWithNoCache(true, resultJson, HttpServletResponse.SC_OK, "");
			_log.exiting(this.getClass().getName(), "getProperties");
			return response;
		} catch (Exception e) {
			response = manageException(e);
			return response;
		} finally {
			ContextHelper.shutdownContext(context);
		}
	}

	@POST
	@Path("/{physicalId}/update")
	@Consumes({ MediaType.APPLICATION_JSON, "application/ds-json" })
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response setProperties(@jakarta.ws.rs.core.Context HttpServletRequest request, @PathParam("physicalId") String physicalId, String physicalIds) throws Exception {
		// Updates a folder from a flat JSON object of property names and values; the body
		// parameter holds that object despite its name.
		_log.log(Level.FINE, "### setProperties with physicalId=" + physicalId + ", and inputPropertiesJsonStr=" + physicalIds);
		Response response = null;
		Context context = null;

		try {
			context = authenticate(request, true, "setProperties");
			checkId(physicalId);
			checkFolder(context, physicalId);

			JsonObject json = JsonServices.getJsonObject(physicalIds);
			// keys that are not updated
			StringList list = new StringList(new String[] { "count", "created", "icon", "id", "modified", "policy", "type", "revision" });
			Map<String, String> map = new HashMap<String, String>();
			json.forEach((key, value) -> {
				if (!list.contains(key)) {
					// Each remaining value is converted to text by JsonServices.getString; a
					// JsonObject holds each name once, so no key is overwritten.
					map.put(key, JsonServices.getString(value));
				}
			});

			JsonObject outputJson = FolderNGServices_folder.setFolderProperties(context, physicalId, map, request);
			String resultJson = outputJson.toString();
			response = FolderNGServices.buildResponseWithNoCache(true, resultJson, HttpServletResponse.SC_OK, "");
			_log.exiting(this.getClass().getName(), "setProperties");
			return response;
		}

		catch (Exception e) {
			response = manageException(e);
			return response;
		} finally {
			ContextHelper.shutdownContext(context);
		}
	}

	@POST
	@Path("/favoritesInformation")
	@Consumes({ MediaType.APPLICATION_JSON, "application/ds-json" })
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response getBookmarksInfoForFavorites(@jakarta.ws.rs.core.Context HttpServletRequest req, String data) throws Exception {
		_log.entering(this.getClass().getName(), "getBookmarksInfoForFavorites");

		// Looks up favourites information for the ids in physicalids.
		ServiceWrapper wrapper = new ServiceWrapper() {
			@Override
			public Response execute(Context ctx) throws Exception {
				JsonObject json = JsonServices.getJsonObject(data);
				JsonArray ids = json.getJsonArray("physicalids");
				JsonArrayBuilder builder = Json.createArrayBuilder();
				for (int i = 0; i < ids.size(); i++) {
					String physicalid = ids.getString(i);
					try {
						// An id that fails checkId is logged and skipped instead of failing the
						// request, so only well-formed ids are forwarded.
						checkId(physicalid);
						builder.add(physicalid);
					} catch (ServiceException ex) {
						_log.info("invalid id :" + physicalid);
					}
				}

				String resultJson = FolderNGServices_folder.getBookmarksInfoForFavorites(ctx, builder.build(), req).toString();
				Response response = FolderNGServices.buildResponseWithNoCache(true, resultJson, HttpServletResponse.SC_OK, "");
				_log.exiting(this.getClass().getName(), "getBookmarksInfoForFavorites");
				return response;
			};
		};
		return callService(req, wrapper);
	}

	// 3. Methods for Contents

	@GET
	@Path("/{physicalId}/ContentProperties")
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response getContentProperties(@jakarta.ws.rs.core.Context HttpServletRequest req, @PathParam("physicalId") String physicalId) throws Exception {
		_log.log(Level.FINE, "### getContentProperties with physicalId=" + physicalId);
		// The id only needs to be well formed, with no folder check, since the target can be any
		// content object; null is passed as the select predicate list.
		ServiceWrapper wrapper = new ServiceWrapper() {
			@Override
			public Response execute(Context ctx) throws Exception {
				checkId(physicalId);
				String resultJson = FolderNGServices_content.getContentProperties(ctx, physicalId, null, req).toString();
				Response response = FolderNGServices.buildResponseWithNoCache(true, resultJson, HttpServletResponse.SC_OK, "");
				_log.exiting(this.getClass().getName(), "getContentProperties");
				return response;
			};
		};
		return callService(req, wrapper);
	}

	@POST
	@Path("/{physicalId}/ContentProperties")
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response getContentProperties(@jakarta.ws.rs.core.Context HttpServletRequest request, @PathParam("physicalId") String physicalId, String data) throws Exception {
		// Same as the GET form but takes a select_predicate list from the body, and authenticates
		// and shuts down the context itself instead of going through callService.
		_log.log(Level.FINE, "### getContentProperties with physicalId=" + physicalId);
		Response response = null;
		Context context = null;
		try {
			context = authenticate(request, true, "getContentProperties");
			checkId(physicalId);

			JsonObject json = JsonServices.getJsonObject(data);
			JsonArray array = JsonServices.getArray(json, "select_predicate");
			List<String> select_predicate = JsonServices.jsonArrayToList(array);
			JsonObject info = FolderNGServices_content.getContentProperties(context, physicalId, select_predicate, request);
			String resultJson = info.toString();
			response = FolderNGServices.buildResponseWithNoCache(true, resultJson, HttpServletResponse.SC_OK, "");
			_log.exiting(this.getClass().getName(), "getContentProperties");
			return response;
		} catch (Exception e) {
			response = manageException(e);
			return response;
		} finally {
			ContextHelper.shutdownContext(context);
		}
	}

	// note that getContent API may return some strange objects, like ...
	// SubBookmarks
	@POST
	@Path("/{physicalId}/getContent")
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response ListContent(@jakarta.ws.rs.core.Context HttpServletRequest request, @PathParam("physicalId") String physicalId, @QueryParam("filter") @DefaultValue("false") boolean filter, String data) throws Exception {

		// Lists the content of a folder. exceptIds names objects to leave out and select_predicate
		// the selectables, both read from the body, while the filter query flag is passed on to
		// ListContent.
		_log.log(Level.FINE, "### ListContent with physicalId=" + physicalId);
		Response response = null;
		Context context = null;

		try {
			context = authenticate(request, true, "ListContent");
			JsonObject json = JsonServices.getJsonObject(data);
			String jsonContent = JsonServices.getString(json, "Content");
			_log.log(Level.FINE, "### ListContent with Content=" + jsonContent);
			// param : "select_predicate"
			JsonArray array = JsonServices.getArray(json, "select_predicate");
			List<String> jsonExceptIDs = JsonServices.getArrayToList(json, "exceptIds");
			List<String> select_predicate = JsonServices.jsonArrayToList(array);
			String validContent = jsonContent;
			// Content must be Content or All and a null value passes as null; any other value is
			// logged and replaced, so Content=Folders becomes Content.
			if ((jsonContent != null) && (!"Content".equals(jsonContent)) && (!ALL.equals(jsonContent))) {
				_log.warning("Bad request - value of Content is not authorized, default is Content");
				validContent = "Content";
			}

			checkId(physicalId);
			checkFolder(context, physicalId);

			JsonObject outputJson = FolderNGServices_content.ListContent(context, physicalId, validContent, jsonExceptIDs, select_predicate, filter, request);
			String resultJson = outputJson.toString();

			response = FolderNGServices.buildResponseWithNoCache(true, resultJson, HttpServletResponse.SC_OK, "");
			_log.exiting(this.getClass().getName(), "ListContent");
			return response;
		} catch (Exception e) {
			response = manageException(e);
			return response;
		} finally {
			ContextHelper.shutdownContext(context);
		}
	}

	@GET
	@Path("/settings")
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response getSettings(@jakarta.ws.rs.core.Context HttpServletRequest request) {
		// Answers {"modeler": ..., "personal": ...} with the active modeler name and whether
		// personal bookmarks are enabled; no object id is involved.
		Response response = null;
		Context context = null;

		try {
			context = authenticate(request, false, "getSettings");
			String modeler = ENOPADActiveModelerInfoWrapper.getInstance().getActiveModeler(context);
			boolean personal = FolderNGServices.isPersonalBookmarkActives(context);

			JsonObjectBuilder builder = Json.createObjectBuilder();

			builder.add("modeler", modeler);
			builder.add("personal", personal);

			response = FolderNGServices.buildResponseWithNoCache(true, builder.build().toString(), HttpServletResponse.SC_OK, "");
			return response;
		} catch (Exception e) {
			response = manageException(e);
			return response;
		} finally {
			ContextHelper.shutdownContext(context);
		}
	}

	// note that getContent API may return some strange objects, like ...
	// SubBookmarks
	@GET
	@Path("/{physicalId}/content")
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response ListContent(@jakarta.ws.rs.core.Context HttpServletRequest request, @PathParam("physicalId") String physicalId, @QueryParam("Content") String jsonContent) throws Exception {
		// Query-string form of ListContent with the same Content rule; it passes no exclusions, no
		// select predicates and filter false.
		_log.log(Level.FINE, "### ListContent with physicalId=" + physicalId + " and Content=" + jsonContent);
		Response response = null;
		Context context = null;

		try {
			context = authenticate(request, true, "ListContent");

			String validContent = jsonContent;
			if ((jsonContent != null) && (!"Content".equals(jsonContent)) && (!ALL.equals(jsonContent))) {
				_log.warning("Bad request - value of Content is not authorized, default is Content");
				validContent = "Content";
			}

			checkId(physicalId);
			checkFolder(context, physicalId);

			JsonObject outputJson = FolderNGServices_content.ListContent(context, physicalId, validContent, null, null, false, request);
			String resultJson = outputJson.toString();

			response = FolderNGServices.buildResponseWithNoCache(true, resultJson, HttpServletResponse.SC_OK, "");
			_log.exiting(this.getClass().getName(), "ListContent");
			return response;
		} catch (Exception e) {
			response = manageException(e);
			return response;
		} finally {
			ContextHelper.shutdownContext(context);
		}
	}

	@POST
	@Path("/{physicalId}/content")
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response AddContent(@jakarta.ws.rs.core.Context HttpServletRequest request, @PathParam("physicalId") String physicalId, String data) throws Exception {
		_log.log(Level.FINE, "### AddContent with physicalId=" + physicalId + " and ObjectIDs=" + data);
		// Adds authentication and context cleanup around addContent, which is protected and takes
		// a ready context, so a subclass can reuse the checks and the add with its own context.
		Response response = null;
		Context context = null;

		try {
			context = authenticate(request, true, "AddContent");
			response = addContent(context, physicalId, data);

			return response;
		} catch (Exception e) {
			response = manageException(e);
			return response;
		} finally {
			ContextHelper.shutdownContext(context);
		}
	}

	/**
	 * Checks the folder in three steps (well-formed id, existing object, folder type) before
	 * reading IDs. Every id in the comma list must be well formed, or the whole request is
	 * rejected. The JSON from BookmarkAPIs.AddContent is returned as is.
	 */
	protected Response addContent(Context context, String physicalId, String data) throws Exception {

		checkId(physicalId);
		BusinessObject bo = new BusinessObject(physicalId);
		checkExist(context, bo);
		checkFolder(context, physicalId);

		JsonObject json = JsonServices.getJsonObject(data);
		String objectIds = JsonServices.getString(json, "IDs");
		String[] objectIdArray = splitIds(objectIds);
		checkObjectList(objectIdArray);

		JsonObject resultJson = BookmarkAPIs.AddContent(context, physicalId, objectIdArray);
		String resultJsonStr = resultJson.toString();
		Response response = FolderNGServices.buildResponseWithNoCache(true, resultJsonStr, HttpServletResponse.SC_OK, "");
		_log.exiting(this.getClass().getName(), "AddContent");
		return response;
	}

	@POST
	@Path("/{physicalId}/removecontent")
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response RemoveContent(@jakarta.ws.rs.core.Context HttpServletRequest request, @PathParam("physicalId") String physicalId, String data) throws Exception {
		// Removes the comma-listed IDs from the folder in the path, after the folder checks.
		_log.log(Level.FINE, "### RemoveContent with physicalId=" + physicalId + " and ObjectIDs=" + data);
		Response response = null;
		Context context = null;

		try {
			context = authenticate(request, true, "RemoveContent");
			checkId(physicalId);
			checkFolder(context, physicalId);
			JsonObject jsonInput = JsonServices.getJsonObject(data);
			String objectIds = JsonServices.getString(jsonInput, "IDs");
			String isLinkedFolder = JsonServices.getString(jsonInput, "isLinkedFolder");
			String[] objectIdArray = splitIds(objectIds);
			checkObjectList(objectIdArray);

			JsonObject outputJson = null;
			// The comparison is case-sensitive: only "TRUE" removes the ids as shortcuts through
			// RemoveShortcut, while "true" or absence detaches them as content through
			// BookmarkAPIs.RemoveContent.
			if (isLinkedFolder != null && isLinkedFolder.equals("TRUE")) {
				outputJson = FolderNGServices_folder.RemoveShortcut(context, physicalId, objectIdArray);
			} else {
				outputJson = BookmarkAPIs.RemoveContent(context, physicalId, objectIdArray);
			}

			String resultJson = outputJson.toString();
			response = FolderNGServices.buildResponseWithNoCache(true, resultJson, HttpServletResponse.SC_OK, "");
			_log.exiting(this.getClass().getName(), "RemoveContent");
			return response;
		} catch (Exception e) {
			response = manageException(e);
			return response;
		} finally {
			ContextHelper.shutdownContext(context);
		}
	}

	@POST
	@Path("/removecontent")
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response RemoveContent(@jakarta.ws.rs.core.Context HttpServletRequest request, String data) throws Exception {
		// Removes one object, ObjectID, from each folder in the comma-listed FolderIDs.
		_log.log(Level.FINE, "### RemoveContent from several folders with ObjectIDs & FolderIDs =" + data);
		Response response = null;
		Context context = null;

		try {
			context = authenticate(request, true, "RemoveContent");
			JsonObject jsonInput = JsonServices.getJsonObject(data);

			String objectId = JsonServices.getString(jsonInput, "ObjectID");
			checkId(objectId);

			String folderIds = JsonServices.getString(jsonInput, "FolderIDs");
			String[] folderIdArray = splitIds(folderIds);
			// Every folder id must be well formed and a folder; the first that is not fails the
			// request before the removal call.
			checkFolders(context, folderIdArray);

			JsonObject output = BookmarkAPIs.RemoveContent(context, folderIdArray, objectId);

			String resultJson = output.toString();
			response = FolderNGServices.buildResponseWithNoCache(true, resultJson, HttpServletResponse.SC_OK, "");
			_log.exiting(this.getClass().getName(), "RemoveContent");
			return response;
		} catch (Exception e) {
			response = manageException(e);
			return response;
		} finally {
			ContextHelper.shutdownContext(context);
		}
	}

	@PUT
	@Path("/{TargetFolderId}/content")
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response MoveContent(@jakarta.ws.rs.core.Context HttpServletRequest request, @PathParam("TargetFolderId") String targetFolderId, String data) throws Exception {

		// Moves IDs from SourceFolderId to the folder in the path.
		_log.log(Level.FINE, "### MoveContent with TargetFolderId=" + targetFolderId + " , ObjectIDs=" + data);
		Response response = null;
		Context context = null;

		try {
			context = authenticate(request, true, "MoveContent");
			// The target is checked for form, existence and folder type; the source below is
			// checked only for form and folder type.
			checkId(targetFolderId);
			BusinessObject businessObject = new BusinessObject(targetFolderId);
			checkExist(context, businessObject);
			checkFolder(context, targetFolderId);

			JsonObject jsonInput = JsonServices.getJsonObject(data);
			String objectIds = JsonServices.getString(jsonInput, "IDs");
			String[] objectIdArray = splitIds(objectIds);
			checkObjectList(objectIdArray);

			// getString without a default throws when SourceFolderId is absent or not a string,
			// and manageException reports that as a 500.
			String sourcefolderId = jsonInput.getString("SourceFolderId");

			checkId(sourcefolderId);

			checkFolder(context, sourcefolderId);

			JsonObject output = FolderNGServices_content.MoveContent(context, targetFolderId, objectIdArray, sourcefolderId, request);

			String resultJson = output.toString();

			response = FolderNGServices.buildResponseWithNoCache(true, resultJson, HttpServletResponse.SC_OK, "");
			_log.exiting(this.getClass().getName(), "MoveContent");
			return response;
		} catch (Exception e) {
			response = manageException(e);
			return response;
		} finally {
			ContextHelper.shutdownContext(context);
		}
	}

	private static boolean isValidId(String id) {
		// Null is rejected before matching, and matches() requires the whole string to fit the
		// pattern.
		return (id != null) && _physicalOrMatrixId.matcher(id).matches();
	}

	/**
	 * Split the list of ObjectIds which is a comma separate string, and return as an aray,
	 * or null if the list is empty or one id is not valid
	 */
	private static String[] splitIds(String ids) {
		String[] result = null;
		if (ids != null && !ids.isEmpty()) {
			// String.split drops trailing empty strings, so "a1,b2," gives [a1, b2], while an
			// inner empty entry such as "a1,,b2" fails isValidId.
			String[] array = ids.split(",");
			result = array;
			for (int i = 0; i < array.length; i++) {
				// One bad entry discards the whole list rather than only itself; for example
				// "a1,zz" gives null.
				if (!isValidId(array[i])) {
					result = null;
					break;
				}
			}
		}
		return result;
	}

	// 4. Methods for Parent Folder

	@GET
	@Path("/{physicalId}/parent")
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response getParent(@jakarta.ws.rs.core.Context HttpServletRequest request, @PathParam("physicalId") String physicalId) throws Exception {

		// Returns the parent of a folder; physicalId must be well formed and a folder.
		_log.log(Level.FINE, "### getParent with physicalId=" + physicalId);
		Response response = null;
		Context context = null;

		try {
			context = authenticate(request, true, "getParent");
			checkId(physicalId);
			checkFolder(context, physicalId);

			JsonObject output = FolderNGServices_folder.getParent(context, physicalId);
			String resultJson = output.toString();
			response = FolderNGServices.buildResponseWithNoCache(true, resultJson, HttpServletResponse.SC_OK, "");
			_log.exiting(this.getClass().getName(), "ListContent");
			return response;
		} catch (Exception e) {
			response = manageException(e);
			return response;
		} finally {
			ContextHelper.shutdownContext(context);
		}
	}

	@PUT
	@Path("/{physicalId}/replacebycontent")
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response replaceByContent(@jakarta.ws.rs.core.Context HttpServletRequest request, @PathParam("physicalId") String physicalId, String data) throws Exception {
		// Removes IDsRemoved from the folder and adds IDsAdded through replaceByContent.
		_log.log(Level.FINE, "### Replace content from Bookmark=" + physicalId + " and ObjectIDs=" + data);
		Response response = null;
		Context context = null;

		try {
			context = authenticate(request, true, "replaceByContent");
			checkId(physicalId);
			checkFolder(context, physicalId);
			JsonObject jsonInput = JsonServices.getJsonObject(data);
			String objectIdRemove = JsonServices.getString(jsonInput, "IDsRemoved");
			String[] objectIdArrayRemove = splitIds(objectIdRemove);
			// Both lists are required and must be fully well formed, so a request that only adds
			// or only removes is rejected here with 400.
			checkObjectList(objectIdArrayRemove);
			String objectIdAdd = JsonServices.getString(jsonInput, "IDsAdded");
			String[] objectIdArrayAdd = splitIds(objectIdAdd);
			checkObjectList(objectIdArrayAdd);
			JsonObject outputJson = FolderNGServices_content.replaceByContent(context, physicalId, objectIdArrayRemove, objectIdArrayAdd, request);
			String resultJson = outputJson.toString();

			response = FolderNGServices.buildResponseWithNoCache(true, resultJson, HttpServletResponse.SC_OK, "");
			_log.exiting(this.getClass().getName(), "replaceByContent");
			return response;
		} catch (Exception e) {
			response = manageException(e);
			return response;
		} finally {
			ContextHelper.shutdownContext(context);
		}
	}

	@POST
	@Path("/{physicalId}/filterFolder")
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response filterFolder(@jakarta.ws.rs.core.Context HttpServletRequest request, @PathParam("physicalId") String physicalId, String data) throws Exception {
		_log.log(Level.FINE, "### filter with physicalId=" + physicalId + " and ObjectIDs=" + data);
		Response response = null;
		Context context = null;
		try {
			// The empty message only labels the log entry if authentication fails.
			context = authenticate(request, true, "");
			JsonObject jsonInput = JsonServices.getJsonObject(data);
			String objectIds = JsonServices.getString(jsonInput, "IDs");
			String[] stringArray = splitIds(objectIds);
			// Passes the comma-listed IDs and the folder id to getFilteredData and returns its
			// JSON; the id list must be fully well formed.
			checkObjectList(stringArray);

			// physicalId is not validated.
			JsonObject outputJsonObj = FolderNGServices_contentRead.getFilteredData(context, physicalId, Arrays.asList(stringArray));

			String resultJson = outputJsonObj.toString();
			response = FolderNGServices.buildResponseWithNoCache(true, resultJson, HttpServletResponse.SC_OK, "");
			_log.exiting(this.getClass().getName(), "filterFolder");
			return response;
		} catch (Exception e) {
			response = manageException(e);
			return response;
		} finally {
			ContextHelper.shutdownContext(context);
		}
	}

	@Path("/{physicalId}/getRelatedBookmarks")
	@GET
	public Response getRelatedBookmarks(@jakarta.ws.rs.core.Context HttpServletRequest req, @PathParam("physicalId") String physicalId) throws Exception {
		_log.log(Level.FINE, "### Get properties of pointee with in the folder with Link Id=" + physicalId);
		ServiceWrapper wrapper = new ServiceWrapper() {
			@Override
			public Response execute(Context ctx) throws Exception {
				// The id only has to be well formed and may be of any type, since no folder check
				// is made.
				checkId(physicalId);
				Response response = FolderNGServices.buildResponseWithNoCache(true, FolderNGServices_folder.getRelatedBookmarks(ctx, physicalId, null, req).toString(), HttpServletResponse.SC_OK, "");
				return response;
			};
		};
		return callService(req, wrapper);
	}

	/**
	 * Download API for Folders
	 */

	@POST
	@Path("/FolderDownloadPost")
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response FolderDownloadPost(@jakarta.ws.rs.core.Context HttpServletRequest request, String data) throws Exception {

		_log.log(Level.FINE, "### FolderDownload with FolderIDs =" + data);
		Response response = null;
		Context context = null;
		try {
			// The folder id comes from the body's physicalId and is checked only for form, not for
			// type. The body's FCSurl is passed to FolderDownloadNew as given.
			context = authenticate(request, true, "FolderDownloadPost");
			JsonObject jsonObject = JsonServices.getJsonObject(data);
			String folderId = JsonServices.getString(jsonObject, "physicalId");

			checkId(folderId);

			JsonObject output = FolderNGServices_folder.FolderDownloadNew(context, folderId, JsonServices.getString(jsonObject, "FCSurl"), request);
			String resultJson = output.toString();
			response = FolderNGServices.buildResponseWithNoCache(true, resultJson, HttpServletResponse.SC_OK, "");
			_log.exiting(this.getClass().getName(), "FolderDownload");
			return response;
		} catch (Exception e) {
			response = manageException(e);
			return response;
		} finally {
			ContextHelper.shutdownContext(context);
		}
	}

	@POST
	@Path("/{physicalId}/cloudViewContent")
	@Produces({ MediaType.APPLICATION_JSON, "application/ds-json" })
	public Response getCloudViewContent(@jakarta.ws.rs.core.Context HttpServletRequest request, @PathParam("physicalId") String physicalId, @QueryParam("filter") @DefaultValue("false") boolean filter,
			@QueryParam("bookmarks") @DefaultValue("true") boolean bookmarks, String data) throws Exception {
		// Expands a folder for the cloud view. select_object lists the selectables (an absent
		// array gives an empty list); bookmarks (default true) and filter come from the query.
		_log.log(Level.FINE, "### ListContent with physicalId=" + physicalId);

		ServiceWrapper wrapper = new ServiceWrapper() {
			@Override
			public Response execute(Context ctx) throws Exception {
				_log.log(Level.FINE, "### ListContent with Bookmarks=" + bookmarks);
				JsonObject json = JsonServices.getJsonObject(data);
				JsonArray array = JsonServices.getArray(json, "select_object");

				List<String> selectObjects = new ArrayList<String>();
				if (array != null) {
					for (int i = 0; i < array.size(); i++) {
						// Each select_object entry must be a JSON string, because getString casts
						// it.
						selectObjects.add(array.getString(i));
					}
				}
				checkId(physicalId);
				// Is bookmark
				_log.log(Level.FINE, "Check if it is a bookmark");
				// The folder must be well formed and a folder before expandBookmark runs.
				checkFolder(ctx, physicalId);
				_log.log(Level.FINE, "Check bookmark done");
				// Call new API
				JsonObject outputJson = FolderNGServices_contentRead.expandBookmark(ctx, physicalId, selectObjects, bookmarks, filter);
				String resultJson = outputJson.toString();

				Response response = FolderNGServices.buildResponseWithNoCache(true, resultJson, HttpServletResponse.SC_OK, "");
				_log.exiting(this.getClass().getName(), "cloudViewContent");
				return response;
			};
		};
		return callService(request, wrapper);

	}

	/**
	 * Shared runner for the ServiceWrapper endpoints. It calls getAuthenticatedContext directly,
	 * so unlike authenticate it sets no application, and a login failure reaches manageException
	 * untranslated.
	 */
	private Response callService(HttpServletRequest request, ServiceWrapper wrapper) {
		Response response = null;
		Context context = null;
		try {

			context = getAuthenticatedContext(request, true);

			response = wrapper.execute(context);
		} catch (Exception e) {
			response = manageException(e);
		} finally {
			// Whatever execute returns or throws, the context goes to abortContext and then
			// shutdownContext; endpoints that start a transaction commit it inside execute before
			// this runs.
			ContextHelper.abortContext(context);
			ContextHelper.shutdownContext(context);
		}
		return response;
	}

	@Path("/parseCVLinks")
	@POST
	public Response parseCloudViewLinks(@jakarta.ws.rs.core.Context HttpServletRequest request, String data) throws Exception {
		ServiceWrapper wrapper = new ServiceWrapper() {
			@Override
			public Response execute(Context ctx) throws Exception {
				JsonObject json = JsonServices.getJsonObject(data);
				// Each entry of uris is parsed by LinkService, and the parsed builders are
				// returned under links in the order of the parser's list.
				JsonArray array = json.getJsonArray("uris");
				List<JsonObjectBuilder> links = LinkService.getParsedCVLink(array);

				JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
				links.forEach(builder -> {
					arrayBuilder.add(builder);
				});
				JsonObjectBuilder builder = Json.createObjectBuilder();
				builder.add("links", arrayBuilder);
				Response response = FolderNGServices.buildResponseWithNoCache(true, builder.build().toString(), HttpServletResponse.SC_OK, "");
				return response;
			};
		};
		return callService(request, wrapper);
	}

	@Path("/{physicalId}/getlinkedcontent")
	@GET
	public Response listOfLinkedObjects(@jakarta.ws.rs.core.Context HttpServletRequest request, @PathParam("physicalId") String physicalId) throws Exception {
		// Lists the external links of a folder after the id, existence and folder checks. count is
		// the number of maps returned by getLinks, one per link.
		_log.log(Level.FINE, "### Get all the pointee with in the folder with physicalId=" + physicalId);
		ServiceWrapper wrapper = new ServiceWrapper() {
			@Override
			public Response execute(Context ctx) throws Exception {
				checkId(physicalId);
				BusinessObject bookmarkObject = new BusinessObject(physicalId);
				checkExist(ctx, bookmarkObject);
				checkFolder(ctx, physicalId);
				JsonObjectBuilder builder = Json.createObjectBuilder();
				JsonArrayBuilder subBuilder = Json.createArrayBuilder();
				// The bookmark object is opened before LinkService reads its links.
				bookmarkObject.open(ctx);

				LinkService linkService = new LinkService(bookmarkObject);
				MapList mapList = linkService.getLinks(ctx);

				for (Iterator itr = mapList.iterator(); itr.hasNext();) {
					Map nextObj = (Map) itr.next();
					Set<Map.Entry<String, String>> entrySet = nextObj.entrySet();
					JsonObjectBuilder subObjBuilder = Json.createObjectBuilder();

					String serviceId = null;
					String uri = null;
					String key;
					String value;
					for (Map.Entry<String, String> entry : entrySet) {
						key = entry.getKey(); // like detailsuri, detailsdata
						value = entry.getValue();
						// keep only the last part of the selectable key
						int x = key.lastIndexOf(".");
						// Only the last segment of the selectable key is kept, so a key a.b.uri
						// gives uri. A key with no dot has lastIndexOf -1 and is kept whole.
						key = key.substring(x + 1, key.length());
						if ("service".equals(key)) {
							serviceId = value;
						} else if ("uri".equals(key)) {
							uri = value;
						}
						subObjBuilder.add(key, value);
					}

					// When both service and uri were found, JsonObjectBuilder.add overwrites the
					// raw service entry with the name resolved by getServiceByURI.
					if(serviceId != null && uri != null) {
						String service = LinkService.getServiceByURI(uri, serviceId);
						subObjBuilder.add("service", service);
					}
					subBuilder.add(subObjBuilder);
				}

				builder.add("count", mapList.size());
				builder.add("contents", subBuilder);

				Response response = FolderNGServices.buildResponseWithNoCache(true, builder.build().toString(), HttpServletResponse.SC_OK, "");
				return response;
			};
		};
		return callService(request, wrapper);
	}

	@Path("/{physicalId}/removelinkedcontent")
	@POST
	public Response removeLinkedObjects(@jakarta.ws.rs.core.Context HttpServletRequest request, @PathParam("physicalId") String physicalId, String data) throws Exception {
		// Deletes the listed link ids from a folder inside one transaction, after the id,
		// existence and folder checks.
		_log.log(Level.FINE, "### Remove listed pointees in bus with physicalId=" + physicalId);
		ServiceWrapper wrapper = new ServiceWrapper() {
			@Override
			public Response execute(Context ctx) throws Exception {
				checkId(physicalId);
				BusinessObject boBookmark = new BusinessObject(physicalId);
				checkExist(ctx, boBookmark);
				checkFolder(ctx, physicalId);

				// The transaction starts only after every check passes, so a rejected request
				// never opens one.
				ctx.start(true);

				boBookmark.open(ctx);

				LinkService linkService = new LinkService(boBookmark);
				JsonObjectBuilder builder = Json.createObjectBuilder();
				JsonArray jsonArray = JsonServices.getArray(JsonServices.getJsonObject(data), "members");
				JsonArrayBuilder subBuilder = Json.createArrayBuilder();
				for (int i = 0; i < jsonArray.size(); i++) {
					try {
						String linkId = jsonArray.getString(i);
						linkService.deleteLink(ctx, linkId);
					} catch (Exception e) {
						String err = EnoviaResourceBundle.getProperty(ctx, "WorkspaceMdlStringResource", ctx.getLocale(), "WorkspaceMdl.links.InvalidLinkId");
						// A link that no longer exists is recognised by the invalid-link text from
						// the resource bundle or by the #1500127 marker in the message. Its id
						// goes to notExist, and any other error is rethrown, which skips the
						// commit.
						if (e.getMessage().equals(err) || e.getMessage().contains("#1500127")) {
							_log.log(Level.FINE, "Link doesn't exist", e);
							subBuilder.add(jsonArray.getString(i));
						} else {
							throw e;
						}
					}
				}

				// For example, members [l1, l2] where l2 was already gone yield
				// {"notExist":["l2"],"delete":true} once l1 is deleted.
				builder.add("notExist", subBuilder);
				builder.add("delete", true);
				boBookmark.close(ctx);
				// The bookmark is closed before the commit, and both happen only when every id was
				// deleted or recognised as missing.
				ctx.commit();
				Response response = FolderNGServices.buildResponseWithNoCache(true, builder.build().toString(), HttpServletResponse.SC_OK, "");
				return response;
			};
		};
		return callService(request, wrapper);
	}

	@Path("/{physicalId}/addlinkedcontent")
	@POST
	public Response addExternalObjects(@jakarta.ws.rs.core.Context HttpServletRequest request, @PathParam("physicalId") String physicalId, String data) throws Exception {
		// Adds external links to a folder from data.items, where each item supplies objectId as
		// the uri, serviceId, and displayName as the app data.
		_log.log(Level.FINE, "### Point to external objects from a folder with " + physicalId + "and data " + data);
		ServiceWrapper wrapper = new ServiceWrapper() {
			@Override
			public Response execute(Context ctx) throws Exception {
				checkId(physicalId);
				BusinessObject boBookmark = new BusinessObject(physicalId);
				checkExist(ctx, boBookmark);
				checkFolder(ctx, physicalId);

				JsonObjectBuilder builder = Json.createObjectBuilder();
				JsonArrayBuilder subBuilder = Json.createArrayBuilder();

				int added = 0;

				boBookmark.open(ctx);

				LinkService linkService = new LinkService(boBookmark);
				// Existing links are read once before the loop, and an item whose uri is already
				// among them is logged and skipped.
				MapList alreadyExistingObjects = linkService.getLinks(ctx);

				JsonArray jsonArrayInput = JsonServices.getJsonObject(data).getJsonObject("data").getJsonArray("items");

				for (int i = 0; i < jsonArrayInput.size(); i++) {
					JsonObject inputObj = jsonArrayInput.getJsonObject(i);
					JsonObjectBuilder subObjBuilder = Json.createObjectBuilder();
					// getString without a default throws when objectId, serviceId or displayName
					// is missing, which ends the request through manageException.
					String uri = inputObj.getString("objectId");
					String serviceId = inputObj.getString("serviceId");
					String appData = inputObj.getString("displayName");
					if (linkService.isUriAlreadyInBookmark(ctx, alreadyExistingObjects, uri)) {
						_log.log(Level.SEVERE, "Link already available in this bookmark, uri: " + inputObj.getString("objectId") + " source " + inputObj.getString("serviceId") + " appdata " + inputObj.getString("displayName"));
						continue; // same object shouldn't added twice
					}
					String linkId = linkService.addLink(ctx, uri, serviceId, appData);
					subObjBuilder.add("linkId", linkId);
					subBuilder.add(subObjBuilder);

					added++;
				}

				builder.add("status", "success");
				builder.add("objectsAdded", added);
				// Every item not added counts as already present; for example, three items of
				// which one is already linked give objectsAdded 2 and objectsAlreadyPresent 1.
				builder.add("objectsAlreadyPresent", jsonArrayInput.size() - added);
				builder.add("results", subBuilder);
				boBookmark.close(ctx);

				Response response = FolderNGServices.buildResponseWithNoCache(true, builder.build().toString(), HttpServletResponse.SC_OK, "");
				return response;
			};
		};
		return callService(request, wrapper);
	}

	@Path("/{TargetPhysicalId}/movelinkedcontents")
	@POST
	public Response moveLinkedObjectFromBoToAnother(@jakarta.ws.rs.core.Context HttpServletRequest req, @PathParam("TargetPhysicalId") String targetPhysicalId, String data) throws Exception {
		_log.log(Level.FINE, "### movePath to TargetphysicalId=" + targetPhysicalId);
		ServiceWrapper wrapper = new ServiceWrapper() {
			@Override
			public Response execute(Context ctx) throws Exception {
				// Only the target is checked here (form, existence, folder type); the link ids in
				// members go to LinkService.moveLink, which also builds the answer.
				checkId(targetPhysicalId);
				BusinessObject target = new BusinessObject(targetPhysicalId);
				checkExist(ctx, target);
				checkFolder(ctx, targetPhysicalId);
				JsonArray jsonArray = JsonServices.getArray(JsonServices.getJsonObject(data), "members");
				JsonObjectBuilder builder = LinkService.moveLink(req, ctx, target, jsonArray);

				Response response = FolderNGServices.buildResponseWithNoCache(true, builder.build().toString(), HttpServletResponse.SC_OK, "");
				return response;
			};
		};
		return callService(req, wrapper);
	}

	/**
	 * Return the links found in the hierarchy
	 *
	 * @param request
	 *            the request
	 * @param data
	 *            the json data like: "{"rootIds":["1D8OPX9SSPNQ4LAK2ZST7I0PB1D8OO6TOWY9E0BY3GQSDNE6HDXW0F2HRMEG4BL19DJR543PTF"]}"
	 * @return the Response with the links or the exception error
	 */
	@Path("/getAllLinks")
	@POST
	public Response getLinksInHierarchy(@jakarta.ws.rs.core.Context HttpServletRequest request, String data) throws Exception {
		// Collects the link URLs that getCslCVUrls finds under each root id, parses them the same
		// way as parseCloudViewLinks, and returns them under contents; the root ids are not
		// validated here.
		ServiceWrapper wrapper = new ServiceWrapper() {
			@Override
			public Response execute(Context ctx) throws Exception {
				JsonObject jsonData = JsonServices.getJsonObject(data);
				JsonArray jsonArray = JsonServices.getArray(jsonData, "rootIds");
				List<String> folderIds = JsonServices.getArrayToList(jsonArray);
				List<String> resultArray = new FolderNGServices_folderRead().getCslCVUrls(ctx, folderIds);
				List<JsonObjectBuilder> links = LinkService.getParsedCVLink(resultArray);

				JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
				links.forEach(builder -> {
					arrayBuilder.add(builder);
				});

				JsonObjectBuilder builder = Json.createObjectBuilder();
				builder.add("contents", arrayBuilder);
				Response response = FolderNGServices.buildResponseWithNoCache(true, builder.build().toString(), HttpServletResponse.SC_OK, "");
				return response;
			};
		};
		return callService(request, wrapper);
	}

	@Path("/editlinkedcontent")
	@POST
	public Response editLinkedObjectFromBM(@jakarta.ws.rs.core.Context HttpServletRequest request, String data) throws Exception {
		ServiceWrapper wrapper = new ServiceWrapper() {
			@Override
			public Response execute(Context ctx) throws Exception {
				JsonObjectBuilder builder = Json.createObjectBuilder();
				JsonArrayBuilder subBuilder = Json.createArrayBuilder();

				JsonObject jsonData = JsonServices.getJsonObject(data);
				JsonArray jsonArray = JsonServices.getArray(jsonData, "members");
				// Only the first id in members is updated; with an empty array no transaction is
				// started and the body is {}.
				if (jsonArray.size() > 0) {
					ctx.start(true);
					JsonObject selectData = JsonServices.getJsonObject(jsonData, "selectdata");
					String detailsURI = selectData.getString("uri", null);
					String detailsAppData = selectData.getString("appdata", null);
					// The uri and appdata come from selectdata and may be null. A successful
					// update reports count 1 with the id that updateCrossServiceLink returns.
					String id = WorkspaceMdlUtil.updateCrossServiceLink(ctx, jsonArray.getString(0), detailsURI, null, detailsAppData);

					JsonObjectBuilder linkBuilder = Json.createObjectBuilder();
					linkBuilder.add("id", id);
					subBuilder.add(linkBuilder);
					JsonArray contents = subBuilder.build();
					builder.add("count", contents.size());
					builder.add("contents", contents);
					ctx.commit();
				}

				Response response = FolderNGServices.buildResponseWithNoCache(true, builder.build().toString(), HttpServletResponse.SC_OK, "");
				return response;
			};
		};
		return callService(request, wrapper);
	}

	@Path("/{physicalId}/getlinkProperties")
	@GET
	public Response getlinkProperties(@jakarta.ws.rs.core.Context HttpServletRequest request, @PathParam("physicalId") String physicalId) throws Exception {
		_log.log(Level.FINE, "### Get properties of pointee with in the folder with Link Id=" + physicalId);
		ServiceWrapper wrapper = new ServiceWrapper() {
			@Override
			public Response execute(Context ctx) throws Exception {
				checkId(physicalId);
				JsonObjectBuilder builder = Json.createObjectBuilder();
				// Reads the link's appdata, uri and owner.physicalid and renames them Title, URL
				// and OwnerID. getString throws if any of them is missing from the returned
				// object.
				JsonObject jsonObject = LinkService.getLinkProperties(ctx, physicalId, "id", "uri", "service", "appdata", "owner.physicalid");

				String linkedin = jsonObject.getString("owner.physicalid");
				builder.add("Title", jsonObject.getString("appdata"));
				builder.add("URL", jsonObject.getString("uri"));
				builder.add("OwnerID", linkedin);
				builder.add("id", physicalId);

				Response response = FolderNGServices.buildResponseWithNoCache(true, builder.build().toString(), HttpServletResponse.SC_OK, "");
				return response;
			};
		};
		return callService(request, wrapper);
	}

	@POST
	@Path("/getSubTypes")
	public Response getSubTypes(@jakarta.ws.rs.core.Context HttpServletRequest request, String data) throws Exception {
		Response response = null;
		Context context = null;
		try {
			// Calls getAuthenticatedContext directly, so no VPLM application is set and a login
			// failure is not translated.
			context = getAuthenticatedContext(request, false);
			JsonObjectBuilder builder = Json.createObjectBuilder();

			JsonObject jsonObject = JsonServices.getJsonObject(data);
			JsonArray types = JsonServices.getArray(jsonObject, "types");

			List<String> typeList = null;
			// The types array is optional; without it getTypes receives null, and its result is
			// returned as is.
			if (null != types) {
				typeList = JsonServices.getArrayToList(types);
			}
			JsonObject results = FolderNGServices_folder.getTypes(context, typeList);
			response = FolderNGServices.buildResponseWithNoCache(true, results.toString(), HttpServletResponse.SC_OK, "");
			return response;
		} catch (Exception e) {
			response = manageException(e);
			return response;
		} finally {
			ContextHelper.shutdownContext(context);
		}
	}
}
