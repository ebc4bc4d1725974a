// Stand-in for the PLM platform: one cross-service link as the index writes it, seven fields joined by
// "@@SXI@@": ID_<link id>, LT_VaultedObjectsLink, O_<owner physicalid>, OL_BO, S_<service>, U_<uri>,
// <SXI_APPDATA><appdata></SXI_APPDATA>. Writing and reading both live here.
package com.lanvebex.search.index.processor;

import java.util.Objects;
import java.util.regex.Pattern;

import standin.Db;

public class Link {
	private static final String SEP = "@@SXI@@";
	private static final String APP_START = "<SXI_APPDATA>";
	private static final String APP_END = "</SXI_APPDATA>";

	private String linkId = "";
	private String owner = "";
	private String service = "";
	private String uri = "";
	private String appData = "";

	public Link(Db.Link l) {
		linkId = Objects.toString(l.id, "");
		owner = l.owner == null ? "" : l.owner.physicalid;
		service = Objects.toString(l.service, "");
		uri = Objects.toString(l.uri, "");
		appData = Objects.toString(l.appdata, "");
	}

	/** Reads one entry; without a U_ field the uri stays "" (not parsable). */
	public Link(String entry) {
		for (String f : entry.split(Pattern.quote(SEP), -1)) {
			if (f.startsWith(APP_START)) {
				appData = f.substring(APP_START.length(), f.endsWith(APP_END) ? f.length() - APP_END.length() : f.length());
			} else if (f.startsWith("ID_")) {
				linkId = f.substring(3);
			} else if (f.startsWith("O_")) {
				owner = f.substring(2);
			} else if (f.startsWith("S_")) {
				service = f.substring(2);
			} else if (f.startsWith("U_")) {
				uri = f.substring(2);
			}
		}
	}

	@Override
	public String toString() {
		return String.join(SEP, "ID_" + linkId, "LT_VaultedObjectsLink", "O_" + owner, "OL_BO", "S_" + service,
				"U_" + uri, APP_START + appData + APP_END);
	}

	public String getUri() {
		return uri;
	}

	public String getLinkId() {
		return linkId;
	}

	public String getAppData() {
		return appData;
	}

	public String getOwnerPhysicalId() {
		return owner;
	}

	public String getService() {
		return service;
	}
}
