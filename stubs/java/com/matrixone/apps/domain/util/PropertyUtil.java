// Stand-in for the PLM platform: schema names and the runtime (RPE) variables of the transaction.
package com.matrixone.apps.domain.util;

import matrix.db.Context;

public class PropertyUtil {
	/** The admin name of a symbolic name: "attribute_FolderClassification" gives "Folder Classification". */
	public static String getSchemaProperty(Context context, String symbolicName) {
		return symbolicName.substring(symbolicName.indexOf('_') + 1).replaceAll("(?<=[a-z])(?=[A-Z])", " ");
	}

	public static String getRPEValue(Context context, String key, boolean global) {
		return context.rpe().get(key);
	}

	public static void setRPEValue(Context context, String key, String value, boolean global) {
		context.rpe().put(key, value);
	}

	public static void unsetRPEValue(Context context, String key, boolean global) {
		context.rpe().remove(key);
	}
}
