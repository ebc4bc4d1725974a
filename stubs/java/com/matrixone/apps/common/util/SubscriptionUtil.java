// Stand-in for the PLM platform: the persons subscribed to an object's events.
package com.matrixone.apps.common.util;

import matrix.db.Context;
import matrix.util.StringList;
import standin.Db;

public class SubscriptionUtil {
	/** One "person|event" entry per subscription of the object (id or physicalid) to the event. */
	public static StringList getSubscribersListByObject(Context context, String objectId, String event, boolean inherited, String scope) {
		Db db = Db.db();
		Db.Obj o = db.find(objectId);
		String pid = o != null ? o.physicalid : objectId;
		StringList out = new StringList();
		synchronized (db) {
			for (Db.Sub s : db.subs)
				if (s.objectId.equalsIgnoreCase(pid) && s.event.equals(event))
					out.add(s.person + "|" + s.event);
		}
		return out;
	}
}
