// Stand-in for the PLM platform: the workspace modeler's helpers (bookmark order, linked bookmarks,
// cross-service links) on the in-memory database (standin.Db).
package com.lanvebex.enovia.workspace.modeler;

import java.util.Arrays;
import java.util.List;

import com.matrixone.apps.domain.DomainConstants;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.domain.util.FrameworkException;

import matrix.db.Context;
import matrix.util.MatrixException;
import standin.Db;

public class WorkspaceMdlUtil {

	interface Work {
		void run() throws MatrixException;
	}

	/** Runs the work in its own transaction unless the caller has one open. */
	static void inTransaction(Context ctx, Work work) throws MatrixException {
		boolean own = !ctx.isTransactionActive();
		if (own)
			ctx.start(true);
		try {
			work.run();
			if (own)
				ctx.commit();
		} catch (MatrixException | RuntimeException e) {
			if (own)
				ctx.abort();
			throw e;
		}
	}

	/** The Data Vaults or Sub Vaults connection that holds a bookmark under its parent. */
	static Db.Rel parentRel(Db.Obj o) throws MatrixException {
		List<Db.Rel> rels = Db.db().rels(o, "Data Vaults,Sub Vaults", false);
		if (rels.isEmpty())
			throw new MatrixException("Bookmark '" + o.name + "' is a root bookmark");
		return rels.get(0);
	}

	static double order(Db.Rel r) {
		String v = r.attrs.get("TreeOrder");
		return v == null || v.isEmpty() ? 0 : Double.parseDouble(v);
	}

	/** Places the moved bookmark between its neighbours (null: none on that side) and returns its new TreeOrder. */
	public static String setSequenceOrder(Context ctx, String afterId, String movedId, String beforeId) throws MatrixException {
		Db db = Db.db();
		Db.Rel moved = parentRel(db.get(movedId));
		db.check(ctx, moved.from, "modify");
		Double after = afterId == null ? null : order(parentRel(db.get(afterId)));
		Double before = beforeId == null ? null : order(parentRel(db.get(beforeId)));
		double value = after != null && before != null ? (after + before) / 2 : after != null ? after + 1 : before != null ? before - 1 : order(moved);
		moved.attrs.put("TreeOrder", String.valueOf(value));
		return String.valueOf(value);
	}

	public static void addLinkedBookmarks(Context ctx, String folderId, String[] bookmarkIds) throws MatrixException {
		Db db = Db.db();
		Db.Obj folder = db.get(folderId);
		inTransaction(ctx, () -> {
			for (String id : bookmarkIds)
				db.connect(ctx, folder, DomainConstants.RELATIONSHIP_LINKED_FOLDERS, db.get(id));
		});
	}

	public static void removeLinkedBookmarks(Context ctx, String folderId, String[] bookmarkIds) throws MatrixException {
		Db db = Db.db();
		Db.Obj folder = db.get(folderId);
		List<String> ids = Arrays.asList(bookmarkIds);
		inTransaction(ctx, () -> {
			for (Db.Rel r : db.rels(folder, DomainConstants.RELATIONSHIP_LINKED_FOLDERS, true))
				if (ids.contains(r.to.physicalid) || ids.contains(r.to.id))
					db.disconnect(ctx, r);
		});
	}

	static Db.Link link(Context ctx, String linkId) throws FrameworkException {
		for (Db.Link l : Db.db().links)
			if (l.id.equals(linkId))
				return l;
		throw new FrameworkException(EnoviaResourceBundle.getProperty(ctx, "WorkspaceMdlStringResource", ctx.getLocale(), "WorkspaceMdl.links.InvalidLinkId"));
	}

	static void checkModify(Context ctx, Db.Obj o) throws FrameworkException {
		if (!Db.db().can(ctx, o, "modify"))
			throw new FrameworkException("Error: #1500028: No modify access to business object '" + o.type + " " + o.name + " " + o.revision + "'");
	}

	/** Updates the uri, service and app data of a cross-service link; null values are left as they are. */
	public static String updateCrossServiceLink(Context ctx, String linkId, String uri, String service, String appData) throws MatrixException {
		Db.Link l = link(ctx, linkId);
		checkModify(ctx, l.owner);
		if (uri != null)
			l.uri = uri;
		if (service != null)
			l.service = service;
		if (appData != null)
			l.appdata = appData;
		return l.id;
	}
}
