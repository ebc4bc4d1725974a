// Stand-in for the PLM platform: its JSON array, on org.json.
package com.matrixone.json;

public class JSONArray extends org.json.JSONArray {

	public JSONArray() {
	}

	public JSONArray(String json) {
		super(json);
	}

	@Override
	public JSONObject getJSONObject(int index) {
		org.json.JSONObject o = super.getJSONObject(index);
		return o instanceof JSONObject ? (JSONObject) o : new JSONObject(o.toString());
	}
}
