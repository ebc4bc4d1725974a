// Stand-in for the PLM platform: where the notification server is (system property
// standin.notifications.url, by default the stand-in server's own receiver).
package com.matrixone.enovia.bps.notifications;

import matrix.db.Context;

public class NotificationService {
	public NotificationService(Context context) {
	}

	public String get3DNotificationsURL() {
		return System.getProperty("standin.notifications.url",
				"http://127.0.0.1:" + System.getProperty("standin.port", "8080") + "/notifications");
	}
}
