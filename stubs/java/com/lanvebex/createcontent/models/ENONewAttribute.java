// Stand-in for the PLM platform: an attribute shown by the creation UI but not stored on the object.
package com.lanvebex.createcontent.models;

import java.util.List;

public class ENONewAttribute {
	private final String name;
	private String nls, type;
	private List<String> value;

	public ENONewAttribute(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getNls() {
		return nls;
	}

	public void setNls(String nls) {
		this.nls = nls;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public List<String> getValue() {
		return value;
	}

	public void setValue(List<String> value) {
		this.value = value;
	}
}
