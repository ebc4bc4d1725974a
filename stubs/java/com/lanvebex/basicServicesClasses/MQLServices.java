// Stand-in for the PLM platform: MQL helpers.
package com.lanvebex.basicServicesClasses;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MqlUtil;

import matrix.db.Context;

public class MQLServices {
	private static final Logger _log = Logger.getLogger(MQLServices.class.getName());

	/**
	 * A where clause true when a key equals one of the values: (name == "a" || name == "b").
	 * Null values are skipped; with no value left it is (name == "") .
	 */
	public static String createMatchListQuery(Collection<String> keys, Collection<String> values) {
		List<String> terms = new ArrayList<>();
		for (String k : keys)
			for (String v : values)
				if (v != null)
					terms.add(k + " == \"" + v + "\"");
		if (terms.isEmpty())
			for (String k : keys)
				terms.add(k + " == \"\"");
		return "(" + String.join(" || ", terms) + ")";
	}

	public static String execCreateCommand(Context ctx, String command, List<String> args) throws FrameworkException {
		return MqlUtil.mqlCommand(ctx, command, args);
	}

	/** Like execCreateCommand, but a failure gives null. */
	public static String execCreateCommandSoft(Context ctx, String command, List<String> args) {
		try {
			return MqlUtil.mqlCommand(ctx, command, args);
		} catch (Exception e) {
			_log.log(Level.FINE, "MQL failed: " + command, e);
			return null;
		}
	}
}
