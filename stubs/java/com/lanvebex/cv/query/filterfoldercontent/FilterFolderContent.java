// Stand-in for the PLM platform: the folder-content filter of the index, keeps the ids the user may read.
package com.lanvebex.cv.query.filterfoldercontent;

import java.util.ArrayList;
import java.util.List;

import com.lanvebex.federated_search.filter_folder_content_utils.FilterFolderContentAnswer;
import com.lanvebex.federated_search.filter_folder_content_utils.FilterFolderContentQueryParam;

import matrix.db.Context;
import standin.Db;

public class FilterFolderContent {
	private final Context ctx;

	public FilterFolderContent(Context ctx) {
		this.ctx = ctx;
	}

	public FilterFolderContentAnswer run(FilterFolderContentQueryParam param) {
		Db db = Db.db();
		List<String> kept = new ArrayList<>();
		for (String id : param.ids) {
			Db.Obj o = db.find(id);
			if (o != null && db.can(ctx, o, "read")) {
				kept.add(id);
			}
		}
		return new FilterFolderContentAnswer(kept);
	}
}
