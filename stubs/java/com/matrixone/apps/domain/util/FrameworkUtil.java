// Stand-in for the PLM platform: admin aliases and the object name generator.
package com.matrixone.apps.domain.util;

import java.util.HashMap;
import java.util.Map;

import matrix.db.Context;

public class FrameworkUtil {
	private static final Map<String, Integer> counters = new HashMap<>();

	/** The symbolic name of an admin object: ("type", "Workspace Vault") gives "type_WorkspaceVault". */
	public static String getAliasForAdmin(Context context, String kind, String name, boolean cache) {
		return name == null || name.isEmpty() ? null : kind + "_" + name.replaceAll("\\s", "");
	}

	/** The next name of the type's generator, six digits ("000042"). */
	public static synchronized String autoName(Context context, String typeAlias, String revision, String policyAlias, String vault,
			String site, boolean uniqueName, boolean useSuperUser) throws FrameworkException {
		if (typeAlias == null || policyAlias == null)
			throw new FrameworkException("No object generator for type " + typeAlias + " and policy " + policyAlias);
		int next = counters.merge(typeAlias, 1, Integer::sum);
		return String.format("%06d", next);
	}
}
