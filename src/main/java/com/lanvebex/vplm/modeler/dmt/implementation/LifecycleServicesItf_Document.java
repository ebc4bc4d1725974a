/*
 * Deletes documents listed by physical ID in the request's "data" array and reports the outcome
 * for each. Each ID is resolved to an object ID and deleted on its own, so one failure marks only
 * that ID. The reply holds status, results with one physicalid object per deleted ID, and at most
 * one report entry listing every failed ID.
 */
package com.lanvebex.vplm.modeler.dmt.implementation;

import com.lanvebex.lifecycle.interfaces.LifecycleServicesAdapter;
import com.matrixone.apps.common.CommonDocument;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import java.util.logging.Level;
import java.util.logging.Logger;

import matrix.db.Context;
import matrix.util.StringList;

public class LifecycleServicesItf_Document extends LifecycleServicesAdapter {

	private static final Logger _log = Logger.getLogger("com.lanvebex.FolderRestServices.util.FolderNGServices");

	@Override
	public JSONObject delete (Context context,JSONObject jsonInput){
		_log.log(Level.FINE, "FolderEditor: delete Document START");
		
		JSONObject jsOutPut = new JSONObject();
		// Overwritten below on every path that reaches the reply, so "succeeded" is never
		// returned.
		String status = "succeeded";
		JSONArray results = new JSONArray();
		JSONArray report = new JSONArray();

		StringList lPIDDocumentList = new StringList();

		StringList failedDocumentPIDList = new StringList();
		StringList okDocumentPIDList = new StringList();

		DomainObject boDelete = null;

		try {
			// A missing "data" array or "physicalid" key throws here and lands in the outer catch,
			// giving "failure" with empty results and report.
			JSONArray sourcePhysicalIDs = jsonInput.getJSONArray("data");
			for (int s = 0; s < sourcePhysicalIDs.length(); s++) {
				JSONObject dataElem = sourcePhysicalIDs.getJSONObject(s);
				String physicalid = dataElem.getString("physicalid");
				lPIDDocumentList.add(physicalid);

				_log.log(Level.FINE, "FolderEditor: delete Document input"+physicalid);
			}		

			int lDocumentPIDListSize = lPIDDocumentList.size();
			if (lDocumentPIDListSize > 0 ) {
				_log.log(Level.FINE, "FolderEditor: delete Document lDocumentPIDListSize"+lDocumentPIDListSize);
				for (int i = 0; i < lDocumentPIDListSize; i++) {
					String statusDelete = "OK";
					String tmpDocument="";
					try {	
						// The ID is reread by index from the input array, which lines up with the
						// collected list since both keep input order.
						tmpDocument = sourcePhysicalIDs.getJSONObject(i).getString("physicalid");
						boDelete = new DomainObject(tmpDocument);
						String tmpDocID = boDelete.getId(context);
						String[] args= {tmpDocID};

						_log.log(Level.FINE, "FolderEditor: delete Document launching deleteDocuments");
						// Each document goes alone in its own args array, so a failure can be tied
						// to this one ID.
						CommonDocument.deleteDocuments(context,args);		

					}  catch (Exception ex) {
						_log.log(Level.SEVERE,"Got Exception: ",ex);           
						statusDelete = "KO";
						failedDocumentPIDList.add(tmpDocument);                
					}
					if("OK".equals(statusDelete)) {
						_log.log(Level.FINE, "FolderEditor: delete Document launching deleteDocuments SUCCESS");
						okDocumentPIDList.add(tmpDocument);
					}
				}
			}

			int okDocumentSize = okDocumentPIDList.size();
			// Success needs at least one ID and every ID deleted: three inputs with one failure
			// give "failure", two results and one report entry; empty input also gives "failure".
			if ((okDocumentSize != 0) && (okDocumentSize == lDocumentPIDListSize) ) {
				status = "success";
			} else {
				status = "failure";
			}
			_log.log(Level.FINE, "FolderEditor: delete Document status: " +status);   
			for (int s = 0; s < okDocumentSize; s++) {
				JSONObject objPhysicalID = new JSONObject();
				String deletePhysicalId =  okDocumentPIDList.get(s);
				objPhysicalID.put("physicalid",deletePhysicalId);
				results.put(objPhysicalID);
			}
			int nbrKO = failedDocumentPIDList.size();
			if (nbrKO > 0) {
				JSONObject jso = new JSONObject();
				JSONArray physicalIDs = new JSONArray();

				for (int i = 0; i < nbrKO; i++) {
					physicalIDs.put(failedDocumentPIDList.get(i));
				}

				// All failed IDs share one generic localized message; the exception text is only
				// logged.
				jso.put("error", EnoviaResourceBundle.getProperty(context, "FolderNGServices", context.getLocale(), "Delete.DocumentGenericError"));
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


		_log.log(Level.FINE, "FolderEditor: delete Document END");

		return jsOutPut;
	}

}
