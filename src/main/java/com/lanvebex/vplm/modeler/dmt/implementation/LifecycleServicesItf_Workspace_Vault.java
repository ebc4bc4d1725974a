/*
 * Deletes workspace vaults named by physical ID in the request's "data" array and reports per-ID
 * outcomes. IDs are collected first, then each is passed straight to Workspace.workspaceDelete in
 * a one-element array, with no object-ID lookup. The reply has status, results of deleted IDs as
 * physicalid objects, and at most one report entry listing all failures under one message.
 */
package com.lanvebex.vplm.modeler.dmt.implementation;

import com.lanvebex.enovia.workspace.modeler.Workspace;
import com.lanvebex.lifecycle.interfaces.LifecycleServicesAdapter;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import matrix.db.Context;
import matrix.util.StringList;

public class LifecycleServicesItf_Workspace_Vault extends LifecycleServicesAdapter {

	private static String TYPE_WORKSPACE_VAULT = "Workspace Vault";
	private static String RELATIONSHIP_SUB_VAULTS = "Sub Vaults";
	private static String RELATIONSHIP_VAULTED_OBJECTS = "Vaulted Objects";

	private static String SELECT_PHYSICALID = "physicalid";


	private static String TYPE_KIND_OF_WORKSPACE_VAULT = "type.kindof["+TYPE_WORKSPACE_VAULT+"]";

	private static String TRUE = "TRUE";

	private static final Logger _log = Logger.getLogger("com.lanvebex.FolderRestServices.util.FolderNGServices");

	@Override
	public JSONObject delete(Context context, JSONObject jsonInput) {

		_log.log(Level.FINE, "FolderEditor: delete WorkspaceVault START");


		String exceptionOfTheException = null;
		JSONObject jsOutPut = new JSONObject();
		// Never returned as such: each path that reaches the reply first sets "success" or
		// "failure".
		String status = "succeeded";
		JSONArray results = new JSONArray();
		JSONArray report = new JSONArray();

		StringList lPIDWorkspaceVaultList = new StringList();

		StringList failedWorkspaceVaultPIDList = new StringList();
		StringList okWorkspaceVaultPIDList = new StringList();

		// Reused as the loop variable by all three loops below.
		String tmpWorkspaceVault="";
		try {
			JSONArray sourcePhysicalIDs = jsonInput.getJSONArray("data");
			for (int s = 0; s < sourcePhysicalIDs.length(); s++) {
				JSONObject dataElem = sourcePhysicalIDs.getJSONObject(s);
				String physicalid = dataElem.getString("physicalid");
				lPIDWorkspaceVaultList.add(physicalid);
			}

			// Each vault is deleted on its own, so an exception marks only that ID as failed and
			// the loop continues.
			for (Iterator iterator = lPIDWorkspaceVaultList.iterator(); iterator.hasNext();) {
				String statusDelete = "OK";
				tmpWorkspaceVault = (String) iterator.next();
				try {	
					Workspace.workspaceDelete(context, new String[] {tmpWorkspaceVault});
				} catch (Exception e) {
					_log.log(Level.SEVERE,"Got Exception: ",e);         
					statusDelete = "KO";
					if(e instanceof FrameworkException) {
						String exceptionMessage = e.getLocalizedMessage();
						if(exceptionMessage != null && !exceptionMessage.isEmpty()) {
							// The last non-empty FrameworkException message wins, with its first
							// "java.lang.Exception:" prefix stripped; other exception types leave
							// it unchanged.
							exceptionOfTheException = exceptionMessage.replaceFirst("java.lang.Exception:", "").trim();
						}
					}
					failedWorkspaceVaultPIDList.add(tmpWorkspaceVault);                
				}
				if("OK".equals(statusDelete)) {
					System.out.println("FolderEditor: delete WorkspaceVault launch deletion SUCCESS");
					okWorkspaceVaultPIDList.add(tmpWorkspaceVault);
				}
			}


			int okWorkspacePIDListSize = okWorkspaceVaultPIDList.size();
			// Two inputs with one failure give "failure", one result and one report entry; an
			// empty request also gives "failure" because nothing was deleted.
			if ((okWorkspacePIDListSize != 0) && (okWorkspacePIDListSize == lPIDWorkspaceVaultList.size()) ) {
				status = "success";
			} else {
				status = "failure";
			}
			_log.log(Level.FINE, "FolderEditor: delete WorkspaceVault status: " +status);   
			for (Iterator iterator = okWorkspaceVaultPIDList.iterator(); iterator.hasNext();) {
				JSONObject objPhysicalID = new JSONObject();
				tmpWorkspaceVault = (String) iterator.next();
				objPhysicalID.put(SELECT_PHYSICALID,tmpWorkspaceVault);
				results.put(objPhysicalID);
			}
			if (failedWorkspaceVaultPIDList.size() > 0) {
				JSONObject jso = new JSONObject();

				JSONArray physicalIDs = new JSONArray();


				for (Iterator iterator = failedWorkspaceVaultPIDList.iterator(); iterator.hasNext();) {
					tmpWorkspaceVault = (String) iterator.next();
					physicalIDs.put(tmpWorkspaceVault);
				}

				// Only the stripped exception text or, failing that, the generic bundle text is
				// used; no MQL notice is consulted.
				String finalErrorMessage = exceptionOfTheException;
				finalErrorMessage = finalErrorMessage != null ? finalErrorMessage : EnoviaResourceBundle.getProperty(context, "FolderNGServices", context.getLocale(), "Delete.WorkspaceVaultGenericError");
				
				jso.put("error",finalErrorMessage);
				jso.put("physicalids", physicalIDs);		
				report.put(jso);					
			}

		}  catch (Exception ex) {
			// The status becomes "failure", and whatever results and report were built so far are
			// still returned.
			_log.log(Level.SEVERE,"Got Exception: ",ex);
			status = "failure";
		}

		try {
			jsOutPut.put("status", status);
			jsOutPut.put("results", results);
			jsOutPut.put("report", report);
		} catch (Exception ex) {
		}


		_log.log(Level.FINE, "FolderEditor: delete WorkspaceVault END");

		return jsOutPut;
	}

}
