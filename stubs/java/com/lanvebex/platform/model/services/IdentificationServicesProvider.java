// Stand-in for the PLM platform: the identification service (physicalid to object id).
package com.lanvebex.platform.model.services;

import com.lanvebex.platform.model.itf.IOxidService;

import standin.Db;

public class IdentificationServicesProvider {
	public static IOxidService getOxidService() {
		return (ctx, pid) -> Db.db().get(pid).id;
	}
}
