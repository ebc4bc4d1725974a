// Stand-in for the PLM platform: what the index knows of an object, computed from the in-memory database:
// predicate values (ds6w:*, ...) and the UQL conditions the folder service sends.
package com.lanvebex.cv.query;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import com.lanvebex.search.index.helper.CrossServiceLinkNavigation;

import matrix.db.Context;
import standin.Db;

public class Index {
	private static final Map<String, String> SELECTS = Map.ofEntries(Map.entry("mxid", "id"),
			Map.entry("ds6w:label", "attribute[Title]"), Map.entry("ds6w:identifier", "name"),
			Map.entry("ds6w:classification", "attribute[Folder Classification]"),
			Map.entry("ds6wg:revision", "revision"), Map.entry("ds6w:description", "description"),
			Map.entry("ds6w:responsible", "owner"), Map.entry("ds6w:originator", "owner"),
			Map.entry("ds6w:type", "type"), Map.entry("ds6w:status", "current"), Map.entry("ds6w:policy", "policy"),
			Map.entry("ds6w:organizationResponsible", "organization"), Map.entry("ds6w:project", "project"));
	private static final DateTimeFormatter DB_DATE = DateTimeFormatter.ofPattern("M/d/yyyy h:mm:ss a", Locale.US);

	/** The value of an index predicate for the object, "" when it has none. */
	public static String value(Context ctx, Db.Obj o, String pred) {
		Db db = Db.db();
		switch (pred) {
		case "resourceid":
			return o.physicalid;
		case "ds6w:created":
			return utc(o.originated);
		case "ds6w:modified":
			return utc(o.modified);
		case "ds6w:reserved":
			return o.locker == null || o.locker.isEmpty() ? "false" : "true";
		case "icon_2ddefaultthb.subtype":
			return "Shared".equals(db.select(ctx, o, "attribute[Folder Classification]")) ? "shared" : "";
		case "internal_link_vaultedobjectslink":
			List<Db.Link> links = new ArrayList<>();
			for (Db.Link l : db.links) {
				if (l.owner != null && l.owner.physicalid.equals(o.physicalid)) {
					links.add(l);
				}
			}
			return CrossServiceLinkNavigation.cvResult(links);
		default:
			Object v = db.select(ctx, o, SELECTS.getOrDefault(pred, pred));
			return v instanceof List<?> l ? String.join(",", l.toArray(new String[0])) : String.valueOf(v);
		}
	}

	private static String utc(String date) {
		try {
			return LocalDateTime.parse(date, DB_DATE) + "Z";
		} catch (DateTimeParseException | NullPointerException e) {
			return date == null ? "" : date;
		}
	}

	/**
	 * A UQL condition on an object or a relationship: terms field:value, field:"value",
	 * field:("v1" OR "v2"), with ( ), NOT, AND, OR. taxonomies (and flattenedtaxonomies:"types/X") match the
	 * type and its sub-types, physicalid the id, any other field the predicate value.
	 */
	public static Predicate<Object> uql(Context ctx, String text) {
		return new Parser(ctx, text).or();
	}

	private static class Parser {
		private final Context ctx;
		private final String s;
		private int p;

		Parser(Context ctx, String s) {
			this.ctx = ctx;
			this.s = s;
		}

		private boolean eat(String token) {
			while (p < s.length() && s.charAt(p) == ' ') {
				p++;
			}
			if (s.startsWith(token, p)) {
				p += token.length();
				return true;
			}
			return false;
		}

		Predicate<Object> or() {
			Predicate<Object> t = and();
			while (eat("OR")) {
				t = t.or(and());
			}
			return t;
		}

		private Predicate<Object> and() {
			Predicate<Object> t = not();
			while (eat("AND")) {
				t = t.and(not());
			}
			return t;
		}

		private Predicate<Object> not() {
			if (eat("NOT")) {
				return not().negate();
			}
			if (eat("(")) {
				Predicate<Object> e = or();
				eat(")");
				return e;
			}
			int colon = s.indexOf(':', p);
			String field = s.substring(p, colon).trim();
			p = colon + 1;
			List<String> values = new ArrayList<>();
			if (eat("(")) {
				do {
					values.add(value());
				} while (eat("OR"));
				eat(")");
			} else {
				values.add(value());
			}
			return x -> values.stream().anyMatch(v -> test(x, field, v));
		}

		private String value() {
			eat("");
			StringBuilder b = new StringBuilder();
			if (eat("\"")) {
				while (p < s.length() && s.charAt(p) != '"') {
					b.append(s.charAt(p) == '\\' ? s.charAt(++p) : s.charAt(p));
					p++;
				}
				p++;
				return b.toString();
			}
			while (p < s.length() && s.charAt(p) != ')') {
				b.append(s.charAt(p++));
			}
			return b.toString().trim();
		}

		private boolean test(Object x, String field, String v) {
			Db db = Db.db();
			if (field.endsWith("taxonomies")) {
				String type = v.substring(v.lastIndexOf('/') + 1);
				return x instanceof Db.Obj o ? !type.isEmpty() && db.kindOf(o.type, type) : ((Db.Rel) x).type.equals(type);
			}
			if (x instanceof Db.Rel r) {
				return field.equals("physicalid") && r.physicalid.equalsIgnoreCase(v);
			}
			Db.Obj o = (Db.Obj) x;
			return field.equals("physicalid") ? o.physicalid.equalsIgnoreCase(v) || o.id.equals(v) : Index.value(ctx, o, field).equals(v);
		}
	}
}
