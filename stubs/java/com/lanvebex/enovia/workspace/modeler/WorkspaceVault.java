// Stand-in for the PLM platform: the workspace modeler's bookmark folder (Workspace Vault) on the
// in-memory database (standin.Db): content, sub-folders, copies and external links.
package com.lanvebex.enovia.workspace.modeler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MapList;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;
import standin.Db;

public class WorkspaceVault extends DomainObject {
	static final String CONTENT = "Vaulted Objects";

	public WorkspaceVault() {
	}

	public WorkspaceVault(String id) {
		super(id);
	}

	public WorkspaceVault(BusinessObject bo) {
		super(bo);
	}

	/** Creates a bookmark of the given type, under the parent when there is one; the caller sets its attributes. */
	public static WorkspaceVault createFolder(Context ctx, String type, String parentId) throws MatrixException {
		Db db = Db.db();
		Db.Obj parent = parentId == null ? null : db.get(parentId);
		Set<String> used = new HashSet<>();
		for (Db.Obj o : db.objects())
			used.add(o.name);
		int n = used.size();
		while (used.contains(String.format("bkm-%06d", n)))
			n++;
		Db.Obj folder = db.create(ctx, type, String.format("bkm-%06d", n), "-", db.kindOf(type, TYPE_WORKSPACE_VAULT) ? TYPE_WORKSPACE_VAULT : type);
		if (parent != null) {
			double last = 0;
			for (Db.Rel r : db.rels(parent, "Data Vaults,Sub Vaults", true))
				last = Math.max(last, WorkspaceMdlUtil.order(r));
			db.connect(ctx, parent, db.kindOf(parent.type, TYPE_WORKSPACE_VAULT) ? "Sub Vaults" : "Data Vaults", folder).attrs.put("TreeOrder",
					String.valueOf((int) last + 1));
		}
		return new WorkspaceVault(folder.physicalid);
	}

	/** Moves each folder under the target; a title already used under the target fails with FAILED_UNIQUE_TNR. */
	public static void moveFolders(Context ctx, String targetId, String[] folderIds) throws MatrixException {
		Db db = Db.db();
		Db.Obj target = db.get(targetId);
		String rel = db.kindOf(target.type, TYPE_WORKSPACE_VAULT) ? "Sub Vaults" : "Data Vaults";
		WorkspaceMdlUtil.inTransaction(ctx, () -> {
			for (String id : folderIds) {
				Db.Obj folder = db.get(id);
				for (Db.Rel r : db.rels(target, "Data Vaults,Sub Vaults", true))
					if (r.to != folder && r.to.attrs.getOrDefault("Title", "").equals(folder.attrs.getOrDefault("Title", "")))
						throw new MatrixException("FAILED_UNIQUE_TNR: a bookmark titled '" + folder.attrs.get("Title") + "' already exists under '" + target.attrs.get("Title") + "'");
				for (Db.Obj o = target; o != null; o = db.rels(o, "Data Vaults,Sub Vaults", false).isEmpty() ? null : WorkspaceMdlUtil.parentRel(o).from)
					if (o == folder)
						throw new MatrixException("Bookmark '" + folder.name + "' cannot be moved under itself");
				for (Db.Rel r : db.rels(folder, "Data Vaults,Sub Vaults", false))
					db.disconnect(ctx, r);
				db.connect(ctx, target, rel, folder);
			}
		});
	}

	/** args[1] relationship, args[2] bookmark, args[4] a state that refuses changes: 0 when the connection may change. */
	public static int checkAllowChangeConnection(Context ctx, String[] args) throws MatrixException {
		Db.Obj folder = Db.db().get(args[2]);
		Db.db().check(ctx, folder, "fromconnect");
		return folder.current.equalsIgnoreCase(args[4]) ? 1 : 0;
	}

	public String moveCopyContent(Context ctx, String[] ids, String sourceFolderId, boolean move, boolean unused) throws MatrixException {
		Db db = Db.db();
		Db.Obj folder = db.get(getId());
		Db.Obj source = sourceFolderId == null ? null : db.get(sourceFolderId);
		WorkspaceMdlUtil.inTransaction(ctx, () -> {
			for (String id : ids) {
				Db.Obj o = db.get(id);
				db.connect(ctx, folder, CONTENT, o);
				if (move && source != null)
					for (Db.Rel r : db.rels(source, CONTENT, true))
						if (r.to == o)
							db.disconnect(ctx, r);
			}
		});
		return null;
	}

	/** One row per content connection whose object meets the where clause; "id[connection]" is the connection id. */
	public MapList getItems(Context ctx, String typePattern, StringList selects, String objectWhere, String relWhere, boolean unused) throws MatrixException {
		MapList items = new MapList();
		for (Db.Step s : Db.db().expand(ctx, db(), CONTENT, typePattern, false, true, 1, objectWhere, relWhere, 0)) {
			Map<String, Object> row = row(ctx, s.obj, selects);
			row.put("id[connection]", s.rel.id);
			items.add(row);
		}
		return items;
	}

	public void removeContent(Context ctx, String[] connectionIds) throws MatrixException {
		WorkspaceMdlUtil.inTransaction(ctx, () -> {
			for (String id : connectionIds) {
				Db.Rel r = Db.db().rel(id);
				if (r == null)
					throw new MatrixException("Error: #1500029: Connection '" + id + "' does not exist");
				Db.db().disconnect(ctx, r);
			}
		});
	}

	public void addContent(Context ctx, String[] ids, boolean unused) throws MatrixException {
		Db db = Db.db();
		Db.Obj folder = db();
		WorkspaceMdlUtil.inTransaction(ctx, () -> {
			for (String id : ids)
				db.connect(ctx, folder, CONTENT, db.get(id));
		});
	}

	/** Copies this folder and its sub-folders under the target, or as a root Workspace; returns {"id": the copy's id}. */
	public Map cloneStructureForId(Context ctx, WorkspaceVault target, boolean withContent, boolean b2, boolean b3, String prefix, String suffix)
			throws MatrixException {
		Map<String, String> result = new HashMap<>();
		result.put("id", copy(ctx, db(), target == null ? null : target.getId(), withContent, prefix, suffix).getId());
		return result;
	}

	WorkspaceVault copy(Context ctx, Db.Obj source, String targetId, boolean withContent, String prefix, String suffix) throws MatrixException {
		WorkspaceVault[] copy = new WorkspaceVault[1];
		WorkspaceMdlUtil.inTransaction(ctx, () -> copy[0] = copyTree(ctx, source, targetId, withContent, prefix, suffix));
		return copy[0];
	}

	private static WorkspaceVault copyTree(Context ctx, Db.Obj source, String targetId, boolean withContent, String prefix, String suffix)
			throws MatrixException {
		Db db = Db.db();
		db.check(ctx, source, "read");
		List<Db.Rel> children = db.rels(source, "Data Vaults,Sub Vaults", true);
		WorkspaceVault copy = createFolder(ctx, targetId == null ? TYPE_WORKSPACE : TYPE_WORKSPACE_VAULT, targetId);
		Db.Obj o = copy.db();
		o.description = source.description;
		for (Map.Entry<String, String> a : source.attrs.entrySet())
			if (o.attrs.containsKey(a.getKey()))
				o.attrs.put(a.getKey(), a.getValue());
		o.attrs.put("Title", (prefix == null ? "" : prefix) + source.attrs.getOrDefault("Title", "") + (suffix == null ? "" : suffix));
		for (Db.Rel r : children)
			copyTree(ctx, r.to, o.physicalid, withContent, null, null);
		if (withContent)
			for (Db.Rel r : db.rels(source, CONTENT, true))
				db.connect(ctx, o, CONTENT, r.to);
		return copy;
	}

	/** Adds an external (cross-service) link owned by this bookmark and returns its id. */
	public String addExternalContent(Context ctx, String uri, String service, String appData) throws FrameworkException {
		Db.Obj o = db();
		WorkspaceMdlUtil.checkModify(ctx, o);
		Db.Link l = new Db.Link();
		l.id = Db.db().newId();
		l.uri = uri;
		l.service = service;
		l.appdata = appData == null ? "" : appData;
		l.owner = o;
		Db.db().links.add(l);
		return l.id;
	}

	/** Deletes a link by id, whichever bookmark owns it. */
	public void deleteExternalContent(Context ctx, String linkId) throws FrameworkException {
		Db.Link l = WorkspaceMdlUtil.link(ctx, linkId);
		WorkspaceMdlUtil.checkModify(ctx, l.owner);
		Db.db().links.remove(l);
	}

	public MapList getExternalContent(Context ctx) throws FrameworkException {
		Db.Obj o = db();
		MapList rows = new MapList();
		for (Db.Link l : Db.db().links)
			if (l.owner == o) {
				HashMap<String, String> row = new HashMap<>();
				row.put("links.link.id", l.id);
				row.put("links.link.uri", l.uri);
				row.put("links.link.service", l.service);
				row.put("links.link.appdata", l.appdata);
				rows.add(row);
			}
		return rows;
	}
}
