// Stand-in for the PLM platform: the index search, computed from the in-memory database. It returns the
// readable objects matching the UQL query and the refines, with the selected predicates, sorted by the
// order field and paged by start/nresults.
package com.lanvebex.cv.query.search;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import com.lanvebex.cv.query.Index;
import com.lanvebex.federated_search.exceptions.FederatedSearchException;
import com.lanvebex.federated_search.search_utils.answer.JSONAnswer;
import com.lanvebex.federated_search.search_utils.answer.JSONHit;
import com.lanvebex.federated_search.search_utils.query.Order;
import com.lanvebex.federated_search.search_utils.query.RefineTagger;
import com.lanvebex.federated_search.search_utils.query.SearchQueryParam;

import matrix.db.Context;
import standin.Db;

public class CVSearch {
	private final Context ctx;

	public CVSearch(Context ctx) {
		this.ctx = ctx;
	}

	public JSONAnswer run(SearchQueryParam q) throws FederatedSearchException {
		Db db = Db.db();
		List<Map<String, String>> rows = new ArrayList<>();
		synchronized (db) {
			Predicate<Object> where = Index.uql(ctx, q.query);
			for (Db.Obj o : db.query(ctx, "*", "*", "*", "*", "*", null, true)) {
				if (where.test(o) && db.can(ctx, o, "read") && refined(o, q)) {
					Map<String, String> row = new LinkedHashMap<>();
					for (String p : q.selectPredicate) {
						String v = Index.value(ctx, o, p);
						if (!v.isEmpty()) {
							row.put(p, v);
						}
					}
					rows.add(row);
				}
			}
		}
		if (q.orderField != null) {
			Comparator<Map<String, String>> c = Comparator.comparing(r -> r.getOrDefault(q.orderField, ""));
			rows.sort(q.orderBy == Order.desc ? c.reversed() : c);
		}
		int start = Math.min(q.start == null ? 0 : q.start, rows.size());
		int end = q.nresults == null ? rows.size() : Math.min(start + q.nresults, rows.size());
		JSONAnswer answer = new JSONAnswer();
		for (Map<String, String> row : rows.subList(start, end)) {
			JSONHit hit = new JSONHit();
			row.forEach((k, v) -> hit.attributes.add(new JSONHit.HitAttribute(k, v)));
			answer.results.add(hit);
		}
		answer.infos.next_start = String.valueOf(end);
		answer.infos.nmatches = rows.size();
		answer.infos.nhits = rows.size();
		answer.infos.nresults = end - start;
		return answer;
	}

	/** Every refine holds: the object's value of the predicate is among the refine's values (or not, if excluded). */
	private boolean refined(Db.Obj o, SearchQueryParam q) {
		for (List<RefineTagger> list : q.refines.values()) {
			for (RefineTagger t : list) {
				if (t.object != null && t.object.contains(Index.value(ctx, o, t.sixw)) == t.excluded) {
					return false;
				}
			}
		}
		return true;
	}
}
