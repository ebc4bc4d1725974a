// Stand-in for the PLM platform: the icon of an object, as URLs under the server's base URL.
package com.lanvebex.basicServicesClasses.beans;

public class Icon {
	private final String name;

	/** name: the type without spaces, followed by "_" + sub-type when there is one. */
	public Icon(String name) {
		this.name = name;
	}

	public String getSmallUrl(String base) {
		return base + "/common/images/icons/small/I_" + name + ".png";
	}

	public String getLargeUrl(String base) {
		return base + "/common/images/icons/large/I_" + name + ".png";
	}
}
