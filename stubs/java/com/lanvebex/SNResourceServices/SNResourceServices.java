// Stand-in for the PLM platform: kinds of administrative names for display-name lookups.
package com.lanvebex.SNResourceServices;

public class SNResourceServices {
	public enum SNResourceType {
		TYPE
	}
}
