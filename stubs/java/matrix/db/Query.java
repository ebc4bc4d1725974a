// Stand-in for the PLM platform: a query on business objects.
package matrix.db;

import java.util.ArrayList;
import java.util.List;

import matrix.util.StringList;
import standin.Db;

public class Query {
	private String type = "*", name = "*", revision = "*", owner = "*", vault = "*", where = "";
	private boolean expandType;
	private short limit;

	public void open(Context ctx) {
	}

	public void close(Context ctx) {
	}

	public void setBusinessObjectType(String s) {
		type = s;
	}

	public void setBusinessObjectName(String s) {
		name = s;
	}

	public void setBusinessObjectRevision(String s) {
		revision = s;
	}

	public void setOwnerPattern(String s) {
		owner = s;
	}

	public void setVaultPattern(String s) {
		vault = s;
	}

	public void setWhereExpression(String s) {
		where = s;
	}

	public void setExpandType(boolean b) {
		expandType = b;
	}

	public void setObjectLimit(short l) {
		limit = l;
	}

	/**
	 * The pageSize argument is ignored and every row is built before iterating, while the
	 * platform's iterator fetches rows page by page.
	 */
	public QueryIterator getIterator(Context ctx, StringList selects, short pageSize) {
		List<BusinessObjectWithSelect> rows = new ArrayList<>();
		for (Db.Obj o : Db.db().query(ctx, type, name, revision, owner, vault, where, expandType))
			if (limit <= 0 || rows.size() < limit)
				rows.add(new BusinessObjectWithSelect(ctx, o, selects));
		return new QueryIterator(rows);
	}
}
