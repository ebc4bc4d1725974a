// Stand-in for the PLM platform: the domain layer's business object, on the in-memory database (standin.Db).
package com.matrixone.apps.domain;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.lanvebex.enovia.workspace.modeler.WorkspaceVault;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MapList;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;
import standin.Db;

public class DomainObject extends BusinessObject implements DomainConstants {
	public DomainObject() {
		super((String) null);
	}

	public DomainObject(String id) {
		super(id);
	}

	public DomainObject(BusinessObject bo) {
		super(bo.getObjectId());
	}

	/**
	 * This always gives a plain DomainObject and never reads the object's type, whereas the
	 * platform's newInstance gives an instance of the class registered for that type.
	 */
	public static DomainObject newInstance(Context ctx, String id) throws FrameworkException {
		return new DomainObject(id);
	}

	/**
	 * Only the Workspace Vault type gets its own class, WorkspaceVault, here, and every other type
	 * gives a plain DomainObject; the platform maps many more types to their own classes.
	 */
	public static DomainObject newInstance(Context ctx, String type, String application) throws FrameworkException {
		return TYPE_WORKSPACE_VAULT.equals(type) ? new WorkspaceVault() : new DomainObject();
	}

	public static String getAttributeSelect(String name) {
		return "attribute[" + name + "]";
	}

	public void setId(String id) {
		objectId = id;
		obj = null;
	}

	public String getId() {
		Db.Obj o = dbObj();
		return o == null ? objectId : o.id;
	}

	public String getId(Context ctx) throws FrameworkException {
		return db().id;
	}

	/** The database object, or a FrameworkException when it does not exist. */
	protected Db.Obj db() throws FrameworkException {
		Db.Obj o = Db.db().find(objectId);
		if (o == null)
			throw new FrameworkException("Error: #1500029: Business object '" + objectId + "' does not exist");
		return o;
	}

	public boolean isKindOf(Context ctx, String type) throws FrameworkException {
		return Db.db().kindOf(db().type, type);
	}

	public String getInfo(Context ctx, String select) throws FrameworkException {
		Object v = Db.db().select(ctx, readable(ctx), select);
		return v instanceof List ? String.valueOf(((List<?>) v).get(0)) : (String) v;
	}

	@SuppressWarnings("rawtypes")
	public Map getInfo(Context ctx, StringList selects) throws FrameworkException {
		return row(ctx, readable(ctx), selects);
	}

	public StringList getInfoList(Context ctx, String select) throws FrameworkException {
		Object v = Db.db().select(ctx, readable(ctx), select);
		if (v instanceof StringList)
			return (StringList) v;
		return "".equals(v) ? new StringList() : new StringList((String) v);
	}

	private Db.Obj readable(Context ctx) throws FrameworkException {
		Db.Obj o = db();
		if (!Db.db().can(ctx, o, "read"))
			throw new FrameworkException("Error: #1500028: No read access to business object '" + o.type + " " + o.name + " " + o.revision + "'");
		return o;
	}

	public static MapList findObjects(Context ctx, String typePattern, String namePattern, String revPattern, String ownerPattern, String vaultPattern,
			String where, String queryName, boolean expandType, StringList selects, short limit) throws FrameworkException {
		MapList out = new MapList();
		for (Db.Obj o : Db.db().query(ctx, typePattern, namePattern, revPattern, ownerPattern, vaultPattern, where, expandType))
			if (limit <= 0 || out.size() < limit)
				out.add(row(ctx, o, selects));
		return out;
	}

	public MapList getRelatedObjects(Context ctx, String relPattern, String typePattern, StringList objectSelects, StringList relSelects, boolean getTo,
			boolean getFrom, short recurseLevel, String objectWhere, String relWhere, int limit) throws FrameworkException {
		MapList out = new MapList();
		for (Db.Step s : Db.db().expand(ctx, readable(ctx), relPattern, typePattern, getTo, getFrom, recurseLevel, objectWhere, relWhere, limit)) {
			Map<String, Object> row = row(ctx, s.obj, objectSelects);
			// "to.X" of an object reached at its to end is read on the connection that reached it
			if (objectSelects != null && s.rel.to == s.obj)
				for (String sel : objectSelects)
					if (sel.startsWith("to."))
						row.put(sel, Db.db().selectRel(ctx, s.rel, sel.substring(3)));
			if (relSelects != null)
				for (String sel : relSelects)
					row.put(sel, Db.db().selectRel(ctx, s.rel, sel));
			row.put("level", String.valueOf(s.level));
			row.put("relationship", s.rel.type);
			row.put("id[connection]", s.rel.id);
			out.add(row);
		}
		return out;
	}

	/** The attributes of the object keyed by name. */
	public Map<String, String> getAttributeMap(Context ctx) throws FrameworkException {
		return new HashMap<>(readable(ctx).attrs);
	}

	private Db.Obj modifiable(Context ctx) throws FrameworkException {
		Db.Obj o = db();
		if (!Db.db().can(ctx, o, "modify"))
			throw new FrameworkException("Error: #1500028: No modify access to business object '" + o.type + " " + o.name + " " + o.revision + "'");
		o.modified = Db.now();
		return o;
	}

	public void setAttributeValue(Context ctx, String name, String value) throws FrameworkException {
		Db.Obj o = modifiable(ctx);
		if (!Db.db().typeAttributes(o.type).contains(name))
			throw new FrameworkException("Error: #1500022: Attribute '" + name + "' is not an attribute of type '" + o.type + "'");
		o.attrs.put(name, value);
	}

	public void setDescription(Context ctx, String description) throws FrameworkException {
		modifiable(ctx).description = description;
	}

	public void setOwner(Context ctx, String owner) throws FrameworkException {
		if (Db.db().person(owner) == null)
			throw new FrameworkException("Error: #1500031: Person '" + owner + "' does not exist");
		modifiable(ctx).owner = owner;
	}

	public void setName(Context ctx, String name) throws FrameworkException {
		modifiable(ctx).name = name;
	}

	public void setState(Context ctx, String state) throws FrameworkException {
		Db.Obj o = modifiable(ctx);
		if (!Db.db().states(o.policy).contains(state))
			throw new FrameworkException("Error: #1500080: State '" + state + "' is not a state of policy '" + o.policy + "'");
		o.current = state;
	}
}
