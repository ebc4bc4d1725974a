// Stand-in for the PLM platform: the options the creation UI passes along (e.g. "parentPIDs").
package com.lanvebex.createcontent.models;

import java.util.Map;

public class ENONewOptions {
	private final Map<String, Object> params;

	public ENONewOptions(Map<String, Object> params) {
		this.params = params;
	}

	public Object getParamValue(String key) {
		return params.get(key);
	}
}
