package com.lanvebex.FolderRestServices.util;

import com.matrixone.json.JSONObject;

/**
 * JsonObject  with the matrix behavior
 *
 */
public class FolderTempObjectWrapper extends JSONObject {

	/**
	 * Declares nothing beyond the serial version, so it behaves exactly as JSONObject.
	 */
	private static final long serialVersionUID = 1L;
}
