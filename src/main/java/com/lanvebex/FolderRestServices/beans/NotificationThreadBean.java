/*
 * Keeps notification objects keyed by physical id together with the time of the last addition.
 * addNotifObject empties the whole map when that time is more than an hour old, then stores the
 * new entry and refreshes the timestamp.
 */
package com.lanvebex.FolderRestServices.beans;

import java.util.HashMap;
import java.util.Map;

public class NotificationThreadBean {
	
	/**
	 * Because this starts at 0, the first addNotifObject call always passes the reset check and
	 * clears the map, which is still empty at that point.
	 */
	long lastupdate = 0;
	Map<String, NotifObjectBean> mapObjects = new HashMap<String, NotifObjectBean>();
	
	public long getLastupdate() {
		return lastupdate;
	}
	public void setLastupdate(long lastupdate) {
		this.lastupdate = lastupdate;
	}
	public Map<String, NotifObjectBean> getMapObjects() {
		return mapObjects;
	}
	public void setMapObjects(Map<String, NotifObjectBean> mapObjects) {
		this.mapObjects = mapObjects;
	}
	public void addNotifObject(String phyid, NotifObjectBean currentObject) {
		
		long limit = System.currentTimeMillis() - (1000 * 60 * 60); //One hour
		if (lastupdate < limit) { //Reset notification data if more than one hour
			mapObjects.clear();
		}
		
		mapObjects.put(phyid, currentObject);
		lastupdate = System.currentTimeMillis();
	}	
}
