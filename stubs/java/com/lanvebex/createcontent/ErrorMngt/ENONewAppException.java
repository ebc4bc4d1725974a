// Stand-in for the PLM platform: the error a "new content" plug-in reports to the creation UI.
package com.lanvebex.createcontent.ErrorMngt;

public class ENONewAppException extends Exception {
	private static final long serialVersionUID = 1L;

	public enum ErrorCode {
		NULL_CREATEPARAMETER, NULL_I3DXBOPROXY, LEADING_APP_CREATE
	}

	public final ErrorCode code;
	public final String title, advice;

	public ENONewAppException(ErrorCode code, String title, String message, String advice) {
		super(message);
		this.code = code;
		this.title = title;
		this.advice = advice;
	}
}
