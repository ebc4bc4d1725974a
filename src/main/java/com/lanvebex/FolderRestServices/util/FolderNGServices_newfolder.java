/*
 * Creates a new folder for the content-creation framework, using the inherited context,
 * current-folder id and title fields. createContent rejects the favorite and trash sections with
 * localized messages and maps placeholder parent ids to no parent. It also checks that a real
 * parent is a Workspace, Workspace Vault or Personal Workspace. It then creates the folder through
 * NewFolder, which delegates to FolderNGServices_newfolderService, and reports either the new id
 * or a message in an ENOcreateContentResult.
 */
package com.lanvebex.FolderRestServices.util;

import com.lanvebex.enovia.xapps.dsbks.V1.implementations.util.FolderNGServices_newfolderService;
import com.lanvebex.newcontent.itf.ENOcreateContentAdapter;
import com.lanvebex.newcontent.itf.ENOcreateContentResult;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;

import java.util.logging.Level;
import java.util.logging.Logger;

import matrix.db.Context;
import matrix.util.MatrixException;

public class FolderNGServices_newfolder extends ENOcreateContentAdapter {
    private static final Logger _log = Logger.getLogger(FolderNGServices_newfolder.class.getName());
    private static String TYPE_WORKSPACE_VAULT = "Workspace Vault";
    private static String TYPE_WORKSPACE = "Workspace";
    private static String TYPE_PERSONAL_WORKSPACE = "Personal Workspace";
    
  public ENOcreateContentResult createContent(){
    String message = null;
    _log.log(Level.FINE, "### FolderNGServices_newfolder::createContent");
    _log.log(Level.FINE, "### _SecurityContext="+_SecurityContext); 
    Context context = (Context) _Context;
    ENOcreateContentResult nocr = new ENOcreateContentResult();
    String parentPhysicalId = _CurrentFolderID;
    // The exact favorite and trash checks must come before the broader contains("FolderSection")
    // test below. Otherwise those ids would become null and the folder would be created with no
    // parent.
    if(parentPhysicalId!=null && parentPhysicalId.equals("FolderSection_favorite"))
    {
    	message = EnoviaResourceBundle.getProperty(context, "FolderNGServices", context.getLocale(), "NewFolder.CreationFailedUnderFavorite");
    	_log.log(Level.FINE, "### FolderNGServices_newfolder::createContent " + message);
    	nocr.setMessage(message);
    	return nocr;
    }
   
   
    if(parentPhysicalId!=null && (parentPhysicalId.equals("FolderSection_Trash"))) {
    	message = EnoviaResourceBundle.getProperty(context, "FolderNGServices", context.getLocale(), "NewFolder.CreationFailedUnderDeleted");
    	_log.log(Level.FINE, "### FolderNGServices_newfolder::createContent " + message);
    	nocr.setMessage(message);
    	return nocr;
    }
			// Any other section id, "undefined", an empty string or an id containing "Native"
			// means creating without a parent, which skips the kind check below.
			if(parentPhysicalId!=null && (parentPhysicalId.equals("undefined") || parentPhysicalId.equals("") || parentPhysicalId.contains("FolderSection") || parentPhysicalId.contains("Native") ) )
    		{
    			parentPhysicalId = null; // create out off any project
    		}
			boolean canCreate = true;
			
				// A parent of any other kind, or an error during the check, blocks creation; the
				// result then carries the generic CreationFailed message.
				try {
			        if(parentPhysicalId!=null){
        			DomainObject dop = new DomainObject(parentPhysicalId); 
        			if (dop.isKindOf(context, TYPE_WORKSPACE) || dop.isKindOf(context, TYPE_WORKSPACE_VAULT) || dop.isKindOf(context, TYPE_PERSONAL_WORKSPACE)) // is in an authorized project
        			{
        		       
        			}
        			else
        			{
        				canCreate=false;
        				parentPhysicalId = null; // create out off any project
        			}
			      }
			} catch(Exception e) { 
			     _log.log(Level.SEVERE, "Error during createContent", e); 
			     canCreate = false;
				parentPhysicalId = null; // create out off any project
			} 
    
      // Passed as the new folder id argument and always null here.
      String newFolderPhysicalId = null;

      String theNewFolderPhysicalId = null;
      // An empty title is passed as null.
      String title = _Title != null && !_Title.isEmpty()  ? _Title : null;
      
      try
      {
        // Arguments 5 to 7 are description, inheritance and classification: left to their defaults.
        if(canCreate)theNewFolderPhysicalId = NewFolder(context, parentPhysicalId, newFolderPhysicalId, title, null, null, null);
      }
      catch(MatrixException me)
      {
        _log.log(Level.SEVERE, "Error during createContent", me);
        message = FolderNGServices_errorMapping.getErrorMessage(context, "NewFolder", me);
        nocr.setMessage(message);
        return nocr;
      }
      
      // A null id means either that creation was blocked above or that the service returned no id.
      if (theNewFolderPhysicalId != null)
      {
        nocr.hasSucceeded();
        nocr.setID(theNewFolderPhysicalId);
      }
      else
      {
    	  message = EnoviaResourceBundle.getProperty(context, "FolderNGServices", context.getLocale(), "NewFolder.CreationFailed");
      		_log.log(Level.FINE, "### FolderNGServices_newfolder::createContent " + message);
        nocr.setMessage(message);
      }
      
      return nocr;
  }
  
  /**
   * Package-visible pass-through that keeps the service call behind this class's name.
   */
  static String NewFolder(Context context, 
      String parentPhysicalId, 
      String newFolderPhysicalId, 
      String title, 
      String description, 
      String inherited, 
      String kind)
  throws MatrixException
  {
    return FolderNGServices_newfolderService.NewFolder(context, parentPhysicalId, newFolderPhysicalId, title, description, inherited, kind);
  }

}
