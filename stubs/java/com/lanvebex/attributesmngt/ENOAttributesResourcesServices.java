// Stand-in for the PLM platform: display names and thumbnails of objects.
package com.lanvebex.attributesmngt;

import java.util.HashMap;
import java.util.Map;

import com.lanvebex.SNResourceServices.SNResourceServices;
import com.lanvebex.basicServicesClasses.ENONavUtils;
import com.lanvebex.basicServicesClasses.PropertiesServices;
import com.matrixone.apps.domain.util.MapList;

import matrix.db.Context;
import matrix.util.StringList;
import standin.Db;

public class ENOAttributesResourcesServices {

	/** The display name of an administrative name: the stand-in's names are their own display names. */
	public static String getNlsValue(Context ctx, SNResourceServices.SNResourceType kind, String name) {
		return name;
	}

	/** The selects the thumbnail lookup needs; none when ListContent.ThumbnailsRequired is not TRUE. */
	public static StringList getThumbnailSelects() {
		StringList selects = new StringList();
		if ("TRUE".equals(PropertiesServices.getSettingProperty(null, "FolderNGServicesSettings", "ListContent.ThumbnailsRequired")))
			selects.add("physicalid");
		return selects;
	}

	/** physicalid -> thumbnail URL, for the rows whose object holds files. */
	public static HashMap<String, String> getBatchThumbnailURL(Context ctx, MapList rows, String base, ENONavUtils.ElementType kind) {
		HashMap<String, String> urls = new HashMap<>();
		for (Object row : rows) {
			Object pid = ((Map<?, ?>) row).get("physicalid");
			Db.Obj o = pid == null ? null : Db.db().find(pid.toString());
			if (o != null && o.files != null && !o.files.isEmpty())
				urls.put(o.physicalid, base + "/thumbnails/" + o.physicalid + ".png");
		}
		return urls;
	}
}
