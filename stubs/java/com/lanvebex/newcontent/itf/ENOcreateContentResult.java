// Stand-in for the PLM platform: what a create-content plug-in answers: the new id, or a message.
package com.lanvebex.newcontent.itf;

public class ENOcreateContentResult {
	private String id, message;

	public boolean hasSucceeded() {
		return id != null && message == null;
	}

	public String getID() {
		return id;
	}

	public void setID(String id) {
		this.id = id;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
