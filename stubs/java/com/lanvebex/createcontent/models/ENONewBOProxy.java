// Stand-in for the PLM platform: the object being created, as the creation UI edits it.
package com.lanvebex.createcontent.models;

import java.util.List;

import matrix.db.CreateParameters;

public class ENONewBOProxy {
	private final CreateParameters createParameters;
	private List<ENONewAttribute> volatileAttributes;

	public ENONewBOProxy(CreateParameters createParameters) {
		this.createParameters = createParameters;
	}

	public CreateParameters getCreateParameters() {
		return createParameters;
	}

	public List<ENONewAttribute> getVolatileAttributesList() {
		return volatileAttributes;
	}

	public void setVolatileAttributesList(List<ENONewAttribute> volatileAttributes) {
		this.volatileAttributes = volatileAttributes;
	}
}
