// Stand-in for the PLM platform: web helpers.
package com.lanvebex.enovia.bps.widget;

import jakarta.servlet.http.HttpServletRequest;

public class UIWidgetUtil {
	/** The server's base URL: scheme://host:port/contextPath. */
	public static String getSeverRealPath(HttpServletRequest request) {
		return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + request.getContextPath();
	}
}
