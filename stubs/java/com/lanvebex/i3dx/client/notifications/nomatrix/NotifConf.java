// Stand-in for the PLM platform: the shared notification client settings (server URL, timeout).
package com.lanvebex.i3dx.client.notifications.nomatrix;

public class NotifConf {
	private static final NotifConf instance = new NotifConf();
	private String url;
	private int timeout;

	public static NotifConf getInstance() {
		return instance;
	}

	public synchronized void init(String url, int timeoutMs) {
		this.url = url;
		this.timeout = timeoutMs;
	}

	public synchronized String getNotifWSUrl() {
		return url;
	}

	public synchronized int getHttpTimeout() {
		return timeout;
	}
}
