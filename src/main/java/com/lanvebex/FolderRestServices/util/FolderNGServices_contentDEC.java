/*
 * Adds a large icon, an SVG layout and a duplicate flag to JSON objects that describe MCAD models
 * and drawings. The constructor gathers the physical ids of those objects from a MapList and
 * fetches their properties in one batch call, keeping the results. Callers then take each object
 * in turn: setCurrentJObject names the id and target, and updateCurrentJObjectWithDECAttributes
 * copies the matching values in. The fetched results are shared by all later updates.
 */
package com.lanvebex.FolderRestServices.util;

import com.lanvebex.attributesmngt.JsonObjectMaker;
import com.lanvebex.basicServicesClasses.JsonServices;
import com.matrixone.MCADIntegration.server.api.interfaces.ENODECAPIFactory;
import com.matrixone.apps.domain.util.MapList;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import matrix.db.Context;

/**
 * Fetch Icon large
 * Fetch SVG Layout
 * Fetch IsDuplicated
 */
public class FolderNGServices_contentDEC extends FolderNGServices{
	
	private final Logger _log = Logger.getLogger("com.lanvebex.FolderRestServices.util.FolderNGServices_contentDEC");
	
	/**
	 * Results array from the single batch call. It is null when no MCAD object was listed or the
	 * call failed, and then every update does nothing.
	 */
	private JsonArray _properties = null;
	private JsonObjectMaker _current_jobj = null;
	private String _current_physicalid = null;
	
	private static final String ISDUPLICATED = "isDuplicated";
	
	public FolderNGServices_contentDEC(Context context, MapList bolist){

		JsonArrayBuilder jab_pid = null;
		try{
			for(int i=0;i<bolist.size();i++){
				Map<String, String> bo = (Map<String, String>) bolist.get(i);

				// Each map must carry both kindof selects as TRUE/FALSE text plus a physicalid. A
				// missing select throws, lands in the catch below and leaves no properties at all.
				if(bo.get("type.kindof[MCAD Model]").toString().equals("TRUE") || bo.get("type.kindof[MCAD Drawing]").toString().equals("TRUE")) {
					if(jab_pid == null){
						jab_pid = Json.createArrayBuilder();
					}
					jab_pid.add(bo.get("physicalid"));
				}
			}

			// The builder is only created on the first MCAD object, so a list without any skips
			// the remote call.
			if(jab_pid != null){
				JsonArrayBuilder jab_select = Json.createArrayBuilder();
				jab_select.add("physicalid");
				jab_select.add("attribute[MCADInteg-ClonedFrom]");
				JsonArrayBuilder jab_computeSelect = Json.createArrayBuilder();
				
				// Fetch the large icon
				jab_computeSelect.add("Thumbnail_2D");

				// Fetch SVG field
				jab_computeSelect.add("2D_Layout");
				
				JsonObjectBuilder job_in = Json.createObjectBuilder();
				job_in.add("physicalid_bo", jab_pid);
				job_in.add("select_bo", jab_select);
				job_in.add("compute_select_bo", jab_computeSelect);

				// One getProperties call covers all collected ids, asking for the plain selects
				// and the computed Thumbnail_2D and 2D_Layout values.
				JsonObject json_FP = ENODECAPIFactory.instance().getENODECObjectOperation().getProperties(context, job_in.build()); 

				if(null != json_FP) {
					_properties = json_FP.getJsonArray("results");
				}
			}
		} catch (Exception e){
			_log.log(Level.SEVERE, "Error in FolderNGServices_contentDEC",e);
		}
	}
	
	/**
	 * Must be called before updateCurrentJObjectWithDECAttributes; it sets the id to look up and
	 * the object that receives the values.
	 */
	public void setCurrentJObject(String physicalid, JsonObjectMaker jobj){
		_current_physicalid = physicalid;
		_current_jobj = jobj;
	}
	
	protected JsonObjectMaker getCurrentJObject(){
		return _current_jobj;
	}

	public void updateCurrentJObjectWithDECAttributes(){
        try{
            if(_current_physicalid != null && _current_jobj != null && _properties != null){
                boolean found_pid = false;
                // Scans results until one entry's attributes hold a physicalid equal to the
                // current id; only that first match is copied.
                for(int j=0;j<_properties.size() && !found_pid;j++){
                    JsonObject obj_prop = _properties.getJsonObject(j);
                    if(obj_prop != null) {
                        JsonArray values = JsonServices.getArray(obj_prop, "attributes");
                        if(values != null){
                            boolean found_pid_2 = false;                   
                            for(int i=0;i<values.size() && !found_pid_2;i++){      		            
                                JsonObject obj = values.getJsonObject(i);
                                if(obj != null) {
                                    String name = JsonServices.getString(obj,"name");
                                    String value = JsonServices.getString(obj,"value");

                                    if("physicalid".equals(name) && _current_physicalid.equals(value)){
                                        found_pid_2 = true;
                                    }
                                }
                            }

                            if(found_pid_2){
                                // Thumbnail_2D is written under the name getMappedAttributeName
                                // returns for largeicon, and 2D_Layout under svg, each only when
                                // non-empty. isDuplicated is TRUE when ClonedFrom holds a value
                                // and FALSE when it is empty. It is not written at all if that
                                // attribute is absent from the entry.
                                for(int i=0;i<values.size();i++){
                                    JsonObject obj = values.getJsonObject(i);
                                    if(obj != null) {    		    	                       
                                        String name = JsonServices.getString(obj,"name");
                                        String value = JsonServices.getString(obj,"value");
                                        if("Thumbnail_2D".equals(name) && (value != null && !"".equals(value))){ 
                                        	_current_jobj.add(getMappedAttributeName("largeicon"), value);
                                        }
                                        else if("attribute[MCADInteg-ClonedFrom]".equals(name)){
                                            if(value != null && !"".equals(value)){
                                                _current_jobj.add(ISDUPLICATED, "TRUE");
                                            }
                                            else{
                                                _current_jobj.add(ISDUPLICATED, "FALSE");
                                            }
                                        }
                                        else if("2D_Layout".equals(name) && (value != null && !"".equals(value))){ 
                                        	_current_jobj.add("svg", value);
                                        }
                                    }
                                }
                                found_pid = true;
                            }
                        }
                    }
                }
            }
        }
        catch(Exception e){
            // Errors are only logged, so the object keeps whatever attributes were added before
            // the failure.
            _log.log(Level.SEVERE, "Error during updateCurrentJObjectWithDECAttributes", e);	
        }
    }
}
