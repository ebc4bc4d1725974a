package com.lanvebex.FolderRestServices.util;

import com.lanvebex.basicServicesClasses.JsonServices;
import com.matrixone.json.JSONObject;

import jakarta.json.JsonObject;

public class FolderTempServices {

	/**
	 * Converts a matrix JSONObject into a javax.json JsonObject
	 * @param jsonObject the matrix JSONObject
	 * @return the converted JsonObject
	 */
	public static JsonObject convertJSONObjectToJsonObject(JSONObject jsonObject) {
		// Round-trips through the string form, so the result shares nothing with the input. A null
		// argument throws NullPointerException.
		return JsonServices.getJsonObject(jsonObject.toString());
	}
	
}
