// Stand-in for the PLM platform: the answer of an index search, its hits and paging infos.
package com.lanvebex.federated_search.search_utils.answer;

import java.util.ArrayList;
import java.util.List;

public class JSONAnswer {
	public final List<JSONHit> results = new ArrayList<>();
	public final Infos infos = new Infos();

	public static class Infos {
		public Object error;
		public String next_start;
		public long nmatches;
		public long nhits;
		public long nresults;
	}

	@Override
	public String toString() {
		return results.size() + " hits, next_start " + infos.next_start + ", nmatches " + infos.nmatches;
	}
}
