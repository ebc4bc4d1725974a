// Stand-in for the PLM platform: the document modeler's zip download of documents grouped by folder
// path, computed from the in-memory database (standin.Db).
package com.lanvebex.enovia.document;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import matrix.db.Context;
import matrix.db.TicketWrapper;
import matrix.util.MatrixException;
import standin.Db;

public class Document {

	/** Raised when some documents have no file or several files: only one-file documents can be zipped. */
	public static class CustomException extends Exception {
		private static final long serialVersionUID = 1L;
		private final List<String> multi, zero;

		CustomException(List<String> multi, List<String> zero) {
			super("Documents with several files: " + multi + ", without file: " + zero);
			this.multi = multi;
			this.zero = zero;
		}

		public List<String> getDocsWithMultiFiles() {
			return multi;
		}

		public List<String> getDocsWithZeroFiles() {
			return zero;
		}
	}

	/** pathToIds: folder path ("Root\A\B") to document ids. The ticket lists each file as path\file name. */
	@SuppressWarnings("rawtypes")
	public static TicketWrapper requestDownloadTicketForDocumentsWithPath(Context ctx, HashMap pathToIds, String serverRealPath, String zipFileName)
			throws MatrixException, CustomException {
		List<String> multi = new ArrayList<>(), zero = new ArrayList<>();
		JsonArrayBuilder files = Json.createArrayBuilder();
		for (Object e : pathToIds.entrySet()) {
			Map.Entry entry = (Map.Entry) e;
			for (Object id : (List) entry.getValue()) {
				Db.Obj doc = Db.db().get((String) id);
				Db.db().check(ctx, doc, "read");
				if (doc.files.isEmpty())
					zero.add(doc.name);
				else if (doc.files.size() > 1)
					multi.add(doc.name);
				else
					files.add(entry.getKey() + "\\" + doc.files.get(0));
			}
		}
		if (!multi.isEmpty() || !zero.isEmpty())
			throw new CustomException(multi, zero);
		String ticket = Json.createObjectBuilder().add("user", ctx.getUser()).add("zip", zipFileName).add("files", files).build().toString();
		return new TicketWrapper(serverRealPath + "/fcs/download", Base64.getUrlEncoder().encodeToString(ticket.getBytes(StandardCharsets.UTF_8)));
	}
}
