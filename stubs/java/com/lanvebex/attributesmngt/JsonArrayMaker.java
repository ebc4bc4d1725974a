// Stand-in for the PLM platform: a JSON array under construction.
package com.lanvebex.attributesmngt;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;

public class JsonArrayMaker {
	private final JsonArrayBuilder b = Json.createArrayBuilder();

	public void add(String value) {
		if (value == null)
			b.addNull();
		else
			b.add(value);
	}

	public void add(JsonObjectMaker value) {
		b.add(value.build());
	}

	JsonArray build() {
		return b.build();
	}
}
