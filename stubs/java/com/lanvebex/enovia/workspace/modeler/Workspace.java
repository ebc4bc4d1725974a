// Stand-in for the PLM platform: the workspace modeler's root bookmark (Workspace) on the in-memory
// database (standin.Db). It offers the folder operations of WorkspaceVault (external links, copies).
package com.lanvebex.enovia.workspace.modeler;

import java.util.ArrayList;
import java.util.List;

import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.FrameworkException;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.MatrixException;
import standin.Db;

public class Workspace extends WorkspaceVault {

	public Workspace(String id) {
		super(id);
	}

	public Workspace(BusinessObject bo) {
		super(bo);
	}

	/** Copies this workspace and its folders under the target, or as a new root workspace when the target is null. */
	public Workspace cloneWorkspace(Context ctx, DomainObject target, boolean withContent, boolean b2, String prefix, String suffix) throws MatrixException {
		return new Workspace(copy(ctx, db(), target == null ? null : target.getId(), withContent, prefix, suffix).getId());
	}

	/** Deletes each bookmark (by id or physicalid) with its sub-folders; the content is only disconnected. */
	public static void workspaceDelete(Context ctx, String... ids) throws FrameworkException {
		Db db = Db.db();
		try {
			WorkspaceMdlUtil.inTransaction(ctx, () -> {
				for (String id : ids) {
					List<Db.Obj> tree = new ArrayList<>();
					Db.Obj root = db.get(id);
					tree.add(root);
					for (Db.Step s : db.expand(ctx, root, "Data Vaults,Sub Vaults", "*", false, true, 0, null, null, 0))
						tree.add(s.obj);
					for (Db.Obj o : tree)
						db.delete(ctx, o);
				}
			});
		} catch (MatrixException e) {
			throw e instanceof FrameworkException ? (FrameworkException) e : new FrameworkException(e.getMessage());
		}
	}
}
