package com.lanvebex.enovia.xapps.dsbks.V1.implementations.beans;

/**
 * An error answered with its own HTTP status. A string error carries a message that is already
 * JSON and is sent as is; any other message is wrapped by the resource.
 */
public class ServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int status;
	private final boolean stringError;

	public ServiceException(String message, int status) {
		this(message, status, false);
	}

	public ServiceException(String message, int status, boolean stringError) {
		super(message);
		this.status = status;
		this.stringError = stringError;
	}

	public int getStatus() {
		return status;
	}

	public boolean isStringError() {
		return stringError;
	}
}
