// Stand-in for the PLM platform: a handle on a business object of the in-memory database (standin.Db).
package matrix.db;

import java.util.Map;

import matrix.util.MatrixException;
import matrix.util.StringList;
import standin.Db;

public class BusinessObject {
	protected String objectId;
	protected Db.Obj obj;

	public BusinessObject(String id) {
		objectId = id;
	}

	protected BusinessObject(Db.Obj obj) {
		this.obj = obj;
		objectId = obj.physicalid;
	}

	/** The database object, looked up by id (null when it does not exist). */
	protected Db.Obj dbObj() {
		Db.Obj o = Db.db().find(objectId);
		return o != null ? o : obj;
	}

	public static BusinessObject open(Context ctx, String id) throws MatrixException {
		BusinessObject bo = new BusinessObject(id);
		bo.open(ctx);
		return bo;
	}

	public void open(Context ctx) throws MatrixException {
		obj = Db.db().get(objectId);
		Db.db().check(ctx, obj, "read");
	}

	public void close(Context ctx) {
	}

	public boolean exists(Context ctx) throws MatrixException {
		return Db.db().find(objectId) != null;
	}

	public String getObjectId() {
		Db.Obj o = dbObj();
		return o == null ? objectId : o.id;
	}

	public String getObjectId(Context ctx) throws MatrixException {
		return Db.db().get(objectId).id;
	}

	public String getPhysicalId(Context ctx) throws MatrixException {
		return Db.db().get(objectId).physicalid;
	}

	public String getTypeName() {
		return dbObj() == null ? null : dbObj().type;
	}

	public String getName() {
		return dbObj() == null ? null : dbObj().name;
	}

	public String getRevision() {
		return dbObj() == null ? null : dbObj().revision;
	}

	public Attribute getAttributeValues(Context ctx, String name) throws MatrixException {
		String v = Db.db().get(objectId).attrs.get(name);
		return v == null ? null : new Attribute(new AttributeType(name), v);
	}

	public Attribute getAttributeValues(Context ctx, String name, boolean flag) throws MatrixException {
		return getAttributeValues(ctx, name);
	}

	public BusinessObjectWithSelect select(Context ctx, StringList selects) throws MatrixException {
		return new BusinessObjectWithSelect(ctx, Db.db().get(objectId), selects);
	}

	public RelationshipList getAllRelationship(Context ctx) throws MatrixException {
		Db.Obj o = Db.db().get(objectId);
		RelationshipList list = new RelationshipList();
		for (Db.Rel r : Db.db().rels(o, "*", true))
			list.add(new Relationship(r));
		for (Db.Rel r : Db.db().rels(o, "*", false))
			list.add(new Relationship(r));
		return list;
	}

	public ExpansionIterator getExpansionIterator(Context ctx, ExpandParams params) throws MatrixException {
		Db.Obj o = Db.db().get(objectId);
		boolean to = params.getTo || params.direction == ExpandParams.ExpandDirection.TO || params.direction == ExpandParams.ExpandDirection.BOTH;
		boolean from = params.getFrom || params.direction == ExpandParams.ExpandDirection.FROM || params.direction == ExpandParams.ExpandDirection.BOTH;
		return new ExpansionIterator(ctx, Db.db().expand(ctx, o, params.relPattern, params.typePattern, to, from, params.recurse, null, null, params.limit),
				params.busSelects);
	}

	public static BusinessObjectWithSelectList getSelectBusinessObjectData(Context ctx, String[] ids, StringList selects) throws MatrixException {
		return getSelectBusinessObjectData(ctx, new StringList(ids), selects, false);
	}

	public static BusinessObjectWithSelectList getSelectBusinessObjectData(Context ctx, StringList ids, StringList selects) throws MatrixException {
		return getSelectBusinessObjectData(ctx, ids, selects, false);
	}

	public static BusinessObjectWithSelectList getSelectBusinessObjectData(Context ctx, StringList ids, StringList selects, boolean flag)
			throws MatrixException {
		BusinessObjectWithSelectList list = new BusinessObjectWithSelectList();
		for (String id : ids) {
			Db.Obj o = Db.db().get(id);
			Db.db().check(ctx, o, "read");
			list.add(new BusinessObjectWithSelect(ctx, o, selects));
		}
		return list;
	}

	/** Row of select values keyed by select, every key present. */
	public static Map<String, Object> row(Context ctx, Db.Obj o, java.util.List<String> selects) {
		Map<String, Object> m = new java.util.HashMap<>();
		if (selects != null)
			for (String s : selects)
				m.put(s, Db.db().select(ctx, o, s));
		return m;
	}
}
