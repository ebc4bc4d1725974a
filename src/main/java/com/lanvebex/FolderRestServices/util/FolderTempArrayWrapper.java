package com.lanvebex.FolderRestServices.util;

import com.matrixone.json.JSONArray;

/**
 * JsonArray with the matrix behavior
 *
 */
public class FolderTempArrayWrapper extends JSONArray {

	/**
	 * Declares nothing beyond the serial version, so it behaves exactly as JSONArray.
	 */
	private static final long serialVersionUID = 1L;
}
