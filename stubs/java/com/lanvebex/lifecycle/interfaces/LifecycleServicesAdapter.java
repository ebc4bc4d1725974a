// Stand-in for the PLM platform: base of the lifecycle "delete" plug-ins.
package com.lanvebex.lifecycle.interfaces;

import com.matrixone.json.JSONObject;

import matrix.db.Context;

public abstract class LifecycleServicesAdapter {
	public abstract JSONObject delete(Context context, JSONObject input);
}
