// Stand-in for the PLM platform: server settings and JSON files read from the class path.
package com.lanvebex.basicServicesClasses;

import java.io.InputStream;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import matrix.db.Context;

public class PropertiesServices {
	private static final Logger _log = Logger.getLogger(PropertiesServices.class.getName());

	/** The JSON object of a class-path resource, or null when it is missing or unreadable. */
	public static JsonObject getJsonFile(String relativePath) {
		String path = relativePath.replace('\\', '/');
		try (InputStream in = PropertiesServices.class.getClassLoader().getResourceAsStream(path)) {
			if (in == null)
				return null;
			try (JsonReader r = Json.createReader(in)) {
				return r.readObject();
			}
		} catch (Exception e) {
			_log.log(Level.WARNING, "Cannot read " + path, e);
			return null;
		}
	}

	/** The value of key in the settings resource settingsName.properties, or null. */
	public static String getSettingProperty(Context ctx, String settingsName, String key) {
		try {
			return ResourceBundle.getBundle(settingsName).getString(key);
		} catch (MissingResourceException e) {
			return null;
		}
	}
}
