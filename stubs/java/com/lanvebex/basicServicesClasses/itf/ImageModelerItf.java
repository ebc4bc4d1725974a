// Stand-in for the PLM platform: the plug-in interface of an icon sub-type resolver.
package com.lanvebex.basicServicesClasses.itf;

import java.util.List;

public interface ImageModelerItf {
	List<String> getRequiredAttributes();

	String getSubType(ObjectWrapperAbstract owa);

	/** The first value of an attribute's values, or null. */
	default String getValue(List values) {
		return values == null || values.isEmpty() || values.get(0) == null ? null : values.get(0).toString();
	}
}
