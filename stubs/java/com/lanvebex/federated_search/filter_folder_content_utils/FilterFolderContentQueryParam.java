// Stand-in for the PLM platform: the request of the folder-content filter (folder, candidate ids, type filters).
package com.lanvebex.federated_search.filter_folder_content_utils;

import java.util.List;

public class FilterFolderContentQueryParam {
	public final String folderId;
	public final List<String> ids;
	public final String label;
	public List<String> typeFilterBo;
	public List<String> noTypeFilterBo;
	public List<String> typeFilterRel;
	public List<String> noTypeFilterRel;

	public FilterFolderContentQueryParam(String folderId, List<String> ids, String label) {
		this.folderId = folderId;
		this.ids = ids;
		this.label = label;
	}

	public void setTypeFilterBo(List<String> v) {
		typeFilterBo = v;
	}

	public void setNoTypeFilterBo(List<String> v) {
		noTypeFilterBo = v;
	}

	public void setTypeFilterRel(List<String> v) {
		typeFilterRel = v;
	}

	public void setNoTypeFilterRel(List<String> v) {
		noTypeFilterRel = v;
	}
}
