// Stand-in for the PLM platform: base of the lifecycle "duplicate" plug-ins.
package com.lanvebex.lifecycle.itf;

import com.matrixone.json.JSONObject;

import matrix.db.Context;

public abstract class ENOLifecycleDuplicateAdapter {
	public abstract JSONObject GetOptions(Context context);

	public abstract JSONObject Duplicate(Context context, JSONObject params);

	public abstract JSONObject Complete(Context context, JSONObject params);
}
