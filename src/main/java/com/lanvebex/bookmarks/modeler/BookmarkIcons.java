/*
 * Gives objects an image subtype from one attribute: getRequiredAttributes names the attribute
 * callers must load, and getSubType reads it back from the wrapper.
 */
package com.lanvebex.bookmarks.modeler;

import com.lanvebex.basicServicesClasses.itf.ImageModelerItf;
import com.lanvebex.basicServicesClasses.itf.ObjectWrapperAbstract;

import java.util.Arrays;
import java.util.List;

public class BookmarkIcons implements ImageModelerItf {

	private final String ATTR_CLASSIFICATION = "Folder Classification";
	private final List<String> attributes = Arrays.asList(new String[] { ATTR_CLASSIFICATION });
	
	@Override
	public List<String> getRequiredAttributes() {
		return attributes;
	}

	@Override
	public String getSubType(ObjectWrapperAbstract owa) {
		String subtype = null;
		List attr = owa.getAttribute(ATTR_CLASSIFICATION);
		// Null is returned unless the attribute list is present, non-empty and getValue yields
		// exactly "Shared".
		if (attr != null && !attr.isEmpty() && "Shared".equals(getValue(attr))) {
			subtype = "shared";
		}
		
		return subtype;
	}

}
