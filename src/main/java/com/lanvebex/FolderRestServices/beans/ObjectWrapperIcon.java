/*
 * Wraps an object of type T with a label handed to the base class, and answers attribute lookups
 * from either a map or a selected business object, depending on which constructor was used.
 * getAttribute tries the bare name, then "attribute[name].value", then "attribute[name]", and
 * stops at the first non-null hit.
 */
package com.lanvebex.FolderRestServices.beans;

import com.lanvebex.basicServicesClasses.itf.ObjectWrapperAbstract;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import matrix.db.BusinessObjectWithSelect;

public class ObjectWrapperIcon<T> extends ObjectWrapperAbstract
{
	T savedObj = null;
	Map attributes = null;
	BusinessObjectWithSelect bus = null;
	public ObjectWrapperIcon(String _label, T _obj, Map _attributes) {
		super(_label);
		attributes = _attributes;
		savedObj = _obj;
	}
	
	public ObjectWrapperIcon(String _label, T _obj,BusinessObjectWithSelect _bus) {
		super(_label);
		bus = _bus;
		savedObj = _obj;
	}

	@Override
	public List<String> getAttribute(String _attribute) {
		Object o = null;
		if (attributes != null) {
			o = attributes.get(_attribute);
			if (o == null) {o = attributes.get("attribute["+_attribute+"].value");}
			if (o == null) {o = attributes.get("attribute["+_attribute+"]");}
		} else {
			o = bus.getSelectData(_attribute);
			if (o == null) {o = bus.getSelectData("attribute["+_attribute+"].value");}
			if (o == null) {o = bus.getSelectData("attribute["+_attribute+"]");}
		}
		List<String> returnVal = null;
		// A List result is returned as it is. Any other value becomes a one-element list of its
		// toString, and null means all three keys missed.
		if (o instanceof List) {returnVal = (List<String>)o;}
		if (o != null && !(o instanceof List)) {returnVal = Arrays.asList(o.toString());}
		
		return returnVal;
	}

	public T getObject() {
		return savedObj;
	}

}
