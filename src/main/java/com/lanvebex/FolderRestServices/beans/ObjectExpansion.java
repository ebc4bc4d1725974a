/*
 * Pairs one element map with a list of child maps. The list starts empty and grows only through
 * addChild, and getChildren hands back that same list object.
 */
package com.lanvebex.FolderRestServices.beans;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ObjectExpansion {
	private Map<String,String> element;
	private List<Map<String,String>> children = new ArrayList<Map<String,String>>();
	
	public ObjectExpansion(Map<String,String> _element) {
		element = _element;
	}

	public List<Map<String,String>> getChildren() {
		return children;
	}

	public void addChild(Map<String,String> _mychild) {
		children.add(_mychild);
	}

	public Map<String,String> getElement() {
		return element;
	}
}
