// Stand-in for the PLM platform: the notification client: POSTs a payload to the notification server.
package com.lanvebex.i3dx.client.notifications;

import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.time.Duration;

import com.lanvebex.i3dx.client.notifications.exception.NotifException;

public class NotificationClientUtil {
	/** The server's answer text; a timeout comes back as a NotifException caused by SocketTimeoutException. */
	public static String sendNotification(String payload, String url, int timeoutMs) throws NotifException {
		try {
			HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofMillis(timeoutMs)).build();
			HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofMillis(timeoutMs))
					.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(payload)).build();
			return client.send(request, HttpResponse.BodyHandlers.ofString()).body();
		} catch (HttpTimeoutException e) {
			throw new NotifException("Notification server timed out: " + url, new SocketTimeoutException(e.getMessage()));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new NotifException("Notification interrupted", e);
		} catch (Exception e) {
			throw new NotifException("Notification server not reached: " + url, e);
		}
	}
}
