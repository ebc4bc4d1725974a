// Stand-in for the PLM platform: base of REST resources; signs the request's user in.
package com.lanvebex.platform.restServices;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import jakarta.servlet.http.HttpServletRequest;
import matrix.db.Context;
import standin.Db;

public class RestService {

	/** The user and password of HTTP Basic authentication, checked against the persons of the database. */
	protected Context getAuthenticatedContext(HttpServletRequest request, boolean isPlClient) throws Exception {
		String header = request.getHeader("Authorization");
		if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6))
			throw new Exception("Authentication required");
		String[] credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
		Db.Person person = Db.db().person(credentials[0]);
		if (person == null || credentials.length < 2 || !credentials[1].equals(person.password))
			throw new Exception("Authentication failed for user " + credentials[0]);
		request.getSession(true);
		Context ctx = new Context(person.name);
		ctx.setLocale(request.getLocale());
		return ctx;
	}
}
