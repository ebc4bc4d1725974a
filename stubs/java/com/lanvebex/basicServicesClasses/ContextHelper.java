// Stand-in for the PLM platform: helpers around a request's context (test environment, release).
package com.lanvebex.basicServicesClasses;

import java.util.logging.Level;
import java.util.logging.Logger;

import matrix.db.Context;

public class ContextHelper {
	private static final Logger _log = Logger.getLogger(ContextHelper.class.getName());

	/** True in the automated-test environment (ADL_ODT_IN set and non-empty). */
	public static boolean isODTContext() {
		String v = System.getenv("ADL_ODT_IN");
		return v != null && !v.isEmpty();
	}

	public static String getODTInfraUUID() {
		String v = System.getenv("ADL_ODT_INFRA_UUID");
		return v == null ? "" : v;
	}

	/** Rolls back a transaction that is still open; nothing else. */
	public static void abortContext(Context ctx) {
		try {
			if (ctx != null && ctx.isTransactionActive())
				ctx.abort();
		} catch (Exception e) {
			_log.log(Level.WARNING, "abortContext", e);
		}
	}

	/** Releases the request's context: uncommitted work is rolled back. */
	public static void shutdownContext(Context ctx) {
		abortContext(ctx);
	}
}
