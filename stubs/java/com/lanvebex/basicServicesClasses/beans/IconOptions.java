// Stand-in for the PLM platform: options of the icon services.
package com.lanvebex.basicServicesClasses.beans;

import java.util.ArrayList;
import java.util.List;

public class IconOptions {
	public boolean includeSubtype = true;
	public List<String> mandatoryModelers = new ArrayList<>();

	public void setIncludeSubtype(boolean includeSubtype) {
		this.includeSubtype = includeSubtype;
	}

	public void setMandatoryModelers(List<String> mandatoryModelers) {
		this.mandatoryModelers = mandatoryModelers;
	}
}
