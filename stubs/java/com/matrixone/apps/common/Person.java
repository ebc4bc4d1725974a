// Stand-in for the PLM platform: a person of the in-memory database (standin.Db) and its display name.
package com.matrixone.apps.common;

import com.matrixone.apps.domain.util.FrameworkException;

import matrix.db.Context;
import standin.Db;

public class Person {
	private final Db.Person person;

	private Person(Db.Person person) {
		this.person = person;
	}

	public static Person getPerson(Context ctx, String name) throws FrameworkException {
		Db.Person p = Db.db().person(name);
		if (p == null)
			throw new FrameworkException("Error: #1500031: Person '" + name + "' does not exist");
		return new Person(p);
	}

	/** Only the name select is known for a person. */
	public String getInfo(Context ctx, String select) {
		return "name".equals(select) ? person.name : "";
	}

	/** The full name; "" for no name, the name itself for someone unknown. */
	public static String getDisplayName(Context ctx, String name) {
		if (name == null || name.isEmpty())
			return "";
		Db.Person p = Db.db().person(name);
		return p == null ? name : p.fullName;
	}
}
