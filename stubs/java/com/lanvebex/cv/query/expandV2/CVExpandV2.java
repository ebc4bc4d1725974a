// Stand-in for the PLM platform: the index's batch graph expand, computed from the in-memory database.
// Each expand walks from its root down the relationships that match descending_condition_relation, into
// objects that match descending_condition_object, the user's readable objects only. A truncate keeps the
// objects one step (max_distance_from_prefix) past a prefix_filter path or past an object matching the
// sequence_filter. The answer lists object nodes, relation nodes (with "from"), then one Path node per
// occurrence [root, rel, obj, rel, obj, ...], all values strings. Db.expand gives only readable objects.
package com.lanvebex.cv.query.expandV2;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import com.lanvebex.cv.query.Index;
import com.lanvebex.federated_search.exceptions.FederatedSearchException;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonException;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;
import matrix.db.Context;
import standin.Db;

public class CVExpandV2 {
	private final Context ctx;
	private final Db db = Db.db();
	private List<String> objSelects;
	private List<String> relSelects;
	private final Map<String, JsonObject> objects = new LinkedHashMap<>();
	private final Map<String, JsonObject> relations = new LinkedHashMap<>();
	private final List<JsonArray> paths = new ArrayList<>();

	public CVExpandV2(Context ctx) {
		this.ctx = ctx;
	}

	public String runString(InputStream in) throws FederatedSearchException {
		JsonObject req;
		try (JsonReader r = Json.createReader(in)) {
			req = r.readObject();
		} catch (JsonException | ClassCastException e) {
			throw new FederatedSearchException("Invalid expand request: " + e.getMessage());
		}
		JsonObject outputs = req.getJsonObject("outputs");
		objSelects = strings(outputs.get("select_object"));
		relSelects = strings(outputs.get("select_relation"));
		synchronized (db) {
			for (JsonValue e : req.getJsonObject("batch").getJsonArray("expands")) {
				expand(e.asJsonObject());
			}
		}
		JsonArrayBuilder results = Json.createArrayBuilder();
		objects.values().forEach(results::add);
		relations.values().forEach(results::add);
		paths.forEach(p -> results.add(Json.createObjectBuilder().add("Path", p)));
		return Json.createObjectBuilder()
				.add("infos", Json.createObjectBuilder().add("encoding", "UTF-8").add("kind", "InstRefOcc").add("version", "1.1"))
				.add("results", results).build().toString();
	}

	private static List<String> strings(JsonValue v) {
		List<String> l = new ArrayList<>();
		if (v instanceof JsonArray a) {
			a.forEach(s -> l.add(((JsonString) s).getString()));
		}
		return l;
	}

	private class Walk {
		Predicate<Object> relCond = x -> true;
		Predicate<Object> objCond = x -> true;
		List<String> prefix;
		Predicate<Object> sequence;
		int distance = Integer.MAX_VALUE;
		final List<Db.Obj> objs = new ArrayList<>();
		final List<Db.Rel> rels = new ArrayList<>();

		void from(Db.Obj o) {
			for (Db.Step st : db.expand(ctx, o, "*", "*", false, true, 1, null, null, 0)) {
				if (!relCond.test(st.rel) || objs.contains(st.obj)) {
					continue;
				}
				objs.add(st.obj);
				rels.add(st.rel);
				int depth = rels.size();
				boolean onPrefix = true;
				for (int i = 0; prefix != null && i < Math.min(objs.size(), prefix.size()); i++) {
					onPrefix &= objs.get(i).physicalid.equalsIgnoreCase(prefix.get(i));
				}
				int limit = prefix == null ? Integer.MAX_VALUE : prefix.size() - 1 + distance;
				boolean keep = onPrefix && depth <= limit && (prefix == null || depth >= prefix.size())
						&& (sequence == null || objs.subList(Math.max(0, depth - distance), depth).stream().anyMatch(sequence));
				if (keep) {
					emit();
				}
				if (onPrefix && depth < limit && objCond.test(st.obj)) {
					from(st.obj);
				}
				objs.remove(depth);
				rels.remove(depth - 1);
			}
		}

		void emit() {
			JsonArrayBuilder path = Json.createArrayBuilder().add(objs.get(0).physicalid);
			for (int i = 0; i < rels.size(); i++) {
				path.add(rels.get(i).physicalid).add(objs.get(i + 1).physicalid);
				Db.Rel r = rels.get(i);
				relations.computeIfAbsent(r.physicalid, k -> relationNode(r));
			}
			// The objects of a prefix_filter are the known start, not part of the answer.
			for (Db.Obj o : objs.subList(prefix == null ? 0 : prefix.size(), objs.size())) {
				objects.computeIfAbsent(o.physicalid, k -> objectNode(o));
			}
			paths.add(path.build());
		}
	}

	private void expand(JsonObject e) {
		Db.Obj root = db.find(e.getJsonObject("root").getString("physical_id"));
		if (root == null || !db.can(ctx, root, "read")) {
			return;
		}
		Walk w = new Walk();
		JsonObject graph = e.getJsonObject("graph");
		if (graph.containsKey("descending_condition_relation")) {
			w.relCond = Index.uql(ctx, graph.getJsonObject("descending_condition_relation").getString("uql"));
		}
		if (graph.containsKey("descending_condition_object")) {
			w.objCond = Index.uql(ctx, graph.getJsonObject("descending_condition_object").getString("uql"));
		}
		for (JsonValue a : e.getOrDefault("aggregation_processors", JsonValue.EMPTY_JSON_ARRAY).asJsonArray()) {
			JsonObject t = a.asJsonObject().getJsonObject("truncate");
			w.distance = t.getInt("max_distance_from_prefix");
			if (t.containsKey("prefix_filter")) {
				w.prefix = strings(t.getJsonObject("prefix_filter").getJsonArray("prefix_path").getJsonObject(0).get("physical_id_path"));
			}
			if (t.containsKey("sequence_filter")) {
				w.sequence = Index.uql(ctx, t.getJsonObject("sequence_filter").getJsonArray("sequence").getJsonObject(0).getString("uql"));
			}
		}
		w.objs.add(root);
		if (w.prefix == null) {
			objects.computeIfAbsent(root.physicalid, k -> objectNode(root));
		}
		w.from(root);
	}

	private JsonObject objectNode(Db.Obj o) {
		JsonObjectBuilder b = Json.createObjectBuilder().add("resourceid", o.physicalid);
		for (String p : objSelects) {
			String v = p.isEmpty() ? "" : Index.value(ctx, o, p);
			if (!v.isEmpty()) {
				b.add(p, v);
			}
		}
		return b.build();
	}

	/** Relation predicates are always present; bks.X is the relationship's attribute X. */
	private JsonObject relationNode(Db.Rel r) {
		JsonObjectBuilder b = Json.createObjectBuilder().add("resourceid", r.physicalid).add("from", r.from.physicalid)
				.add("to", r.to.physicalid);
		for (String p : relSelects) {
			b.add(p, String.valueOf(db.selectRel(ctx, r, p.startsWith("bks.") ? "attribute[" + p.substring(4) + "]" : p)));
		}
		return b.build();
	}
}
