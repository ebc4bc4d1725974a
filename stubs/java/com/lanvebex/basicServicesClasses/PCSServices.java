// Stand-in for the PLM platform: performance probes (timings logged at FINE).
package com.lanvebex.basicServicesClasses;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.lanvebex.basicServicesClasses.beans.PCSObject;

import matrix.db.Context;

public class PCSServices {
	private static final Logger _log = Logger.getLogger(PCSServices.class.getName());

	public static PCSObject start(Context ctx, String label) {
		return new PCSObject(label);
	}

	public static void stop(PCSObject probe) {
		if (probe != null)
			_log.log(Level.FINE, "{0}: {1} ms", new Object[] { probe.label, (System.nanoTime() - probe.start) / 1000000 });
	}
}
