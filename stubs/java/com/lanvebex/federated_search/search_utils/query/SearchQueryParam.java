// Stand-in for the PLM platform: the parameters of an index search (UQL query, predicates, sort, paging, refines).
package com.lanvebex.federated_search.search_utils.query;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchQueryParam {
	public final Map<String, List<RefineTagger>> refines = new HashMap<>();
	public String label;
	public String query;
	public List<String> selectPredicate;
	public String locale;
	public String tenant;
	public List<String> source;
	public Order orderBy = Order.asc;
	public String orderField;
	public Integer nresults;
	public Integer start;

	public void addRefines(Map<String, List<RefineTagger>> r) {
		refines.putAll(r);
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public String getQuery() {
		return query;
	}

	public void setSelectPredicate(List<String> selectPredicate) {
		this.selectPredicate = selectPredicate;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public void setTenant(String tenant) {
		this.tenant = tenant;
	}

	public void setSource(List<String> source) {
		this.source = source;
	}

	public void setOrderBy(Order orderBy) {
		this.orderBy = orderBy;
	}

	public void setOrderField(String orderField) {
		this.orderField = orderField;
	}

	public void setNresults(Integer nresults) {
		this.nresults = nresults;
	}

	public void setStart(Integer start) {
		this.start = start;
	}

	@Override
	public String toString() {
		return label + " " + query + " order " + orderField + " " + orderBy + " start " + start + " nresults " + nresults;
	}
}
