// Stand-in for the PLM platform: one step of an expansion: the relationship, the object it reaches and the level.
package matrix.db;

import java.util.List;

import standin.Db;

public class RelationshipWithSelect extends Relationship {
	private final Context ctx;
	private final Db.Step step;
	private final List<String> busSelects;

	RelationshipWithSelect(Context ctx, Db.Step step, List<String> busSelects) {
		super(step.rel);
		this.ctx = ctx;
		this.step = step;
		this.busSelects = busSelects;
	}

	/** The object reached by this step, with the expansion's selects. */
	public BusinessObjectWithSelect getTarget() {
		return new BusinessObjectWithSelect(ctx, step.obj, busSelects);
	}

	public String getPhysicalId(Context ctx) {
		return step.rel.physicalid;
	}

	/** The select's value on the object reached by this step. */
	public String getTargetSelectData(String select) {
		Object v = Db.db().select(ctx, step.obj, select);
		return v instanceof List ? String.valueOf(((List<?>) v).get(0)) : (String) v;
	}

	public String getSelectData(String select) {
		Object v = Db.db().selectRel(ctx, step.rel, select);
		return v instanceof List ? String.valueOf(((List<?>) v).get(0)) : (String) v;
	}

	public short getLevel() {
		return (short) step.level;
	}
}
