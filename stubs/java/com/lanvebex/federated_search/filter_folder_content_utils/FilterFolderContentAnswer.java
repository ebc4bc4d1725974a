// Stand-in for the PLM platform: the ids kept by the folder-content filter.
package com.lanvebex.federated_search.filter_folder_content_utils;

import java.util.List;

public class FilterFolderContentAnswer {
	private final List<String> products;

	public FilterFolderContentAnswer(List<String> products) {
		this.products = products;
	}

	public List<String> getProducts() {
		return products;
	}
}
