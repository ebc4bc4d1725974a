// Stand-in for the PLM platform: a failure to reach the notification server.
package com.lanvebex.i3dx.client.notifications.exception;

public class NotifException extends Exception {
	private static final long serialVersionUID = 1L;

	public NotifException(String message, Throwable cause) {
		super(message, cause);
	}
}
