// Stand-in for the PLM platform: an object handed to the icon services, labelled with its type.
package com.lanvebex.basicServicesClasses.itf;

import java.util.List;

public abstract class ObjectWrapperAbstract {
	private final String label;

	protected ObjectWrapperAbstract(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	public abstract List<String> getAttribute(String attributeName);
}
