// Stand-in for the PLM platform: the in-memory database (one per process), filled at start from the seed
// file (system property standin.seed, else seed.json on the classpath). It holds the schema (types,
// policies, relationship rules), persons, roles, business objects, relationships, external links and
// subscriptions, and evaluates the platform's selects and where clauses on them.
package standin;

import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonValue;
import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

public final class Db {
	public static final String DATE_FORMAT = "M/d/yyyy h:mm:ss a";

	public static class Obj {
		public String id, physicalid, type, name, revision, policy, current, owner, project, organization, vault = "vplm", description = "", originated, modified, locker = "";
		public Map<String, String> attrs = new LinkedHashMap<>();
		public List<String> files = new ArrayList<>();

		Obj copy() {
			Obj c = new Obj();
			c.id = id; c.physicalid = physicalid; c.type = type; c.name = name; c.revision = revision; c.policy = policy;
			c.current = current; c.owner = owner; c.project = project; c.organization = organization; c.vault = vault;
			c.description = description; c.originated = originated; c.modified = modified; c.locker = locker;
			c.attrs = new LinkedHashMap<>(attrs);
			c.files = new ArrayList<>(files);
			return c;
		}
	}

	public static class Rel {
		public String id, physicalid, type;
		public Obj from, to;
		public Map<String, String> attrs = new LinkedHashMap<>();
	}

	public static class Link {
		public String id, uri, service, appdata;
		public Obj owner;
	}

	public static class Person {
		public String name, fullName, password;
		public List<String> spaces = new ArrayList<>();
		public boolean reader;
	}

	public static class Role {
		public String name;
		public boolean projectGroup;
		public List<String> persons = new ArrayList<>();
	}

	public static class Sub {
		public String objectId, event, person;
	}

	/** One connect or disconnect, as the transaction's history records it. */
	public static class Event {
		public final String action, user;
		public final Rel rel;

		Event(String action, Rel rel, String user) {
			this.action = action;
			this.rel = rel;
			this.user = user;
		}
	}

	/** An open transaction: the state to restore on abort, its history and its runtime values. */
	public static class Tx {
		final Map<String, Obj> objects;
		final List<Rel> rels;
		final List<Link> links;
		public final List<Event> events = new ArrayList<>();
		public final Map<String, String> rpe = new HashMap<>();

		Tx(Map<String, Obj> objects, List<Rel> rels, List<Link> links) {
			this.objects = objects;
			this.rels = rels;
			this.links = links;
		}
	}

	private static Db instance;

	public static synchronized Db db() {
		if (instance == null)
			instance = new Db();
		return instance;
	}

	final Map<String, String> parents = new HashMap<>();
	final Map<String, List<String>> attributes = new HashMap<>();
	final Map<String, List<String>> policies = new HashMap<>();
	final Map<String, String[][]> relRules = new HashMap<>();
	final Map<String, Person> persons = new LinkedHashMap<>();
	public final List<Role> roles = new ArrayList<>();
	public final List<Sub> subs = new ArrayList<>();
	public final Map<String, String> exprs = new HashMap<>();
	Map<String, Obj> objects = new LinkedHashMap<>();
	List<Rel> rels = new ArrayList<>();
	public List<Link> links = new ArrayList<>();
	private final AtomicLong counter = new AtomicLong(1000);

	private Db() {
		String file = System.getProperty("standin.seed");
		try (InputStream in = file != null ? new FileInputStream(file) : Db.class.getResourceAsStream("/seed.json")) {
			load(Json.createReader(in).readObject());
		} catch (Exception e) {
			throw new IllegalStateException("cannot load the seed: " + e, e);
		}
	}

	private static List<String> strings(JsonObject o, String key) {
		List<String> l = new ArrayList<>();
		if (o.containsKey(key))
			o.getJsonArray(key).forEach(v -> l.add(((jakarta.json.JsonString) v).getString()));
		return l;
	}

	private static Map<String, String> map(JsonObject o, String key) {
		Map<String, String> m = new LinkedHashMap<>();
		if (o.containsKey(key))
			o.getJsonObject(key).forEach((k, v) -> m.put(k, ((jakarta.json.JsonString) v).getString()));
		return m;
	}

	private void load(JsonObject seed) {
		for (JsonValue v : seed.getJsonArray("types")) {
			JsonObject t = v.asJsonObject();
			parents.put(t.getString("name"), t.getString("parent", null));
			attributes.put(t.getString("name"), strings(t, "attributes"));
		}
		seed.getJsonObject("policies").forEach((k, v) -> policies.put(k, strings(seed.getJsonObject("policies"), k)));
		seed.getJsonObject("relationships").forEach((k, v) -> relRules.put(k, new String[][] {
				strings(v.asJsonObject(), "from").toArray(new String[0]), strings(v.asJsonObject(), "to").toArray(new String[0]) }));
		for (JsonValue v : seed.getJsonArray("persons")) {
			JsonObject j = v.asJsonObject();
			Person p = new Person();
			p.name = j.getString("name");
			p.fullName = j.getString("fullName");
			p.password = j.getString("password");
			p.spaces = strings(j, "spaces");
			p.reader = j.getBoolean("reader", false);
			persons.put(p.name, p);
		}
		for (JsonValue v : seed.getJsonArray("roles")) {
			JsonObject j = v.asJsonObject();
			Role r = new Role();
			r.name = j.getString("name");
			r.projectGroup = j.getBoolean("projectGroup", false);
			r.persons = strings(j, "persons");
			roles.add(r);
		}
		for (JsonValue v : seed.getJsonArray("objects")) {
			JsonObject j = v.asJsonObject();
			Obj o = new Obj();
			o.physicalid = j.getString("physicalid");
			o.id = j.getString("id", newId());
			o.type = j.getString("type");
			o.name = j.getString("name");
			o.revision = j.getString("revision", "-");
			o.policy = j.getString("policy", "");
			o.current = j.getString("current", states(o.policy).isEmpty() ? "" : states(o.policy).get(0));
			o.owner = j.getString("owner", "");
			o.project = j.getString("project", "");
			o.organization = j.getString("organization", "Company Name");
			o.description = j.getString("description", "");
			o.originated = j.getString("originated", now());
			o.modified = j.getString("modified", o.originated);
			o.locker = j.getString("locker", "");
			o.attrs = map(j, "attributes");
			o.files = strings(j, "files");
			objects.put(o.physicalid, o);
		}
		for (JsonValue v : seed.getJsonArray("connections")) {
			JsonObject j = v.asJsonObject();
			Rel r = new Rel();
			r.id = newId();
			r.physicalid = newPhysicalId();
			r.type = j.getString("type");
			r.from = objects.get(j.getString("from"));
			r.to = objects.get(j.getString("to"));
			r.attrs = map(j, "attributes");
			rels.add(r);
		}
		for (JsonValue v : seed.getJsonArray("links")) {
			JsonObject j = v.asJsonObject();
			Link l = new Link();
			l.id = j.getString("id", newId());
			l.uri = j.getString("uri");
			l.service = j.getString("service");
			l.appdata = j.getString("appdata", "");
			l.owner = objects.get(j.getString("owner"));
			links.add(l);
		}
		for (JsonValue v : seed.getJsonArray("subscriptions")) {
			JsonObject j = v.asJsonObject();
			Sub s = new Sub();
			s.objectId = j.getString("object");
			s.event = j.getString("event");
			s.person = j.getString("person");
			subs.add(s);
		}
		exprs.putAll(map(seed, "expressions"));
	}

	// ---- ids, dates, schema

	public String newId() {
		return "1234.5678." + counter.incrementAndGet() / 1000 + "." + counter.get();
	}

	public String newPhysicalId() {
		return UUID.randomUUID().toString().replace("-", "").toUpperCase();
	}

	public static String now() {
		return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date());
	}

	public synchronized boolean kindOf(String type, String base) {
		for (String t = type; t != null; t = parents.get(t))
			if (t.equals(base))
				return true;
		return false;
	}

	/** All types derived from the given one, at every level. */
	public synchronized List<String> derivatives(String type) {
		List<String> out = new ArrayList<>();
		for (String t : parents.keySet())
			if (!t.equals(type) && kindOf(t, type))
				out.add(t);
		out.sort(null);
		return out;
	}

	public boolean typeExists(String type) {
		return parents.containsKey(type);
	}

	public List<String> states(String policy) {
		return policies.getOrDefault(policy, new ArrayList<>());
	}

	/** The attributes of a type, its ancestors' included. */
	public synchronized List<String> typeAttributes(String type) {
		List<String> out = new ArrayList<>();
		for (String t = type; t != null; t = parents.get(t))
			out.addAll(attributes.getOrDefault(t, new ArrayList<>()));
		return out;
	}

	public synchronized Person person(String name) {
		return name == null ? null : persons.get(name);
	}

	public synchronized List<Person> persons() {
		return new ArrayList<>(persons.values());
	}

	// ---- objects and relationships

	public synchronized Obj find(String id) {
		if (id == null)
			return null;
		Obj o = objects.get(id);
		if (o == null)
			o = objects.get(id.toUpperCase());
		if (o == null)
			for (Obj x : objects.values())
				if (x.id.equals(id))
					return x;
		return o;
	}

	public Obj get(String id) throws MatrixException {
		Obj o = find(id);
		if (o == null)
			throw new MatrixException("Error: #1500029: Business object '" + id + "' does not exist");
		return o;
	}

	public synchronized List<Obj> objects() {
		return new ArrayList<>(objects.values());
	}

	public synchronized Obj create(Context ctx, String type, String name, String revision, String policy) throws MatrixException {
		if (!typeExists(type))
			throw new MatrixException("Error: #1500045: Type '" + type + "' does not exist");
		for (Obj x : objects.values())
			if (x.type.equals(type) && x.name.equals(name) && x.revision.equals(revision))
				throw new MatrixException("Error: #1500051: Business object '" + type + " " + name + " " + revision + "' not unique");
		Obj o = new Obj();
		o.id = newId();
		o.physicalid = newPhysicalId();
		o.type = type;
		o.name = name;
		o.revision = revision;
		o.policy = policy;
		o.current = states(policy).isEmpty() ? "" : states(policy).get(0);
		o.owner = ctx.getUser();
		o.project = ctx.getCollabSpace();
		o.organization = ctx.getOrganization();
		o.originated = now();
		o.modified = o.originated;
		// Every attribute of the type and its ancestors starts as an empty string here; the
		// platform instead gives a new object each attribute's default value from the schema.
		for (String a : typeAttributes(type))
			o.attrs.put(a, "");
		objects.put(o.physicalid, o);
		return o;
	}

	public synchronized void delete(Context ctx, Obj o) throws MatrixException {
		check(ctx, o, "delete");
		for (Rel r : new ArrayList<>(rels))
			if (r.from == o || r.to == o) {
				Triggers.disconnected(ctx, r);
				rels.remove(r);
				record(ctx, new Event("disconnect", r, ctx.getUser()));
			}
		links.removeIf(l -> l.owner == o);
		objects.remove(o.physicalid);
	}

	public synchronized Rel connect(Context ctx, Obj from, String relType, Obj to) throws MatrixException {
		check(ctx, from, "fromconnect");
		String[][] rule = relRules.get(relType);
		if (rule == null)
			throw new MatrixException("Error: #1500047: Relationship type '" + relType + "' does not exist");
		if (!anyKind(from.type, rule[0]))
			throw new MatrixException("Error: #1500074: 'from' relationship does not allow type of business object '" + from.type + " " + from.name + " " + from.revision + "'");
		if (!anyKind(to.type, rule[1]))
			throw new MatrixException("Error: #1500075: 'to' relationship does not allow type of business object '" + to.type + " " + to.name + " " + to.revision + "'");
		// A second relationship of the same type between the same two objects is always refused in
		// this stub. The platform refuses it only when the relationship type is set to prevent
		// duplicates, and otherwise makes the new one.
		for (Rel r : rels)
			if (r.type.equals(relType) && r.from == from && r.to == to)
				throw new MatrixException("Error: #1500183: A relationship of this type already exists between these objects and the type does not permit the creation of a new one");
		Rel r = new Rel();
		r.id = newId();
		r.physicalid = newPhysicalId();
		r.type = relType;
		r.from = from;
		r.to = to;
		rels.add(r);
		from.modified = now();
		Triggers.connected(ctx, r);
		record(ctx, new Event("connect", r, ctx.getUser()));
		return r;
	}

	public synchronized void disconnect(Context ctx, Rel r) throws MatrixException {
		if (!can(ctx, r.from, "fromdisconnect"))
			throw new MatrixException("Error: #1500028: No fromdisconnect access to object '" + r.from.type + " " + r.from.name + " " + r.from.revision + "'");
		Triggers.disconnected(ctx, r);
		rels.remove(r);
		r.from.modified = now();
		record(ctx, new Event("disconnect", r, ctx.getUser()));
	}

	private boolean anyKind(String type, String[] bases) {
		for (String b : bases)
			if (b.equals("*") || kindOf(type, b))
				return true;
		return false;
	}

	private void record(Context ctx, Event e) {
		if (ctx.tx() != null)
			ctx.tx().events.add(e);
		else
			Triggers.committed(ctx, List.of(e));
	}

	/** The relationships of an object, where it is the from end (from=true) or the to end. */
	public synchronized List<Rel> rels(Obj o, String relPattern, boolean from) {
		List<Rel> out = new ArrayList<>();
		for (Rel r : rels)
			if ((from ? r.from : r.to) == o && matches(relPattern, r.type))
				out.add(r);
		return out;
	}

	public synchronized Rel rel(String id) {
		for (Rel r : rels)
			if (r.id.equals(id) || r.physicalid.equalsIgnoreCase(id))
				return r;
		return null;
	}

	/** A comma list of names, "*" or empty for all. */
	public static boolean matches(String pattern, String name) {
		if (pattern == null || pattern.isEmpty())
			return true;
		for (String p : pattern.split(","))
			if (glob(p.trim(), name))
				return true;
		return false;
	}

	static boolean glob(String pattern, String s) {
		return s != null && s.matches(java.util.regex.Pattern.quote(pattern).replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q"));
	}

	private boolean typeMatches(String pattern, String type, boolean expand) {
		if (pattern == null || pattern.isEmpty() || pattern.equals("*"))
			return true;
		for (String p : pattern.split(","))
			if (expand ? kindOf(type, p.trim()) : glob(p.trim(), type))
				return true;
		return false;
	}

	public static class Step {
		public final Rel rel;
		public final Obj obj;
		public final int level;

		Step(Rel rel, Obj obj, int level) {
			this.rel = rel;
			this.obj = obj;
			this.level = level;
		}
	}

	/** Depth-first (pre-order) expansion; recurse 0 means all levels, limit 0 none. */
	public synchronized List<Step> expand(Context ctx, Obj start, String relPattern, String typePattern, boolean getTo, boolean getFrom, int recurse,
			String objWhere, String relWhere, int limit) {
		List<Step> out = new ArrayList<>();
		List<Obj> path = new ArrayList<>();
		path.add(start);
		expand(ctx, start, relPattern, typePattern, getTo, getFrom, recurse, objWhere, relWhere, limit, 1, path, out);
		return out;
	}

	private void expand(Context ctx, Obj o, String relPattern, String typePattern, boolean getTo, boolean getFrom, int recurse, String objWhere,
			String relWhere, int limit, int level, List<Obj> path, List<Step> out) {
		if (recurse > 0 && level > recurse)
			return;
		List<Rel> ordered = new ArrayList<>(rels);
		ordered.sort((a, b) -> Double.compare(treeOrder(a), treeOrder(b)));
		for (Rel r : ordered) {
			if (limit > 0 && out.size() >= limit)
				return;
			Obj next = getFrom && r.from == o ? r.to : getTo && r.to == o ? r.from : null;
			if (next == null || path.contains(next) || !matches(relPattern, r.type) || !typeMatches(typePattern, next.type, true)
					|| !can(ctx, next, "read") || !whereRel(ctx, r, relWhere) || !where(ctx, next, objWhere))
				continue;
			out.add(new Step(r, next, level));
			path.add(next);
			expand(ctx, next, relPattern, typePattern, getTo, getFrom, recurse, objWhere, relWhere, limit, level + 1, path, out);
			path.remove(path.size() - 1);
		}
	}

	/** Ordered relationships (TreeOrder) come back in their order; the others keep the order they were made in. */
	private static double treeOrder(Rel r) {
		try {
			return Double.parseDouble(r.attrs.getOrDefault("TreeOrder", ""));
		} catch (NumberFormatException e) {
			return Double.MAX_VALUE;
		}
	}

	public synchronized List<Obj> query(Context ctx, String typePattern, String name, String rev, String owner, String vault, String where,
			boolean expandType) {
		List<Obj> out = new ArrayList<>();
		for (Obj o : objects.values())
			if (typeMatches(typePattern, o.type, expandType) && matches(name, o.name) && matches(rev, o.revision) && matches(owner, o.owner)
					&& matches(vault, o.vault) && can(ctx, o, "read") && where(ctx, o, where))
				out.add(o);
		return out;
	}

	// ---- access: the owner and the members of the object's collab space; readers only read

	public synchronized boolean can(Context ctx, Obj o, String access) {
		if (ctx.pushed > 0)
			return true;
		Person p = person(ctx.getUser());
		if (p == null)
			return false;
		// Access here comes only from ownership, membership of the object's collab space or an
		// empty project, together with the reader flag, and is the same in every state. The
		// platform instead grants each access from the rules of the object's policy for its
		// current state.
		boolean member = ctx.getUser().equals(o.owner) || o.project == null || o.project.isEmpty() || p.spaces.contains(o.project);
		return member && (access.equals("read") || !p.reader);
	}

	public void check(Context ctx, Obj o, String access) throws MatrixException {
		if (!can(ctx, o, access))
			throw new MatrixException("Error: #1500028: No " + access + " access to business object '" + o.type + " " + o.name + " " + o.revision + "'");
	}

	// ---- transactions

	public synchronized Tx begin(Context ctx) {
		Map<Obj, Obj> copies = new HashMap<>();
		Map<String, Obj> objs = new LinkedHashMap<>();
		for (Obj o : objects.values()) {
			Obj c = o.copy();
			copies.put(o, c);
			objs.put(c.physicalid, c);
		}
		List<Rel> rs = new ArrayList<>();
		for (Rel r : rels) {
			Rel c = new Rel();
			c.id = r.id; c.physicalid = r.physicalid; c.type = r.type;
			c.from = copies.get(r.from); c.to = copies.get(r.to);
			c.attrs = new LinkedHashMap<>(r.attrs);
			rs.add(c);
		}
		List<Link> ls = new ArrayList<>();
		for (Link l : links) {
			Link c = new Link();
			c.id = l.id; c.uri = l.uri; c.service = l.service; c.appdata = l.appdata;
			c.owner = copies.get(l.owner);
			ls.add(c);
		}
		return new Tx(objs, rs, ls);
	}

	/**
	 * Nothing is written at commit, because connect, disconnect and delete already changed the
	 * shared maps of the single Db when they were called, so other contexts see those changes
	 * before the commit. The platform shows other sessions a transaction's changes only once it
	 * commits. Here commit only passes the recorded events to Triggers.
	 */
	public void commit(Context ctx, Tx tx) {
		if (!tx.events.isEmpty())
			Triggers.committed(ctx, tx.events);
	}

	public synchronized void abort(Tx tx) {
		objects = tx.objects;
		rels = tx.rels;
		links = tx.links;
	}

	// ---- selects

	public Object select(Context ctx, Obj o, String sel) {
		Object d = DocSelects.select(ctx, o, sel);
		if (d != null)
			return d;
		List<String> values = new ArrayList<>();
		synchronized (this) {
			eval(ctx, o, split(sel), 0, values);
		}
		return result(values);
	}

	public Object selectRel(Context ctx, Rel r, String sel) {
		List<String> values = new ArrayList<>();
		synchronized (this) {
			eval(ctx, r, split(sel), 0, values);
		}
		return result(values);
	}

	private static Object result(List<String> values) {
		if (values.isEmpty())
			return "";
		if (values.size() == 1)
			return values.get(0);
		return new StringList(values);
	}

	/** Splits a select on the dots that stand outside brackets. */
	static List<String> split(String sel) {
		List<String> out = new ArrayList<>();
		int depth = 0, start = 0;
		for (int i = 0; i < sel.length(); i++) {
			char c = sel.charAt(i);
			if (c == '[')
				depth++;
			else if (c == ']')
				depth--;
			else if (c == '.' && depth == 0) {
				out.add(sel.substring(start, i));
				start = i + 1;
			}
		}
		out.add(sel.substring(start));
		return out;
	}

	private static String head(String token) {
		int b = token.indexOf('[');
		return (b < 0 ? token : token.substring(0, b)).trim().toLowerCase();
	}

	private static String arg(String token) {
		int b = token.indexOf('[');
		return b < 0 ? null : token.substring(b + 1, token.lastIndexOf(']'));
	}

	private void eval(Context ctx, Object node, List<String> tokens, int i, List<String> out) {
		String token = tokens.get(i), h = head(token), a = arg(token);
		boolean last = i == tokens.size() - 1;
		if (node instanceof Link) {
			Link l = (Link) node;
			if (h.equals("link") && !last) {
				eval(ctx, l, tokens, i + 1, out);
				return;
			}
			String v = switch (h) {
				case "id" -> l.id;
				case "uri" -> l.uri;
				case "service" -> l.service;
				case "appdata" -> l.appdata;
				default -> null;
			};
			if (h.equals("owner") && !last)
				eval(ctx, l.owner, tokens, i + 1, out);
			else if (v != null)
				out.add(v);
			return;
		}
		if (h.equals("attribute")) {
			Map<String, String> attrs = node instanceof Obj ? ((Obj) node).attrs : ((Rel) node).attrs;
			String v = attrs.get(a);
			if (v == null)
				for (Map.Entry<String, String> e : attrs.entrySet())
					if (e.getKey().equalsIgnoreCase(a))
						v = e.getValue();
			if (v != null)
				out.add(v);
			return;
		}
		if (node instanceof Rel) {
			Rel r = (Rel) node;
			switch (h) {
				case "id" -> out.add(r.id);
				case "physicalid" -> out.add(r.physicalid);
				case "type", "name" -> out.add(r.type);
				case "to", "from" -> {
					Obj end = h.equals("to") ? r.to : r.from;
					if (last)
						out.add(end.id);
					else
						eval(ctx, end, tokens, i + 1, out);
				}
				default -> {
				}
			}
			return;
		}
		Obj o = (Obj) node;
		switch (h) {
			case "from", "to", "relationship" -> {
				List<Rel> rs = rels(o, a == null ? "*" : a, !h.equals("to"));
				if (last)
					out.add(rs.isEmpty() ? "FALSE" : "TRUE");
				else
					for (Rel r : rs)
						eval(ctx, r, tokens, i + 1, out);
			}
			case "links" -> {
				for (Link l : links)
					if (l.owner == o && !last)
						eval(ctx, l, tokens, i + 1, out);
			}
			case "type" -> {
				if (last)
					out.add(o.type);
				else if (head(tokens.get(i + 1)).equals("kindof"))
					out.add(kindOf(o.type, arg(tokens.get(i + 1))) ? "TRUE" : "FALSE");
				else if (head(tokens.get(i + 1)).equals("derived"))
					out.add(parents.getOrDefault(o.type, ""));
			}
			case "current" -> {
				if (last)
					out.add(o.current);
				else if (head(tokens.get(i + 1)).equals("access"))
					out.add(accessList(ctx, o));
			}
			case "id" -> out.add(o.id);
			case "physicalid" -> out.add(o.physicalid);
			case "name" -> out.add(o.name);
			case "revision" -> out.add(o.revision);
			case "policy" -> out.add(o.policy);
			case "owner" -> out.add(o.owner);
			case "project" -> out.add(o.project);
			case "organization" -> out.add(o.organization);
			case "vault" -> out.add(o.vault);
			case "description" -> out.add(o.description);
			case "originated" -> out.add(o.originated);
			case "modified" -> out.add(o.modified);
			case "locked" -> out.add(o.locker.isEmpty() ? "FALSE" : "TRUE");
			case "locker" -> out.add(o.locker);
			case "exists" -> out.add("TRUE");
			case "islast" -> out.add(isLast(o) ? "TRUE" : "FALSE");
			case "last" -> out.add(lastRevision(o));
			case "revisions" -> {
				for (Obj x : objects.values())
					if (x.type.equals(o.type) && x.name.equals(o.name))
						out.add(x.revision);
			}
			default -> {
			}
		}
	}

	private String accessList(Context ctx, Obj o) {
		StringBuilder sb = new StringBuilder();
		for (String a : new String[] { "read", "modify", "delete", "fromconnect", "fromdisconnect", "revise" })
			if (can(ctx, o, a))
				sb.append(sb.length() == 0 ? "" : ",").append(a);
		return sb.toString();
	}

	public synchronized boolean isLast(Obj o) {
		return o.revision.equals(lastRevision(o));
	}

	/**
	 * Revisions are ranked by plain string order, so of "9" and "10" this picks "9", since '9'
	 * sorts after '1'. The platform instead ranks revisions by the sequence its policy defines.
	 */
	private String lastRevision(Obj o) {
		String last = o.revision;
		for (Obj x : objects.values())
			if (x.type.equals(o.type) && x.name.equals(o.name) && x.revision.compareTo(last) > 0)
				last = x.revision;
		return last;
	}

	// ---- where clauses: ||, &&, !, (), comparisons ==, !=, ~~, !~~, ~=, match, <, >, <=, >=

	public boolean where(Context ctx, Obj o, String where) {
		return where == null || where.isBlank() || new Where(ctx, o, where).parse();
	}

	public boolean whereRel(Context ctx, Rel r, String where) {
		return where == null || where.isBlank() || new Where(ctx, r, where).parse();
	}

	private final class Where {
		final Context ctx;
		final Object node;
		final String s;
		int p;

		Where(Context ctx, Object node, String s) {
			this.ctx = ctx;
			this.node = node;
			this.s = s;
		}

		boolean parse() {
			return or();
		}

		void ws() {
			while (p < s.length() && Character.isWhitespace(s.charAt(p)))
				p++;
		}

		boolean eat(String t) {
			ws();
			if (s.regionMatches(true, p, t, 0, t.length())) {
				p += t.length();
				return true;
			}
			return false;
		}

		boolean or() {
			boolean v = and();
			while (eat("||") || eatWord("OR"))
				v = and() | v;
			return v;
		}

		boolean and() {
			boolean v = not();
			while (eat("&&") || eatWord("AND"))
				v = not() & v;
			return v;
		}

		boolean eatWord(String w) {
			ws();
			if (s.regionMatches(true, p, w, 0, w.length()) && (p + w.length() >= s.length() || !Character.isLetterOrDigit(s.charAt(p + w.length())))) {
				p += w.length();
				return true;
			}
			return false;
		}

		boolean not() {
			if (eat("!") && !s.startsWith("=", p) && !s.startsWith("~", p))
				return !not();
			ws();
			if (eat("(")) {
				boolean v = or();
				eat(")");
				return v;
			}
			Object left = operand(true);
			ws();
			for (String op : new String[] { "==", "!=", "!~~", "~~", "~=", "<=", ">=", "<", ">", "smatch", "match" }) {
				if (s.regionMatches(true, p, op, 0, op.length())) {
					p += op.length();
					Object right = operand(false);
					return compare(left, op, String.valueOf(right));
				}
			}
			return "TRUE".equalsIgnoreCase(String.valueOf(left));
		}

		Object operand(boolean select) {
			ws();
			if (eatWord("const"))
				ws();
			if (p < s.length() && (s.charAt(p) == '"' || s.charAt(p) == '\'')) {
				char q = s.charAt(p);
				int e = s.indexOf(q, p + 1);
				String v = s.substring(p + 1, e);
				p = e + 1;
				return v;
			}
			int start = p, depth = 0;
			while (p < s.length()) {
				char c = s.charAt(p);
				if (c == '[')
					depth++;
				else if (c == ']')
					depth--;
				else if (depth == 0 && (Character.isWhitespace(c) || "()=!~<>|&".indexOf(c) >= 0))
					break;
				p++;
			}
			String token = s.substring(start, p);
			if (!select && !token.equals("last"))
				return token;
			return node instanceof Obj ? select(ctx, (Obj) node, token) : selectRel(ctx, (Rel) node, token);
		}

		boolean compare(Object left, String op, String right) {
			List<String> values = left instanceof List ? (List<String>) left : List.of(String.valueOf(left));
			if (op.equals("!=") || op.equals("!~~"))
				return values.stream().noneMatch(v -> op.equals("!=") ? v.equals(right) : v.equalsIgnoreCase(right));
			for (String v : values) {
				boolean ok = switch (op) {
					case "==" -> v.equals(right);
					case "~~" -> v.equalsIgnoreCase(right);
					case "~=", "match" -> glob(right.toLowerCase(), v.toLowerCase());
					case "smatch" -> glob(right, v);
					default -> {
						int c;
						try {
							c = Double.compare(Double.parseDouble(v), Double.parseDouble(right));
						} catch (NumberFormatException e) {
							c = v.compareTo(right);
						}
						yield op.equals("<") ? c < 0 : op.equals(">") ? c > 0 : op.equals("<=") ? c <= 0 : c >= 0;
					}
				};
				if (ok)
					return true;
			}
			return false;
		}
	}
}
