// Stand-in for the PLM platform: its JSON object, on org.json.
package com.matrixone.json;

public class JSONObject extends org.json.JSONObject {

	public JSONObject() {
	}

	public JSONObject(String json) {
		super(json);
	}

	public boolean contains(String key) {
		return has(key);
	}

	@Override
	public JSONArray getJSONArray(String key) {
		org.json.JSONArray a = super.getJSONArray(key);
		return a instanceof JSONArray ? (JSONArray) a : new JSONArray(a.toString());
	}
}
