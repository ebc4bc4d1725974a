// Stand-in for the PLM platform: turns a physicalid into the object id ("oxid") the model services take.
package com.lanvebex.platform.model.itf;

import matrix.db.Context;
import matrix.util.MatrixException;

public interface IOxidService {
	String getOxidFromPid(Context context, String physicalId) throws MatrixException;
}
