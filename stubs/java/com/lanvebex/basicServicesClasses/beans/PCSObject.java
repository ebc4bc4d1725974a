// Stand-in for the PLM platform: the handle of a performance probe.
package com.lanvebex.basicServicesClasses.beans;

public class PCSObject {
	public final String label;
	public final long start = System.nanoTime();

	public PCSObject(String label) {
		this.label = label;
	}
}
