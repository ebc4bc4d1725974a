/*
 * Handles delete requests for personal workspaces without deleting anything: every physical ID in
 * the request's "data" array is reported back as failed under one localized error, and results
 * stays empty.
 */
package com.lanvebex.vplm.modeler.dmt.implementation;

import com.lanvebex.lifecycle.interfaces.LifecycleServicesAdapter;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import java.util.logging.Level;
import java.util.logging.Logger;

import matrix.db.Context;
import matrix.util.StringList;

public class LifecycleServicesItf_Personal_Workspace extends LifecycleServicesAdapter {

	private static final Logger _log = Logger.getLogger("com.lanvebex.FolderRestServices.util.FolderNGServices");

	@Override
	public JSONObject delete (Context context,JSONObject jsonInput){
		_log.log(Level.FINE, "FolderEditor: delete Personal Workspace START");
		JSONObject jsOutPut = new JSONObject();
		// Nothing in this method changes this value, so the reply status is always "failure", even
		// for empty input.
		String status = "failure";
		JSONArray results = new JSONArray();
		JSONArray report = new JSONArray();

		StringList failedPersonalWorkspacePIDList = new StringList();

		StringList lPIDPersonalWorkspaceList = new StringList();

		StringList okPersonalWorkspacePIDList = new StringList();

		try {
			JSONArray sourcePhysicalIDs = jsonInput.getJSONArray("data");
			for (int s = 0; s < sourcePhysicalIDs.length(); s++) {
				JSONObject dataElem = sourcePhysicalIDs.getJSONObject(s);
				String physicalid = dataElem.getString("physicalid");
				lPIDPersonalWorkspaceList.add(physicalid);

				_log.log(Level.FINE, "FolderEditor: delete Personal Workspace input"+physicalid);
			}		

			int lPersonalWorkspacePIDListSize = lPIDPersonalWorkspaceList.size();
			// With no IDs no report entry is added, so an empty request returns an empty report
			// and empty results.
			if (lPersonalWorkspacePIDListSize > 0 ) {
				//as failure for all
				JSONObject jso = new JSONObject();
				JSONArray physicalIDs = new JSONArray();

				for (int i = 0; i < lPersonalWorkspacePIDListSize; i++) {
					physicalIDs.put(lPIDPersonalWorkspaceList.get(i));
				}

				// One entry covers all IDs: for inputs A and B the report holds a single object
				// with the PersonalWorkspaceError text and physicalids [A, B].
				jso.put("error", EnoviaResourceBundle.getProperty(context, "FolderNGServices", context.getLocale(), "Delete.PersonalWorkspaceError"));
				jso.put("physicalids", physicalIDs);		
				report.put(jso);					
			}

		}  catch (Exception ex) {
			// A malformed request, such as one missing a physicalid, leaves report empty too,
			// since the entry is only added after all IDs are read.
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


		_log.log(Level.FINE, "FolderEditor: delete Personal Workspace END");

		return jsOutPut;
	}

}
