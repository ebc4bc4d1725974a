// Stand-in for the PLM platform: the index's cross-service-link value of an object, its links
// (search.index.processor.Link entries) joined by " @@SXISep@@ ". Writing and reading both live here.
package com.lanvebex.search.index.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import com.lanvebex.search.index.processor.Link;

import standin.Db;

public class CrossServiceLinkNavigation {
	private static final String SEP = " @@SXISep@@ ";

	public static class ParsedCrossServiceLink {
		public final Link link;

		ParsedCrossServiceLink(Link link) {
			this.link = link;
		}
	}

	/** The value for these links, "" when there are none. */
	public static String cvResult(List<Db.Link> links) {
		List<String> entries = new ArrayList<>();
		links.forEach(l -> entries.add(new Link(l).toString()));
		return String.join(SEP, entries);
	}

	public static List<ParsedCrossServiceLink> parseCvResult(String cvLink) {
		List<ParsedCrossServiceLink> parsed = new ArrayList<>();
		if (cvLink != null && !cvLink.isBlank()) {
			for (String entry : cvLink.split(Pattern.quote(SEP))) {
				parsed.add(new ParsedCrossServiceLink(new Link(entry)));
			}
		}
		return parsed;
	}
}
