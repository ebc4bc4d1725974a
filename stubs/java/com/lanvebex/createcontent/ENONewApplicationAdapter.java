// Stand-in for the PLM platform: base of the "new content" plug-ins. The platform sets newContext,
// then calls getListofTypes, createProxyForUIinitialization and createNewObject or insertNewObject.
package com.lanvebex.createcontent;

import java.util.ArrayList;
import java.util.List;

import com.lanvebex.createcontent.ErrorMngt.ENONewAppException;
import com.lanvebex.createcontent.models.ENONewBOProxy;
import com.lanvebex.createcontent.models.ENONewOptions;
import com.lanvebex.createcontent.models.ENONewType;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusObject;

import matrix.db.Context;
import matrix.db.CreateParameters;
import standin.Db;

public abstract class ENONewApplicationAdapter {
	public NewContext newContext;

	public static class NewContext {
		private final Context context;

		public NewContext(Context context) {
			this.context = context;
		}

		public Context getContext() {
			return context;
		}
	}

	/** The creatable folder types: Workspace, Workspace Vault and their sub-types. */
	public List<ENONewType> getListofTypes(String clientId, boolean filterForPIS) throws ENONewAppException {
		List<ENONewType> types = new ArrayList<>();
		List<String> names = new ArrayList<>();
		for (String base : new String[] { "Workspace", "Workspace Vault" }) {
			if (!names.contains(base))
				names.add(base);
			for (String t : Db.db().derivatives(base))
				if (!names.contains(t))
					names.add(t);
		}
		for (String t : names)
			types.add(new ENONewType(t));
		return types;
	}

	/** A proxy whose create parameters carry the type; the UI fills in the rest. */
	public ENONewBOProxy createProxyForUIinitialization(ENONewType type, ENONewOptions opts) throws ENONewAppException {
		return new ENONewBOProxy(new CreateParameters(type.getType()));
	}

	public abstract INavBusObject createNewObject(ENONewType type, ENONewBOProxy proxy, ENONewOptions opts) throws ENONewAppException;

	public abstract List<INavBusConnection> insertNewObject(ENONewType type, ENONewBOProxy proxy, ENONewOptions opts) throws ENONewAppException;
}
