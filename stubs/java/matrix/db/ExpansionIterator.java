// Stand-in for the PLM platform: iterates an expansion depth-first.
package matrix.db;

import java.util.Iterator;
import java.util.List;

import standin.Db;

public class ExpansionIterator {
	private final Context ctx;
	private final Iterator<Db.Step> steps;
	private final List<String> busSelects;

	ExpansionIterator(Context ctx, List<Db.Step> steps, List<String> busSelects) {
		this.ctx = ctx;
		this.steps = steps.iterator();
		this.busSelects = busSelects;
	}

	public boolean hasNext() {
		return steps.hasNext();
	}

	public RelationshipWithSelect next() {
		return new RelationshipWithSelect(ctx, steps.next(), busSelects);
	}

	/**
	 * Does nothing in this stub, unlike the platform, where close releases the open expansion.
	 */
	public void close() {
	}
}
