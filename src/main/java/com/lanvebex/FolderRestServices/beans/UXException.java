/*
 * Checked exception that carries a title, an advice and a message for the user. The message and an
 * optional cause also go to Exception, and gerenateError copies the three strings into a JSON
 * builder under keys of the same names.
 */
package com.lanvebex.FolderRestServices.beans;

import jakarta.json.Json;
import jakarta.json.JsonObjectBuilder;

public class UXException  extends Exception {

	private static final long serialVersionUID = 1L;
	String title ="";
	String advice ="";
	String message ="";
	public UXException(String _title, String _advice, String _message) {
		this(_title, _advice, _message,null);
	}
	
	public UXException(String _title, String _advice, String _message, Exception e) {
		super(_message,e);
		title  = _title ;
		advice  = _advice ;
		message  = _message ;
	}
	
	//Will generate the JSonObjectBuilder from Exception
	public JsonObjectBuilder gerenateError() {
        JsonObjectBuilder builder = Json.createObjectBuilder();
        
        builder.add("title", title);
        builder.add("advice", advice);
        builder.add("message", message);
        
        return builder;
	}

}
