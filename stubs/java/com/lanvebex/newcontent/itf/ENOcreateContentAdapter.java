// Stand-in for the PLM platform: base of the create-content plug-ins. The platform sets the fields,
// then calls createContent().
package com.lanvebex.newcontent.itf;

public abstract class ENOcreateContentAdapter {
	public Object _Context;
	public Object _SecurityContext;
	public String _CurrentFolderID;
	public String _Title;
	public String _fileName;

	public abstract ENOcreateContentResult createContent();
}
