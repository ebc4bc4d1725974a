/*
 * Revises each document listed under "data" to its next major revision and reports the outcome as
 * JSON. NewMajorRevision walks the entries and calls reviseDocument for each physicalid,
 * collecting the new physicalids under "results". On the first exception it maps the error with
 * FolderNGServices_errorMapping and returns at once with status "failure". Ids that came back
 * without a new revision are reported together under one generic localized message.
 */
package com.lanvebex.lifecycle.implementations;

import com.lanvebex.FolderRestServices.util.FolderNGServices_errorMapping;
import com.lanvebex.lifecycle.itf.ENOLifecycleNewMajorRevisionAdapter;
import com.matrixone.apps.common.CommonDocument;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import java.util.logging.Logger;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * New major revision of documents.
 */

public class LifecycleServices_NewMajorRevision_Document  extends ENOLifecycleNewMajorRevisionAdapter {
	
	/** private logger instance. */
	private static final Logger _log = Logger.getLogger( "com.lanvebex.FolderRestServices.resource" );
		
	
	
	@Override
	public JSONObject NewMajorRevision(Context context, JSONObject inputJsonObj){
				
	
		JSONObject returnJsonOBJ = new JSONObject();
		try{

			String status = "success";
			JSONArray dataObjArray =new  JSONArray();
			JSONArray reportObjArray =new  JSONArray();

			try {
				// Holds ids whose revision threw or returned an empty physicalid; both the
				// per-error report and the final generic report read from it.
				JSONArray	physicalidsAlreadyProcessed = new JSONArray();

				JSONArray dataArray = null;
				if(inputJsonObj.contains("data")) {
					dataArray = inputJsonObj.getJSONArray("data");
				}
				if(dataArray != null) {
					// Example with three ids, where the second returns "" and the third throws:
					// "results" holds the first new id, "report" holds one entry with the mapped
					// error and the ids [second, third], status is "failure", and the loop stops
					// there.
					for (int i = 0; i < dataArray.length(); i++) {
						JSONObject dataJson = dataArray.getJSONObject(i);
						if(dataJson.contains("physicalid")) {
							String physicalIDToRevise = dataJson.getString("physicalid");
							if (physicalIDToRevise != null && new DomainObject(physicalIDToRevise) != null) {
								String revisedObjectPhysicalID = "";
								try {
									revisedObjectPhysicalID =  reviseDocument(context, physicalIDToRevise);
									JSONObject dataJsonReturn = null;
									if(revisedObjectPhysicalID != null && !"".equals(revisedObjectPhysicalID)) {
										dataJsonReturn = new JSONObject();
										dataJsonReturn.put("physicalid", revisedObjectPhysicalID);
										dataObjArray.put(dataJsonReturn);

									} else {
										// An empty id means reviseDocument got no revised object
										// back, so the id counts as unprocessed without stopping
										// the loop.
										physicalidsAlreadyProcessed.put(physicalIDToRevise);
									}
								} catch (Exception e) {	
									physicalidsAlreadyProcessed.put(physicalIDToRevise);
									// The "ReviseDocument" operation turns a "No revise access"
									// message into the NewMajorRevision.NoReviseAccessOnDocument
									// text; any other message is passed through as it was raised.
									String errorMessage =  FolderNGServices_errorMapping.getErrorMessage(context, "ReviseDocument", e);

									// add info in result
									JSONObject reportJson = new JSONObject();
									reportJson.put("error", errorMessage);
									reportJson.put("physicalids", physicalidsAlreadyProcessed);	
									reportObjArray.put(reportJson);

									//stop loop
									returnJsonOBJ.put("status", "failure");
									returnJsonOBJ.put("results", dataObjArray);
									returnJsonOBJ.put("report", reportObjArray);
									return returnJsonOBJ;
								}			
							}
						}
					}	
					// Reached only when no revision threw, so every id here came back with an
					// empty physicalid.
					if(physicalidsAlreadyProcessed != null && physicalidsAlreadyProcessed.length() > 0) {
						status = "failure";

						// add info in result
						JSONObject reportJson = new JSONObject();
						reportJson.put("error", EnoviaResourceBundle.getProperty(context,"FolderNGServices",context.getLocale(),"NewMajorRevision.DocumentGenericError"));
						reportJson.put("physicalids", physicalidsAlreadyProcessed);	
						reportObjArray.put(reportJson);

					}
						
				}
				returnJsonOBJ.put("status", status);
				returnJsonOBJ.put("results", dataObjArray);
				returnJsonOBJ.put("report", reportObjArray);


				return returnJsonOBJ;
			} catch (Exception e) {
				// Any other exception during the walk gives status "failed", unlike the "failure"
				// value set above, along with whatever results and reports were gathered so far.
				status = "failed";
				returnJsonOBJ.put("status", status);
				returnJsonOBJ.put("results", dataObjArray);
				returnJsonOBJ.put("report", reportObjArray);					
				return returnJsonOBJ;
			}


				}catch(Exception e){
				}

				return returnJsonOBJ;
			}
	
	

	
	/**
	 *  return the next major revision  for the document having this physicalid
     * @param context 
     * @return the revised document physicalID or ""
	 * @throws MatrixException 
	 */
	private String reviseDocument(Context context, String physicalID) throws MatrixException {
		_log.info("FolderEditor: reviseDocument START");
		_log.info("FolderEditor: reviseDocument physicalid:" + physicalID);
		String revisedObjectPhysicalId = "";
		BusinessObject busobjToBeConnected = null;
		CommonDocument internalRefDoc = null;

		try {
			
			busobjToBeConnected = new BusinessObject(physicalID);
			if(busobjToBeConnected != null) {
				// The BusinessObject is opened before being wrapped in a CommonDocument, which is
				// then opened in turn.
				busobjToBeConnected.open(context);
				
			
				//creation du doc cible :
				internalRefDoc = new CommonDocument(busobjToBeConnected);
				internalRefDoc.open(context);
				CommonDocument revisedObject = internalRefDoc.revise(context, true);

				if(revisedObject != null) {
					// If revise returns null, the result stays "" and the caller records the id as
					// unprocessed.
					revisedObjectPhysicalId = revisedObject.getInfo(context, "physicalid");
					_log.info("FolderEditor: reviseDocument SUCCESS, revisedObjectPhysicalId:" + revisedObjectPhysicalId);
				}
			}
		} catch (Exception e) {


			// Any failure is rethrown as a MatrixException carrying only the original message, so
			// the caller's error mapping matches on that text.
			throw new MatrixException(e.getMessage()  );
		} finally {
			// internalRefDoc is set only after busobjToBeConnected has been opened, so the guard
			// also ensures the BusinessObject is non-null when it is closed.
			if (internalRefDoc != null) {
				internalRefDoc.close(context);
				busobjToBeConnected.close(context);
			}
		}

		_log.info("FolderEditor: reviseDocument END");
		return revisedObjectPhysicalId;
	}
	
}
