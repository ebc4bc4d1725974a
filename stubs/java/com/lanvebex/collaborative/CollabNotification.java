// Stand-in for the PLM platform: a notification (message) returned to the client.
package com.lanvebex.collaborative;

public class CollabNotification {
	private final String message;

	public CollabNotification(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
