// Stand-in for the PLM platform: icon services. Icons are named from the object's type; for the
// types an image modeler is registered for, the modeler's sub-type is added.
package com.lanvebex.basicServicesClasses;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.lanvebex.basicServicesClasses.beans.Icon;
import com.lanvebex.basicServicesClasses.beans.IconOptions;
import com.lanvebex.basicServicesClasses.itf.ImageModelerItf;
import com.lanvebex.basicServicesClasses.itf.ObjectWrapperAbstract;
import com.lanvebex.bookmarks.modeler.BookmarkIcons;

import matrix.db.Context;
import matrix.util.StringList;
import standin.Db;

public class ENOResourcesServices {

	public enum IconSizeBase {
		SMALL, LARGE
	}

	/** Base type -> image modeler; a modeler serves the type and its sub-types. */
	private static final Map<String, ImageModelerItf> MODELERS = new LinkedHashMap<>();

	static {
		ImageModelerItf folders = new BookmarkIcons();
		MODELERS.put("Workspace", folders);
		MODELERS.put("Workspace Vault", folders);
		MODELERS.put("Personal Workspace", folders);
	}

	/** The attribute selects the registered modelers read from each object. */
	public static StringList getModelersIconSelect(Context ctx, IconOptions options) {
		StringList selects = new StringList();
		for (Map.Entry<String, ImageModelerItf> m : MODELERS.entrySet())
			if (options.includeSubtype || options.mandatoryModelers.contains(m.getKey()))
				for (String a : m.getValue().getRequiredAttributes())
					if (!selects.contains("attribute[" + a + "]"))
						selects.add("attribute[" + a + "]");
		return selects;
	}

	public static Map<String, Icon> getIcons(Context ctx, Map<String, ObjectWrapperAbstract> wrappers, ENONavUtils.ElementType kind, IconSizeBase size) {
		return getIcons(ctx, wrappers, kind, size, null);
	}

	public static Map<String, Icon> getIcons(Context ctx, Map<String, ObjectWrapperAbstract> wrappers, ENONavUtils.ElementType kind, IconSizeBase size, IconOptions options) {
		Map<String, Icon> icons = new HashMap<>();
		for (Map.Entry<String, ObjectWrapperAbstract> w : wrappers.entrySet()) {
			String type = w.getValue().getLabel() == null ? "" : w.getValue().getLabel();
			String name = type.replace(" ", "");
			if (options == null || options.includeSubtype) {
				ImageModelerItf modeler = modelerFor(type);
				String sub = modeler == null ? null : modeler.getSubType(w.getValue());
				if (sub != null)
					name += "_" + sub;
			}
			icons.put(w.getKey(), new Icon(name));
		}
		return icons;
	}

	private static ImageModelerItf modelerFor(String type) {
		for (Map.Entry<String, ImageModelerItf> m : MODELERS.entrySet())
			if (Db.db().kindOf(type, m.getKey()))
				return m.getValue();
		return null;
	}
}
