// Stand-in for the PLM platform: one facet refinement of an index search (predicate sixw, kept values object).
package com.lanvebex.federated_search.search_utils.query;

import java.util.List;

public class RefineTagger {
	public final String sixw;
	public final List<String> object;
	public final String type;
	public final List<String> field;
	public final boolean excluded;

	public RefineTagger(String sixw, List<String> object, String type, List<String> field, boolean excluded) {
		this.sixw = sixw;
		this.object = object;
		this.type = type;
		this.field = field;
		this.excluded = excluded;
	}
}
