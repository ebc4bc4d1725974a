// Stand-in for the PLM platform: base of a REST application; serves the classes getServices names.
package com.lanvebex.platform.restServices;

import java.util.Set;

import jakarta.ws.rs.core.Application;

public class ModelerBase extends Application {

	public Class<?>[] getServices() {
		return new Class<?>[0];
	}

	@Override
	public Set<Class<?>> getClasses() {
		return Set.of(getServices());
	}
}
