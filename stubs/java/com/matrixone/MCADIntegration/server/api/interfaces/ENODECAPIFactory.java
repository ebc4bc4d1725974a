// Stand-in for the PLM platform: the CAD integration API, answering object properties of CAD items from
// the in-memory database (standin.Db).
package com.matrixone.MCADIntegration.server.api.interfaces;

import java.util.List;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonValue;
import matrix.db.Context;
import standin.Db;

public class ENODECAPIFactory {
	private static final ENODECAPIFactory INSTANCE = new ENODECAPIFactory();

	public static ENODECAPIFactory instance() {
		return INSTANCE;
	}

	public ObjectOperation getENODECObjectOperation() {
		return new ObjectOperation();
	}

	public static class ObjectOperation {
		/**
		 * request: {"physicalid_bo":[ids], "select_bo":[selects], "compute_select_bo":[names]}; answer:
		 * {"results":[{"attributes":[{"name","value"}]}]}. A computed value (Thumbnail_2D, 2D_Layout) is the object's attribute of that name.
		 */
		public JsonObject getProperties(Context ctx, JsonObject request) {
			JsonArrayBuilder results = Json.createArrayBuilder();
			for (JsonValue id : request.getJsonArray("physicalid_bo")) {
				Db.Obj o = Db.db().find(((jakarta.json.JsonString) id).getString());
				if (o == null || !Db.db().can(ctx, o, "read"))
					continue;
				JsonArrayBuilder attributes = Json.createArrayBuilder();
				for (String sel : request.getJsonArray("select_bo").getValuesAs(jakarta.json.JsonString::getString)) {
					Object v = Db.db().select(ctx, o, sel);
					attributes.add(Json.createObjectBuilder().add("name", sel).add("value", v instanceof List ? String.join(",", (List<String>) v) : (String) v));
				}
				for (String name : request.getJsonArray("compute_select_bo").getValuesAs(jakarta.json.JsonString::getString))
					attributes.add(Json.createObjectBuilder().add("name", name).add("value", o.attrs.getOrDefault(name, "")));
				results.add(Json.createObjectBuilder().add("attributes", attributes));
			}
			return Json.createObjectBuilder().add("results", results).build();
		}
	}
}
