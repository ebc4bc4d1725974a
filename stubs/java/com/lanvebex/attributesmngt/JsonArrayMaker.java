// Stand-in for the PLM platform: a JSON array under construction; objects added stay open to later writes until it is built.
package com.lanvebex.attributesmngt;

import java.util.ArrayList;
import java.util.List;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;

public class JsonArrayMaker {
	private final List<Object> items = new ArrayList<>();

	public void add(String value) {
		items.add(value);
	}

	public void add(JsonObjectMaker value) {
		items.add(value);
	}

	JsonArray build() {
		JsonArrayBuilder b = Json.createArrayBuilder();
		for (Object v : items)
			if (v == null)
				b.addNull();
			else if (v instanceof JsonObjectMaker m)
				b.add(m.build());
			else
				b.add((String) v);
		return b.build();
	}
}
