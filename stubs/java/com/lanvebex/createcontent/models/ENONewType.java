// Stand-in for the PLM platform: a type offered by the creation UI.
package com.lanvebex.createcontent.models;

public class ENONewType {
	private final String type;

	public ENONewType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}
}
