// Stand-in for the PLM platform: the framework's checked exception.
package com.matrixone.apps.domain.util;

import matrix.util.MatrixException;

public class FrameworkException extends MatrixException {
	private static final long serialVersionUID = 1L;

	public FrameworkException(String message) {
		super(message);
	}
}
