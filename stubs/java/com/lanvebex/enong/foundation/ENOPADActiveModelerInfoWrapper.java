// Stand-in for the PLM platform: the active product modeler, from system property standin.modeler
// ("" by default).
package com.lanvebex.enong.foundation;

import matrix.db.Context;

public class ENOPADActiveModelerInfoWrapper {
	private static final ENOPADActiveModelerInfoWrapper INSTANCE = new ENOPADActiveModelerInfoWrapper();

	public static ENOPADActiveModelerInfoWrapper getInstance() {
		return INSTANCE;
	}

	public String getActiveModeler(Context ctx) {
		return System.getProperty("standin.modeler", "");
	}
}
