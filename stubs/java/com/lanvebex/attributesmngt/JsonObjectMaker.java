// Stand-in for the PLM platform: a JSON object under construction; a key written again is replaced.
package com.lanvebex.attributesmngt;

import java.util.LinkedHashMap;
import java.util.Map;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonValue;

public class JsonObjectMaker {
	final Map<String, JsonValue> values = new LinkedHashMap<>();

	public void add(String key, String value) {
		values.put(key, value == null ? JsonValue.NULL : Json.createValue(value));
	}

	public void add(String key, boolean value) {
		values.put(key, value ? JsonValue.TRUE : JsonValue.FALSE);
	}

	public void add(String key, JsonArrayMaker value) {
		values.put(key, value.build());
	}

	JsonObject build() {
		JsonObjectBuilder b = Json.createObjectBuilder();
		values.forEach(b::add);
		return b.build();
	}
}
