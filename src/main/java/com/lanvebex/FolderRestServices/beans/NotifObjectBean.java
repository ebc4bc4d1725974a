/*
 * Holds five optional string fields describing an object and converts them to and from the text of
 * one JSON object. The String constructor parses with jakarta.json and buildJson writes the text
 * back, so a bean parsed from buildJson output carries the same values.
 */
package com.lanvebex.FolderRestServices.beans;

import java.io.StringReader;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;

/**
 * The identity of an object kept between notification steps, stored as one line of JSON.
 * Unset fields are left out of the JSON and read back as null.
 */
public class NotifObjectBean {

	private String id;
	private String title;
	private String type;
	private String name;
	private String revision;

	public NotifObjectBean() {
	}

	/**
	 * A missing key reads as null. So does a key whose value is not a JSON string, because
	 * getString with a default returns that default in both cases; text that is not a single JSON
	 * object makes readObject throw.
	 */
	public NotifObjectBean(String json) {
		try (JsonReader reader = Json.createReader(new StringReader(json))) {
			JsonObject o = reader.readObject();
			id = o.getString("id", null);
			title = o.getString("title", null);
			type = o.getString("type", null);
			name = o.getString("name", null);
			revision = o.getString("revision", null);
		}
	}

	/**
	 * Only the set fields become keys. For example, with only id "a" and name "n" set, the result
	 * holds just the id and name members.
	 */
	public String buildJson() {
		JsonObjectBuilder b = Json.createObjectBuilder();
		if (id != null) b.add("id", id);
		if (title != null) b.add("title", title);
		if (type != null) b.add("type", type);
		if (name != null) b.add("name", name);
		if (revision != null) b.add("revision", revision);
		return b.build().toString();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRevision() {
		return revision;
	}

	public void setRevision(String revision) {
		this.revision = revision;
	}
}
