// Stand-in for the PLM platform: the MQL commands the project sends, run on the in-memory database.
package com.matrixone.apps.domain.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;
import matrix.db.Context;
import matrix.util.MatrixException;
import standin.Db;

public class MqlUtil {
	public static String mqlCommand(Context ctx, String cmd, List<? extends CharSequence> args) throws FrameworkException {
		List<String> tokens = new ArrayList<>();
		for (String t : cmd.trim().split("\\s+"))
			tokens.add(t.matches("\\$\\d+") ? String.valueOf(args.get(Integer.parseInt(t.substring(1)) - 1)) : t);
		try {
			return run(ctx, tokens);
		} catch (MatrixException e) {
			ctx.setLastNotice(e.getMessage());
			throw new FrameworkException(e.getMessage());
		}
	}

	public static String mqlCommand(Context ctx, String cmd, String... args) throws FrameworkException {
		return mqlCommand(ctx, cmd, Arrays.asList(args));
	}

	private static String run(Context ctx, List<String> t) throws MatrixException {
		Db db = Db.db();
		String verb = t.get(0) + " " + t.get(1);
		int select = t.indexOf("select");
		List<String> selects = select < 0 ? new ArrayList<>() : new ArrayList<>(t.subList(select + 1, t.size()));
		String sep = null;
		boolean json = false;
		int dump = Math.max(selects.indexOf("dump"), selects.indexOf("dum"));
		if (dump >= 0) {
			sep = dump + 1 < selects.size() ? selects.get(dump + 1) : "\t";
			selects = selects.subList(0, dump);
		}
		if (!selects.isEmpty() && selects.get(selects.size() - 1).equals("json")) {
			json = true;
			selects = selects.subList(0, selects.size() - 1);
		}
		switch (verb) {
			case "print bus": {
				Db.Obj o = select == 3 ? db.get(t.get(2)) : findTnr(t.get(2), t.get(3), t.get(4));
				db.check(ctx, o, "read");
				List<String> values = new ArrayList<>();
				for (String s : selects) {
					Object v = db.select(ctx, o, s);
					values.add(v instanceof List ? String.join(sep, (List<String>) v) : (String) v);
				}
				return String.join(sep == null ? "\n" : sep, values);
			}
			case "print link": {
				Db.Link l = db.links.stream().filter(x -> x.id.equals(t.get(2))).findFirst()
						.orElseThrow(() -> new MatrixException("Error: #1500127: Link '" + t.get(2) + "' does not exist"));
				JsonObjectBuilder data = Json.createObjectBuilder();
				for (String s : selects) {
					Object o = s.startsWith("owner.") ? db.select(ctx, l.owner, s.substring(6)) : Map.of("id", l.id, "uri", l.uri, "service", l.service, "appdata", l.appdata).get(s);
					data.add(s, o == null ? "" : String.valueOf(o));
				}
				return Json.createObjectBuilder().add("id", l.id).add("selectdata", data).build().toString();
			}
			case "list expr":
				return selects.stream().map(s -> s.equals("value") ? db.exprs.getOrDefault(t.get(2), "") : t.get(2)).collect(Collectors.joining(sep));
			case "list type": {
				JsonArrayBuilder out = Json.createArrayBuilder();
				for (String type : t.get(2).split(",")) {
					if (!db.typeExists(type))
						continue;
					JsonObjectBuilder data = Json.createObjectBuilder();
					if (selects.contains("derivative") && !db.derivatives(type).isEmpty())
						data.add("derivative", Json.createArrayBuilder(db.derivatives(type)));
					out.add(Json.createObjectBuilder().add("name", type).add("selectdata", data));
				}
				return out.build().toString();
			}
			case "list role": {
				List<String> lines = new ArrayList<>();
				for (Db.Role r : db.roles)
					if (Db.matches(t.get(2), r.name)) {
						List<String> values = new ArrayList<>();
						for (String s : selects)
							switch (s) {
								case "name" -> values.add(r.name);
								case "isaprojectgroup" -> values.add(r.projectGroup ? "TRUE" : "FALSE");
								case "person" -> values.addAll(r.persons);
								default -> values.add("");
							}
						lines.add(String.join(sep, values));
					}
				return String.join("\n", lines);
			}
			case "list env":
				return ctx.rpe().entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("\n"));
			// Only the verbs in this switch are run, and any other command throws, while the
			// platform's MqlUtil hands every MQL command to the server.
			default:
				throw new MatrixException("Error: #1900068: command not supported by the stand-in: " + String.join(" ", t));
		}
	}

	private static Db.Obj findTnr(String type, String name, String revision) throws MatrixException {
		for (Db.Obj o : Db.db().objects())
			if (o.type.equals(type) && o.name.equals(name) && o.revision.equals(revision))
				return o;
		throw new MatrixException("Error: #1500029: Business object '" + type + " " + name + " " + revision + "' does not exist");
	}
}
