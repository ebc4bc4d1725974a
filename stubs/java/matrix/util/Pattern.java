// Stand-in for the PLM platform: a comma-joined pattern of admin names.
package matrix.util;

public class Pattern {
	private String pattern;

	public Pattern(String first) {
		pattern = first;
	}

	public void addPattern(String next) {
		pattern = pattern == null || pattern.isEmpty() ? next : pattern + "," + next;
	}

	public String getPattern() {
		return pattern;
	}
}
