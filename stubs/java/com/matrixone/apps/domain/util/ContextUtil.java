// Stand-in for the PLM platform: transactions and the privileged (pushed) context.
package com.matrixone.apps.domain.util;

import matrix.db.Context;
import matrix.util.MatrixException;

public class ContextUtil {
	public static void startTransaction(Context ctx, boolean update) throws FrameworkException {
		try {
			ctx.start(update);
		} catch (MatrixException e) {
			throw new FrameworkException(e.getMessage());
		}
	}

	public static void commitTransaction(Context ctx) throws FrameworkException {
		try {
			ctx.commit();
		} catch (MatrixException e) {
			throw new FrameworkException(e.getMessage());
		}
	}

	/** Aborts the open transaction; without one it does nothing. */
	public static void abortTransaction(Context ctx) {
		ctx.abort();
	}

	public static void pushContext(Context ctx) {
		ctx.pushed++;
	}

	public static void popContext(Context ctx) {
		if (ctx.pushed > 0)
			ctx.pushed--;
	}
}
