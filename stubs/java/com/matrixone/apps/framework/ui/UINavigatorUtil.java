// Stand-in for the PLM platform: deployment facts; cloud mode from system property standin.cloud.
package com.matrixone.apps.framework.ui;

import matrix.db.Context;

public class UINavigatorUtil {
	public static boolean isCloud(Context ctx) {
		return Boolean.getBoolean("standin.cloud");
	}
}
