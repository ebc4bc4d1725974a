// Stand-in for the PLM platform: navigation element kinds.
package com.lanvebex.basicServicesClasses;

public class ENONavUtils {
	public enum ElementType {
		BUSINESSOBJECT
	}
}
