// Stand-in for the PLM platform: a handle on a relationship of the in-memory database.
package matrix.db;

import standin.Db;

public class Relationship {
	protected final Db.Rel rel;

	public Relationship(Db.Rel rel) {
		this.rel = rel;
	}

	public BusinessObject getTo() {
		return new BusinessObject(rel.to.physicalid);
	}

	public BusinessObject getFrom() {
		return new BusinessObject(rel.from.physicalid);
	}

	public String getTypeName() {
		return rel.type;
	}

	public String getName() {
		return rel.id;
	}
}
