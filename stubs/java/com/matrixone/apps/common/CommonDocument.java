// Stand-in for the PLM platform: the document of the common layer on the in-memory database
// (standin.Db): its file selects, its deletion and its next major revision.
package com.matrixone.apps.common;

import com.matrixone.apps.domain.DomainObject;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.MatrixException;
import standin.Db;

public class CommonDocument extends DomainObject {
	/** One value per file of the document: "TRUE"/"FALSE", the locker, the file name (answered by standin.DocSelects). */
	public static final String SELECT_ACTIVE_FILE_LOCKED = "activefile.locked";
	public static final String SELECT_ACTIVE_FILE_LOCKER = "activefile.locker";
	public static final String SELECT_FILE_NAMES_OF_ACTIVE_VERSION = "activefile.name";

	public CommonDocument(BusinessObject bo) {
		super(bo);
	}

	public static void deleteDocuments(Context ctx, String[] ids) throws MatrixException {
		Db db = Db.db();
		boolean own = !ctx.isTransactionActive();
		if (own)
			ctx.start(true);
		try {
			for (String id : ids)
				db.delete(ctx, db.get(id));
			if (own)
				ctx.commit();
		} catch (MatrixException e) {
			if (own)
				ctx.abort();
			throw e;
		}
	}

	/** Creates the next major revision (1 to 2, A to B, AZ to BA) with the same attributes, description and files. */
	public CommonDocument revise(Context ctx, boolean copyFiles) throws MatrixException {
		Db db = Db.db();
		Db.Obj o = db.get(getId());
		db.check(ctx, o, "revise");
		Db.Obj next = db.create(ctx, o.type, o.name, nextRevision(o.revision), o.policy);
		next.description = o.description;
		next.attrs.putAll(o.attrs);
		if (copyFiles)
			next.files.addAll(o.files);
		return new CommonDocument(new BusinessObject(next.physicalid));
	}

	private static String nextRevision(String rev) {
		if (rev.matches("\\d+"))
			return String.valueOf(Long.parseLong(rev) + 1);
		char[] c = rev.toCharArray();
		for (int i = c.length - 1; i >= 0; i--) {
			if (c[i] != 'Z' && c[i] != 'z') {
				c[i]++;
				return new String(c);
			}
			c[i] = c[i] == 'Z' ? 'A' : 'a';
		}
		return "A" + new String(c);
	}
}
