// Stand-in for the PLM platform: the error of the platform's navigation model services.
package com.lanvebex.platform.model;

public class CommonWebException extends Exception {
	private static final long serialVersionUID = 1L;

	public CommonWebException(String message) {
		super(message);
	}
}
