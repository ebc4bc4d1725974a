// Stand-in for the PLM platform: iterates the rows of a query.
package matrix.db;

import java.util.Iterator;
import java.util.List;

public class QueryIterator {
	private final Iterator<BusinessObjectWithSelect> rows;

	QueryIterator(List<BusinessObjectWithSelect> rows) {
		this.rows = rows.iterator();
	}

	public boolean hasNext() {
		return rows.hasNext();
	}

	public Object next() {
		return rows.next();
	}

	public void close() {
	}
}
