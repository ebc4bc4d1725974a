/*
 * Deletes workspaces named by physical ID in the request's "data" array, one at a time, and
 * reports the outcome per ID. Each ID is resolved to an object ID, the object is opened and
 * closed, and then Workspace.workspaceDelete is called. The reply carries status, results of
 * deleted IDs and one report entry for all failures, whose message comes from an MQL notice, a
 * framework exception or a bundle default, in that order.
 */
package com.lanvebex.vplm.modeler.dmt.implementation;

import com.lanvebex.enovia.workspace.modeler.Workspace;
import com.lanvebex.FolderRestServices.util.FolderNGServices_errorMapping;
import com.lanvebex.lifecycle.interfaces.LifecycleServicesAdapter;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import java.util.logging.Level;
import java.util.logging.Logger;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.StringList;

public class LifecycleServicesItf_Workspace extends LifecycleServicesAdapter {

	private static final Logger _log = Logger.getLogger("com.lanvebex.FolderRestServices.util.FolderNGServices");

	/**
	 * Deletes workspaces one by one. A failure in resolving, opening or deleting one is recorded for
	 * that ID and the loop continues.
	 */
	@Override
	public JSONObject delete (Context context,JSONObject jsonInput){
		_log.log(Level.FINE, "FolderEditor: delete Workspace START");
		
		JSONObject jsOutPut = new JSONObject();
		String status = "succeeded";
		JSONArray results = new JSONArray();
		JSONArray report = new JSONArray();

		StringList lPIDWorkspaceList = new StringList();

		StringList failedWorkspacePIDList = new StringList();
		StringList okWorkspacePIDList = new StringList();

		DomainObject boDelete = null;
		// Holds the cleaned message of the last FrameworkException seen; later failures overwrite
		// earlier ones, so one message stands for all failed IDs.
		String exceptionOfTheException = null;
		
		try {
			JSONArray sourcePhysicalIDs = jsonInput.getJSONArray("data");
			for (int s = 0; s < sourcePhysicalIDs.length(); s++) {
				JSONObject dataElem = sourcePhysicalIDs.getJSONObject(s);
				String physicalid = dataElem.getString("physicalid");
				lPIDWorkspaceList.add(physicalid);
			}		

			int lWorkspacePIDListSize = lPIDWorkspaceList.size();
			if (lWorkspacePIDListSize > 0 ) {

				for (int i = 0; i < lWorkspacePIDListSize; i++) {
					String statusDelete = "OK";
					// This read sits outside the per-ID try, so a failure here would end the whole
					// loop through the outer catch.
					String tmpWorkspace = sourcePhysicalIDs.getJSONObject(i).getString("physicalid");
					try {
						boDelete = new DomainObject(tmpWorkspace);
						String tmpWorkspaceID = boDelete.getId(context);

						BusinessObject bo = new BusinessObject(tmpWorkspaceID);

						// If open throws, the inner catch is skipped and the outer one marks the
						// ID as failed before any deletion is tried.
						bo.open(context);
						bo.close(context);
						_log.log(Level.FINE, "FolderEditor: delete Workspace Owner Check "+tmpWorkspaceID);
						try {
							_log.log(Level.FINE, "FolderEditor: delete Workspace launch deletion");
							
							Workspace.workspaceDelete(context,tmpWorkspaceID);
						} catch (Exception e) {
							statusDelete = "KO";
							_log.log(Level.SEVERE,"Error during <LifecycleServicesItf_Workspace.delete>",e); 	
							if(e instanceof FrameworkException) {
								String exceptionMessage = e.getLocalizedMessage();
								if(exceptionMessage != null && !exceptionMessage.isEmpty()) {
									// Only the first "java.lang.Exception:" prefix is removed; a
									// null or empty message leaves the previous value in place.
									exceptionOfTheException = exceptionMessage.replaceFirst("java.lang.Exception:", "").trim();
								}
							}
							failedWorkspacePIDList.add(tmpWorkspace);
						}

					}  catch (Exception ex) {
						_log.log(Level.SEVERE,"Error during <LifecycleServicesItf_Workspace.delete_1>",ex);  
						failedWorkspacePIDList.add(tmpWorkspace);
						statusDelete = "KO";
					}
					if("OK".equals(statusDelete)) {
						okWorkspacePIDList.add(tmpWorkspace);
					}
				}
			}

			int okWorkspaceSize = okWorkspacePIDList.size();
			// Success needs every ID deleted and at least one: an empty request or any single
			// failure gives "failure".
			if ((okWorkspaceSize != 0) && (okWorkspaceSize == lWorkspacePIDListSize) ) {
				status = "success";
			} else {
				status = "failure";
			}
			_log.log(Level.FINE, "FolderEditor: delete Workspace status: " +status); 
			for (int s = 0; s < okWorkspaceSize; s++) {
				JSONObject objPhysicalID = new JSONObject();
				String deletePhysicalId =  okWorkspacePIDList.get(s);
				objPhysicalID.put("physicalid",deletePhysicalId);
				results.put(objPhysicalID);	
			}
			int nbrKO = failedWorkspacePIDList.size();
			if (nbrKO > 0) {
				// The MQL notice is fetched once, after the loop, and stands for all failed IDs.
				String mqlNotice = FolderNGServices_errorMapping.parseMQLNotice(context);
				JSONObject jso = new JSONObject();
				JSONArray physicalIDs = new JSONArray();

				for (int i = 0; i < nbrKO; i++) {
					physicalIDs.put(failedWorkspacePIDList.get(i));
				}
				
				// With no notice and a FrameworkException reading "java.lang.Exception: Not
				// allowed", the error becomes "Not allowed"; with neither, the bundle's generic
				// text is used.
				String finalErrorMessage = mqlNotice != null ? mqlNotice :  exceptionOfTheException;
				finalErrorMessage = finalErrorMessage != null ? finalErrorMessage : EnoviaResourceBundle.getProperty(context, "FolderNGServices", context.getLocale(), "Delete.WorkspaceVaultGenericError");
				
				jso.put("error",finalErrorMessage);
				jso.put("physicalids", physicalIDs);		
				report.put(jso);					
			} 

		}  catch (Exception ex) {
			_log.log(Level.SEVERE,"Got Exception: ",ex);           
			status = "failure";
		}

		try {
			jsOutPut.put("status", status);
			jsOutPut.put("results", results);
			jsOutPut.put("report", report);
		} catch (Exception ex) {
			_log.log(Level.SEVERE,"Got Exception: ",ex);                   
		}

		_log.log(Level.FINE, "FolderEditor: delete Workspace END");

		return jsOutPut;
	}

}
