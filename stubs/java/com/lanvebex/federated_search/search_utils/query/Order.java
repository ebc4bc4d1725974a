// Stand-in for the PLM platform: the sort direction of an index search.
package com.lanvebex.federated_search.search_utils.query;

public enum Order {
	asc, desc
}
