// Stand-in for the PLM platform: base of the lifecycle "new major revision" plug-ins.
package com.lanvebex.lifecycle.itf;

import com.matrixone.json.JSONObject;

import matrix.db.Context;

public abstract class ENOLifecycleNewMajorRevisionAdapter {
	public abstract JSONObject NewMajorRevision(Context context, JSONObject input);
}
