// Stand-in for the PLM platform: the parameters of an expansion.
package matrix.db;

import matrix.util.StringList;

/**
 * Only setters record values, and busSelects alone has a getter; the patterns default to "*" and
 * recurse defaults to 1.
 */
public class ExpandParams {
	public enum ExpandDirection {
		FROM, TO, BOTH
	}

	boolean getFrom, getTo;
	String typePattern = "*", relPattern = "*";
	StringList busSelects = new StringList();
	int recurse = 1, limit;
	ExpandDirection direction;

	public static ExpandParams getParams() {
		return new ExpandParams();
	}

	public StringList getBusSelect() {
		return busSelects;
	}

	public void setGetFrom(boolean b) {
		getFrom = b;
	}

	public void setGetTo(boolean b) {
		getTo = b;
	}

	public void setTypePattern(String p) {
		typePattern = p;
	}

	public void setRelPattern(String p) {
		relPattern = p;
	}

	public void setBusSelects(StringList s) {
		busSelects = s;
	}

	public void setRecurse(short r) {
		recurse = r;
	}

	public void setDirection(ExpandDirection d) {
		direction = d;
	}

	public void setLimit(short l) {
		limit = l;
	}
}
