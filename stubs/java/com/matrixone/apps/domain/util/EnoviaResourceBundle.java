// Stand-in for the PLM platform: localized texts from java.util.ResourceBundle resources.
package com.matrixone.apps.domain.util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import matrix.db.Context;

public class EnoviaResourceBundle {

	/** The text of key in bundle for locale; the key itself when there is none. */
	public static String getProperty(Context ctx, String bundle, Locale locale, String key) {
		try {
			return ResourceBundle.getBundle(bundle, locale == null ? Locale.ROOT : locale).getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}

	/** language: an Accept-Language value ("en-US,en;q=0.9") or a language code. */
	public static String getTypeI18NString(Context ctx, String type, String language) {
		return getProperty(ctx, "emxFrameworkStringResource", locale(language), "emxFramework.Type." + type.replace(' ', '_'));
	}

	public static String getStateI18NString(Context ctx, String policy, String state, String language) {
		return getProperty(ctx, "emxFrameworkStringResource", locale(language), "emxFramework.State." + policy.replace(' ', '_') + "." + state.replace(' ', '_'));
	}

	private static Locale locale(String language) {
		return language == null ? Locale.ROOT : Locale.forLanguageTag(language.split("[,;]")[0].trim());
	}
}
