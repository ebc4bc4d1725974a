// Stand-in for the PLM platform: person helpers.
package com.matrixone.apps.domain.util;

import matrix.db.Context;
import standin.Db;

public class PersonUtil {
	public static String getFullName(Context context) {
		Db.Person p = Db.db().person(context.getUser());
		return p != null && p.fullName != null ? p.fullName : context.getUser();
	}
}
