// Stand-in for the PLM platform: the platform's list of strings.
package matrix.util;

import java.util.ArrayList;
import java.util.Collection;

/**
 * An ArrayList of strings: addElement and addAll(String[]) append in order, and toStringArray
 * copies the contents out.
 */
public class StringList extends ArrayList<String> {
	private static final long serialVersionUID = 1L;

	public StringList() {
	}

	public StringList(int capacity) {
		super(capacity);
	}

	public StringList(String single) {
		add(single);
	}

	public StringList(String[] items) {
		for (String s : items)
			add(s);
	}

	public StringList(Collection<String> items) {
		super(items);
	}

	public static StringList asList(java.util.List<String> items) {
		return new StringList(items);
	}

	public void addAll(String[] items) {
		for (String s : items)
			add(s);
	}

	public void addElement(String s) {
		add(s);
	}

	public String[] toStringArray() {
		return toArray(new String[0]);
	}
}
