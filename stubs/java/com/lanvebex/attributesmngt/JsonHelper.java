// Stand-in for the PLM platform: turns JSON makers into JSON-P values.
package com.lanvebex.attributesmngt;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

public class JsonHelper {
	public static JsonArray getJsonArray(JsonArrayMaker maker) {
		return maker.build();
	}

	public static JsonObject getJsonObject(JsonObjectMaker maker) {
		return maker.build();
	}
}
