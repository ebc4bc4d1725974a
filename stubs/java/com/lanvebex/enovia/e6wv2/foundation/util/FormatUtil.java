// Stand-in for the PLM platform: date formats. Database dates are "M/d/yyyy h:mm:ss a" in the
// server's time zone; the UTC form is ISO 8601.
package com.lanvebex.enovia.e6wv2.foundation.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import matrix.db.Context;

public class FormatUtil {

	public static Date parseMxDate(Context ctx, String mxDate, Locale locale) throws ParseException {
		return new SimpleDateFormat("M/d/yyyy h:mm:ss a", Locale.US).parse(mxDate);
	}

	public static String getFormattedUTCDate(Context ctx, Date date, Locale locale) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(date);
	}
}
