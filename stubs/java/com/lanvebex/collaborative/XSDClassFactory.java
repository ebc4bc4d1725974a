// Stand-in for the PLM platform: base of the JSON factories.
package com.lanvebex.collaborative;

import jakarta.json.JsonObjectBuilder;

public class XSDClassFactory {
	/** Adds key: value; a null value, or an empty one when ignoreEmptyString, is skipped (false). */
	protected static boolean addString(JsonObjectBuilder job, String key, String value, boolean ignoreEmptyString) {
		if (value == null || (ignoreEmptyString && value.isEmpty()))
			return false;
		job.add(key, value);
		return true;
	}
}
