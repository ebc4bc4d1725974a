// Stand-in for the PLM platform: JSON models of platform beans.
package com.lanvebex.attributesmngt.models;

import com.lanvebex.collaborative.CollabNotification;

import jakarta.json.Json;
import jakarta.json.JsonObject;

public class ModelFactory {
	/** {"message": text} */
	public static JsonObject createCollabNotification(CollabNotification n) {
		return Json.createObjectBuilder().add("message", n.getMessage() == null ? "" : n.getMessage()).build();
	}
}
