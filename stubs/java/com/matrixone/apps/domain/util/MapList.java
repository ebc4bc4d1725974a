// Stand-in for the PLM platform: a list of row maps, sortable by keys.
package com.matrixone.apps.domain.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class MapList extends ArrayList<Map> {
	private static final long serialVersionUID = 1L;
	private final List<String[]> sortKeys = new ArrayList<>();

	public void addSortKey(String key, String direction, String type) {
		sortKeys.add(new String[] { key, direction, type });
	}

	private Comparator<Map> comparator() {
		Comparator<Map> cmp = (a, b) -> 0;
		for (String[] k : sortKeys) {
			Comparator<Map> c = (a, b) -> {
				String x = String.valueOf(a.get(k[0])), y = String.valueOf(b.get(k[0]));
				// Only "integer" keys compare as numbers here, and every other sort type compares
				// as case-insensitive text, so a "date" key sorts by its text and not by time as
				// the platform's MapList does.
				int r = "integer".equalsIgnoreCase(k[2]) ? Double.compare(num(x), num(y)) : x.compareToIgnoreCase(y);
				return "descending".equalsIgnoreCase(k[1]) ? -r : r;
			};
			cmp = cmp.thenComparing(c);
		}
		return cmp;
	}

	private static double num(String s) {
		try {
			return Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public void sort() {
		super.sort(comparator());
	}

	/** Sorts siblings only, keeping each child block under its parent (hierarchy from "level"). */
	public void sortStructure() {
		List<Map> sorted = sortLevel(new ArrayList<>(this), 0, size(), comparator());
		clear();
		addAll(sorted);
	}

	private static int level(Map m) {
		return (int) num(String.valueOf(m.get("level")));
	}

	private static List<Map> sortLevel(List<Map> rows, int from, int to, Comparator<Map> cmp) {
		List<List<Map>> blocks = new ArrayList<>();
		int i = from;
		while (i < to) {
			int lvl = level(rows.get(i)), j = i + 1;
			while (j < to && level(rows.get(j)) > lvl)
				j++;
			List<Map> block = new ArrayList<>();
			block.add(rows.get(i));
			block.addAll(sortLevel(rows, i + 1, j, cmp));
			blocks.add(block);
			i = j;
		}
		blocks.sort((a, b) -> cmp.compare(a.get(0), b.get(0)));
		List<Map> out = new ArrayList<>();
		blocks.forEach(out::addAll);
		return out;
	}
}
