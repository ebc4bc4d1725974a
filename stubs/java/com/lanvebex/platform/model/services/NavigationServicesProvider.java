// Stand-in for the PLM platform: the navigation model, which hands objects and relationships to the UI.
package com.lanvebex.platform.model.services;

import com.lanvebex.platform.model.CommonWebException;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusObject;

import matrix.db.Context;
import matrix.db.Relationship;
import standin.Db;

public class NavigationServicesProvider {
	public record NavBusObject(String id, String physicalid, String type, String name, String revision) implements INavBusObject {
	}

	public record NavBusConnection(String id, String type, String from, String to) implements INavBusConnection {
	}

	public static class NavBusProvider {
		public INavBusObject createNavBusObject(Context context, String oxid) throws CommonWebException {
			Db.Obj o = Db.db().find(oxid);
			if (o == null)
				throw new CommonWebException("Object " + oxid + " not found");
			return new NavBusObject(o.id, o.physicalid, o.type, o.name, o.revision);
		}

		public INavBusConnection createNavBusConnection(Context context, Relationship rel) throws CommonWebException {
			try {
				return new NavBusConnection(rel.getName(), rel.getTypeName(), rel.getFrom().getPhysicalId(context), rel.getTo().getPhysicalId(context));
			} catch (Exception e) {
				throw new CommonWebException(e.getMessage());
			}
		}
	}

	public static NavBusProvider getNavBusProvider() {
		return new NavBusProvider();
	}
}
