/*
 * Makes XSDClassFactory.addString callable in this package through a protected static delegate
 * with the same arguments.
 */
package com.lanvebex.FolderRestServices.util;

import com.lanvebex.collaborative.XSDClassFactory;

import jakarta.json.JsonObjectBuilder;

public class JsonFactory extends XSDClassFactory{
	protected static boolean addString(JsonObjectBuilder job, String propKey, String value,boolean ignoreEmptyString)
  {
    return XSDClassFactory.addString(job,propKey,value,ignoreEmptyString);
  }
}
