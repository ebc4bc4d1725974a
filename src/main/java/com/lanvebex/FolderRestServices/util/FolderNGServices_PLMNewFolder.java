/*
 * Creates folders (Workspace, Workspace Vault) through the content-creation framework.
 * getListofTypes narrows the allowed types to the requested one. createProxyForUIinitialization
 * prefills the name, policy, a generated Title and, for Workspace Vault, an Inherit Access option.
 * createNewObject and insertNewObject both go through the private NewFolder, which checks the
 * parent, splits the attributes and calls the newfolder service. insertNewObject also returns the
 * new links from the parent. Every step takes its Context from the inherited newContext.
 */
package com.lanvebex.FolderRestServices.util;

import com.lanvebex.createcontent.ENONewApplicationAdapter;
import com.lanvebex.createcontent.ErrorMngt.ENONewAppException;
import com.lanvebex.createcontent.models.ENONewAttribute;
import com.lanvebex.createcontent.models.ENONewBOProxy;
import com.lanvebex.createcontent.models.ENONewOptions;
import com.lanvebex.createcontent.models.ENONewType;
import com.lanvebex.enovia.xapps.dsbks.V1.implementations.util.FolderNGServices_newfolderService;
import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.itf.IOxidService;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusObject;
import com.lanvebex.platform.model.services.IdentificationServicesProvider;
import com.lanvebex.platform.model.services.NavigationServicesProvider;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.FrameworkUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.CreateParameters;
import matrix.db.Relationship;
import matrix.db.RelationshipList;
import matrix.util.MatrixException;

public class FolderNGServices_PLMNewFolder extends ENONewApplicationAdapter {

    private static final Logger _log = Logger.getLogger(FolderNGServices_PLMNewFolder.class.getName());
    public static String TYPE_WORKSPACE_VAULT = "Workspace Vault";
    /**
     * Names the volatile attribute that setVolatileAttributes adds and that NewFolder looks up
     * again, ignoring case, to read inheritance, so both sides depend on this one value.
     */
    private static String PERMISSION_ATTR = "Inherit Access";
    private static String TYPE_WORKSPACE = "Workspace";
    private static String TYPE_PERSONAL_WORKSPACE="Personal Workspace";
    /**
     * Title is taken out of the attribute list and passed to the newfolder service as the name
     * argument, so it never enters attrMap.
     */
    private static String TITLE_ATTR = "Title";

  @Override
  public List<ENONewType> getListofTypes(String clientId,
      boolean filterForPIS)
      throws ENONewAppException {

    // We just retrieved the actual list of allowed types, we just need to filter the result in order to show one type
    List<ENONewType> ENONewTypelist = super.getListofTypes(clientId, filterForPIS);
    // Holds at most one entry: the first allowed type whose name equals clientId exactly. It stays
    // empty when clientId is not among the allowed types.
    List<ENONewType> result = new ArrayList<ENONewType>();

    for (ENONewType enoNewType : ENONewTypelist) {
      if (clientId.equals(enoNewType.getType())) {
        result.add(enoNewType);
        break;
      }
    }
    return result;
  }

  @Override
    public ENONewBOProxy createProxyForUIinitialization(ENONewType clientId,
        ENONewOptions opts)
        throws ENONewAppException {

    _log.info("type of the object to create :" + clientId.getType());
    ENONewBOProxy proxy = null;
    proxy = super.createProxyForUIinitialization(clientId, opts);
    Context context = newContext.getContext();
    if (proxy != null) {
        CreateParameters createParam = proxy.getCreateParameters();
        if (createParam != null) {
            String name = createParam.getName();
            // Only a missing or empty name is replaced by the localized default; a name already
            // set is kept.
            if(null == name || name.isEmpty()) {
                createParam.setName(EnoviaResourceBundle.getProperty(context, "FolderNGServices", context.getLocale(), "NewFolder.NameComputation"));
            }
            String policy = null;
            policy = createParam.getPolicy();
            // Policy defaults to Workspace Vault, and only a Workspace type, matched ignoring
            // case, gets the Workspace policy; getUniqueTitle below uses the policy chosen here.
            if(null == policy || policy.isEmpty()) {
                policy = "Workspace Vault";
                if(clientId.getType().equalsIgnoreCase(TYPE_WORKSPACE)) {
                    policy = "Workspace";
                }
                createParam.setPolicy(policy);
            }
            // Checking Title Attribute
            String autoName = getUniqueTitle(context, createParam.getType(), createParam.getPolicy());
            AttributeList attributeList = createParam.getAttributeList();
            if(null == attributeList) {
                attributeList = new AttributeList();
            }
            // A list that already holds attributes only has an empty Title filled in. If that list
            // has no Title attribute, no Title is added, and a Title that already has a value is
            // kept. Only an empty list gets a new Title attribute with the generated value.
            if(attributeList.size() != 0 || null == autoName) {
                for(Object object : attributeList) {
                    if (object instanceof Attribute) {
                        Attribute attribute = (Attribute)object;
                        if(TITLE_ATTR.equals(attribute.getName()) && (attribute.getValue().isEmpty()) && null != autoName) {
                            attribute.setValue(autoName);
                            break;
                        }
                    }
                }
            }
            else {
                Attribute newTitleAttribute = new Attribute(new AttributeType(TITLE_ATTR), autoName);
                attributeList.add(newTitleAttribute);
            }
            // Set back because attributeList may be the new list created above when the parameters
            // held none.
            createParam.setAttributeList(attributeList);
        }
        else
            throw new ENONewAppException(ENONewAppException.ErrorCode.NULL_CREATEPARAMETER, null, null, null);
        // Only Workspace Vault creations get the Inherit Access option; Workspace and other types
        // show none.
        if (clientId.getType().equalsIgnoreCase(TYPE_WORKSPACE_VAULT)) {
            setVolatileAttributes(proxy);
        }

    } else { // i3DXBOProxy
        throw new ENONewAppException(ENONewAppException.ErrorCode.NULL_I3DXBOPROXY, null, null, null);
    }
    return proxy;
  }

  /**
   * Joins a localized prefix to the number FrameworkUtil.autoName gives for the type and policy
   * aliases in the context's vault. On FrameworkException a random UUID stands in for that number.
   */
  private String getUniqueTitle(Context context, String type , String policy) {
      String autoName = null;
      String prefix = EnoviaResourceBundle.getProperty(context, "FolderNGServices", context.getLocale(), "NewFolder.RootFolderName");
      try {
          autoName = FrameworkUtil.autoName(context, FrameworkUtil.getAliasForAdmin(context, "type", type,true) , null , FrameworkUtil.getAliasForAdmin(context, "policy", policy, true), context.getVault().getName(), null, true, false);
      } catch (FrameworkException e) {
          e.printStackTrace();
          autoName = UUID.randomUUID().toString();
      }
      // Strips leading zeros only: an autoName of 000042 gives the prefix followed by 42. A UUID
      // that starts with zeros loses them too.
      return prefix + autoName.replaceAll("^0*", ""); // Remove all 0 at first position
  }

  /* Attaches the volatile Inherit Access attribute (default "true") to the proxy */
  private void setVolatileAttributes(ENONewBOProxy proxy)
      throws ENONewAppException {

    // Appends without checking for an existing Inherit Access entry, so each call adds one more.
    List<ENONewAttribute> volatileAttributesList = proxy.getVolatileAttributesList();
    final Context context = newContext.getContext();
    if (volatileAttributesList == null)
      volatileAttributesList = new ArrayList<>();
    ENONewAttribute enoNewAttributeInheritRule = new ENONewAttribute(PERMISSION_ATTR);
    enoNewAttributeInheritRule.setNls(EnoviaResourceBundle.getProperty(context, "FolderNGServices", context.getLocale(), "NewFolder.InheritLabel"));
    enoNewAttributeInheritRule.setType("boolean");
    enoNewAttributeInheritRule.setValue(Arrays.asList("true"));

    volatileAttributesList.add(enoNewAttributeInheritRule);
    proxy.setVolatileAttributesList(volatileAttributesList);
  }

    public INavBusObject createNewObject(ENONewType typeId,
        ENONewBOProxy typeInstanceInput,
        ENONewOptions opts)
        throws ENONewAppException {

    String physicalId = null;
    INavBusObject navBusObject = null;

    final Context context = newContext.getContext();
    String NLSCreationFailed = EnoviaResourceBundle.getProperty(context, "FolderNGServices", context.getLocale(), "NewFolder.CreationFailed");
    // ENONewAppException raised inside NewFolder is not caught here and reaches the caller
    // unchanged.
    try {
        // false makes NewFolder ignore volatile attributes, so on this path Inherit Access never
        // reaches the service and inheritRight stays null.
        physicalId = NewFolder(typeId, typeInstanceInput, opts,false);

        IOxidService oxidService = IdentificationServicesProvider.getOxidService();
        // The physical id returned by NewFolder is turned into an oxid before the navigation
        // object is built from it.
        navBusObject = NavigationServicesProvider.getNavBusProvider().createNavBusObject(context, oxidService.getOxidFromPid(context, physicalId));
    } catch (CommonWebException e) {
        throw new ENONewAppException(ENONewAppException.ErrorCode.LEADING_APP_CREATE, NLSCreationFailed, e.getMessage(), null);
    } catch (MatrixException e) {
        throw new ENONewAppException(ENONewAppException.ErrorCode.LEADING_APP_CREATE, NLSCreationFailed, e.getMessage(), null);
    }
    return navBusObject;
  }

  /**
   *  Create a new object under a parent(s)
   *  @return new object
   */
  public List<INavBusConnection> insertNewObject(ENONewType typeId, ENONewBOProxy typeInstanceInput, ENONewOptions opts) throws ENONewAppException {
    String physicalId = null;
    List<INavBusConnection> navBusConnList = new ArrayList<INavBusConnection>();
    final Context context = newContext.getContext();

    String NLSCreationFailed = EnoviaResourceBundle.getProperty(context, "FolderNGServices", context.getLocale(), "NewFolder.CreationFailed");

    try{

      // A transaction already open on the context is reused rather than started, and the commit
      // below then ends it too.
      if (!context.isTransactionActive())
          context.start(true);
      physicalId = NewFolder(typeId, typeInstanceInput, opts,true);
      // The creation is committed in its own transaction, and the relationship lookup below runs
      // in a second one.
      context.commit();

      // Get connection information between created object to its parent
      context.start(true);
      // Only the first parent id is used to look up the new links. NewFolder created at root for
      // no parent or a placeholder one, which has no link to look up.
      String parentId = getParentId(opts);
      // Same placeholder test as in NewFolder, so a creation at root returns an empty list instead
      // of opening an id that names no object.
      boolean atRoot = parentId == null || parentId.equals("undefined") || parentId.equals("") || parentId.contains("FolderSection") || parentId.contains("Native");
      RelationshipList relList = atRoot ? new RelationshipList() : BusinessObject.open(context, parentId).getAllRelationship(context);
      for (int i = 0; i < relList.size(); i++) {
          Relationship rel = (Relationship) relList.get(i);
          // Every relationship of the parent is scanned, and only those whose to-end has the new
          // physical id (compared ignoring case) are returned. Links to the parent's other
          // children are skipped.
          if (rel.getTo().getPhysicalId(context).equalsIgnoreCase(physicalId)) {
              INavBusConnection navBusConn = NavigationServicesProvider.getNavBusProvider().createNavBusConnection(context, rel);
              navBusConnList.add(navBusConn);
          }
      }
      context.commit();

  } catch (CommonWebException e) {
      _log.severe(e.getMessage());
      throw new ENONewAppException(ENONewAppException.ErrorCode.LEADING_APP_CREATE, NLSCreationFailed, e.getMessage(), null);
  } catch (MatrixException e) {
      // Matrix errors from starting, committing or the lookup get a mapped message. Errors from
      // NewFolder already arrive as ENONewAppException and pass through unchanged, and the finally
      // block still aborts.
      String errorMsg = FolderNGServices_errorMapping.getErrorMessage(context, "NewFolder", e);
      throw new ENONewAppException(ENONewAppException.ErrorCode.LEADING_APP_CREATE, NLSCreationFailed, errorMsg, null);
  } finally {
      // A refusal or a failure leaves no transaction open.
      if (context.isTransactionActive())
          context.abort();
  }
  return navBusConnList;
}


  /**
   * Find parentId from ENONewOptions
   */
  private String getParentId(ENONewOptions opts) {
    String parentId = null;
    newContext.getContext();

    try{
        // Any failure here leaves parentId null, which callers treat as creation at root. Examples
        // are a missing parentPIDs option, an empty list or a value of another type.
        List<String> lParentPhysicalId = (List<String>) opts.getParamValue("parentPIDs");
        parentId = lParentPhysicalId.get(0);
    } catch(Exception e) {
        _log.info("no Parent, we need to create a simple workspace");
    }
    return parentId;
  }


  /* Build the internal NewFolder call */
  static String NewFolder(Context context, String sRelPattern, String type, String name, String description, String inheritRight , String parentOID ,Map<Object,Object> attrMap) throws MatrixException {
    // The private NewFolder below passes parentId both as the relationship pattern and as the
    // parent id.
    return FolderNGServices_newfolderService.newFolder(context, sRelPattern, type, name, description, inheritRight, parentOID,attrMap);
  }

/*
 * Build and call the internal newFolder
 */
  private String NewFolder(ENONewType typeId, ENONewBOProxy typeInstanceInput, ENONewOptions opts, boolean readVolatileAttributes)
          throws ENONewAppException {

      String id = null;
      String parentId = null;
      String name = null;
      String title = null;
      String value = null;
      String result = null;
      Map<Object,Object> attrMap = null;

      final Context ctx = newContext.getContext();
      String NLSCreationFailed = EnoviaResourceBundle.getProperty(ctx, "FolderNGServices", ctx.getLocale(), "NewFolder.CreationFailed");

      String type = null;
      String description = null;

      try {
          // Check if the parentId is compliant
          parentId = getParentId(opts);

          // Favorite and Trash sections are rejected before the placeholder test below, which
          // would otherwise turn any id containing FolderSection into a creation at root.
          if (parentId != null && parentId.equals("FolderSection_favorite")) {
              String message = EnoviaResourceBundle.getProperty(ctx, "FolderNGServices", ctx.getLocale(), "NewFolder.CreationFailedUnderFavorite");
              _log.info("### FolderNGServices_PLMNewFolder::createContent " + message);
              throw new ENONewAppException(ENONewAppException.ErrorCode.LEADING_APP_CREATE, NLSCreationFailed, message, null);
          }
          if (parentId != null && parentId.equals("FolderSection_Trash")) {
            String message = EnoviaResourceBundle.getProperty(ctx, "FolderNGServices", ctx.getLocale(), "NewFolder.CreationFailedUnderDeleted");
            _log.info("### FolderNGServices_PLMNewFolder::createContent " + message);
            throw new ENONewAppException(ENONewAppException.ErrorCode.LEADING_APP_CREATE, NLSCreationFailed, message, null);
        }

        // if parentId does not exist it will be null.
          if(parentId != null && (parentId.equals("undefined") || parentId.equals("") || parentId.contains("FolderSection") || parentId.contains("Native") )){
              // Other placeholders mean creation at root, so the parent type check below is
              // skipped.
              parentId = null;
          }

          boolean shouldCreate = true;
          try {
              if (parentId != null) {
                  DomainObject parentObject = new DomainObject(parentId);
                  // Parents other than Workspace, Workspace Vault or Personal Workspace skip
                  // creation and, like any exception during the check, such as an unopenable id,
                  // are reported as InvalidId.
                  if (parentObject.isKindOf(ctx, TYPE_WORKSPACE) || parentObject.isKindOf(ctx, TYPE_WORKSPACE_VAULT)
                          || parentObject.isKindOf(ctx, TYPE_PERSONAL_WORKSPACE))
                      shouldCreate = true;
                  else{
                      shouldCreate = false;
                      parentId = null;
                  }
              }
          }catch (Exception e) {
              String InvalidId = EnoviaResourceBundle.getProperty(ctx, "FolderNGServices", ctx.getLocale(), "NewFolder.InvalidId");
              _log.severe("New Folder creation failed,  " + e.getMessage());
              throw new ENONewAppException(ENONewAppException.ErrorCode.LEADING_APP_CREATE, NLSCreationFailed, InvalidId, null);
          }

          CreateParameters createParams = typeInstanceInput.getCreateParameters();
          AttributeList attributeList = createParams.getAttributeList();
          attrMap = new HashMap<Object, Object>();

          type = typeId.getType();
          description = createParams.getDescription();

          // Title, matched ignoring case, becomes the folder name, and every other attribute goes
          // into attrMap keyed by its name. With several Title entries the last one wins; with
          // none, title stays null.
          for (int i = 0; i < attributeList.size(); i++) {
              _log.info("----- attribute name :" + ((Attribute) attributeList.get(i)).getName() + ", attribute value : " + ((Attribute) attributeList.get(i)).getValue());
              name = ((Attribute) attributeList.get(i)).getName();
              if ( name.equalsIgnoreCase( TITLE_ATTR )) {
                  title = ((Attribute) attributeList.get(i)).getValue();
              } else {
                  attrMap
                          .put(name, ((Attribute) attributeList.get(i)).getValue());
              }
          }
          if(readVolatileAttributes){

              List<ENONewAttribute> volatileAttributes = typeInstanceInput
            .getVolatileAttributesList();
              // Only a first value of false, ignoring case, sets inheritRight to no; true, any
              // other value or an empty list leaves result null. Example: [false] gives no, []
              // gives null. Once set, a later Inherit Access entry does not reset it.
              for (int i = 0; volatileAttributes != null && i < volatileAttributes.size(); i++) {
              if  ( volatileAttributes.get(i).getName().equalsIgnoreCase( PERMISSION_ATTR )) {
                  List<String> l = volatileAttributes.get(i).getValue();
                  value = "true";
                  if ( l.size() > 0)
                      value = l.get(0);
                  if ( value.equalsIgnoreCase("false") )
                  result = "no";
              }
              }
          }
          // Invoke the leading app API to actually create the new content
          if (shouldCreate)
              id = NewFolder(ctx, parentId, type, title, description, result , parentId , attrMap);
          else
              throw new ENONewAppException(ENONewAppException.ErrorCode.LEADING_APP_CREATE, NLSCreationFailed, EnoviaResourceBundle.getProperty(ctx, "FolderNGServices", ctx.getLocale(), "NewFolder.InvalidId"), null);

      } catch (MatrixException e) {
          // Only MatrixException is caught here; ENONewAppException thrown above leaves unchanged.
          // A Workspace type gets the errorBkR title, any other type errorBk.
          String NLSCreationFailedTitle;
          if(typeId.getType().equalsIgnoreCase(TYPE_WORKSPACE)){
              NLSCreationFailedTitle = EnoviaResourceBundle.getProperty(ctx, "FolderNGServices", ctx.getLocale(), "Creation.errorBkR.title");
          }else{
              NLSCreationFailedTitle = EnoviaResourceBundle.getProperty(ctx, "FolderNGServices", ctx.getLocale(), "Creation.errorBk.title");
          }
          String errorMsg = FolderNGServices_errorMapping.getErrorMessage(ctx, "NewFolder", e);
          throw new ENONewAppException(ENONewAppException.ErrorCode.LEADING_APP_CREATE, NLSCreationFailedTitle, errorMsg, null);
      }
      // Returns the physical id from the newfolder service, which createNewObject converts and
      // insertNewObject compares with relationship ends.
      return id;
  }
}
