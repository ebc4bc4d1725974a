// Stand-in for the PLM platform: one object found by an index search, as its predicate values.
package com.lanvebex.federated_search.search_utils.answer;

import java.util.ArrayList;
import java.util.List;

public class JSONHit {
	public final List<HitAttribute> attributes = new ArrayList<>();

	public static class HitAttribute {
		private final String name;
		private final String value;

		public HitAttribute(String name, String value) {
			this.name = name;
			this.value = value;
		}

		public String getName() {
			return name;
		}

		public String getValue() {
			return value;
		}
	}
}
