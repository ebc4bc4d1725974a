// Stand-in for the PLM platform: JSON-P helpers.
package com.lanvebex.basicServicesClasses;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

public class JsonServices {

	public static JsonObject getJsonObject(String text) {
		try (JsonReader r = Json.createReader(new StringReader(text))) {
			return r.readObject();
		}
	}

	public static JsonArray getJsonArray(String text) {
		try (JsonReader r = Json.createReader(new StringReader(text))) {
			return r.readArray();
		}
	}

	public static JsonArray getJsonArray(List<String> values) {
		return Json.createArrayBuilder(values).build();
	}

	public static JsonValue getValue(JsonObject obj, String key) {
		return obj == null ? null : obj.get(key);
	}

	public static JsonObject getJsonObject(JsonObject obj, String key) {
		JsonValue v = getValue(obj, key);
		return v instanceof JsonObject ? (JsonObject) v : null;
	}

	public static JsonArray getArray(JsonObject obj, String key) {
		JsonValue v = getValue(obj, key);
		return v instanceof JsonArray ? (JsonArray) v : null;
	}

	public static String getString(JsonObject obj, String key) {
		return getString(getValue(obj, key));
	}

	/** The text of a JSON string without quotes; other values in their JSON form; null for null. */
	public static String getString(JsonValue v) {
		if (v == null || v == JsonValue.NULL)
			return null;
		return v instanceof JsonString ? ((JsonString) v).getString() : v.toString();
	}

	/** The elements of an array as strings (a new, mutable list), or null for no array. */
	public static List<String> getArrayToList(JsonValue v) {
		if (!(v instanceof JsonArray))
			return null;
		List<String> list = new ArrayList<>();
		for (JsonValue e : (JsonArray) v)
			list.add(getString(e));
		return list;
	}

	public static List<String> getArrayToList(JsonObject obj, String key) {
		return getArrayToList(getValue(obj, key));
	}

	public static List<String> jsonArrayToList(JsonArray a) {
		return getArrayToList(a);
	}
}
