package com.lanvebex.enovia.xapps.dsbks.V1.implementations.util;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.lanvebex.enovia.workspace.modeler.WorkspaceVault;
import com.matrixone.apps.domain.DomainConstants;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.ContextUtil;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Creates bookmarks: a Workspace at root, or a Workspace Vault under a Workspace (Data Vaults) or
 * under a Workspace Vault (Sub Vaults).
 */
public class FolderNGServices_newfolderService {
	private static final Logger _log = Logger.getLogger(FolderNGServices_newfolderService.class.getName());
	private static final String ATTRIBUTE_FOLDER_CLASSIFICATION = "Folder Classification";

	/**
	 * Creates a bookmark titled title with the classification kind (when null: the parent's, else
	 * "Bookmark"). inherited "no", "false" or
	 * "Specific" turns access inheritance off.
	 * @return the physicalid of the new bookmark
	 */
	public static String NewFolder(Context context, String parentId, String newFolderId, String title, String description, String inherited, String kind)
			throws MatrixException {
		String type = parentId == null ? DomainConstants.TYPE_WORKSPACE : DomainConstants.TYPE_WORKSPACE_VAULT;
		String accessType = "no".equalsIgnoreCase(inherited) || "false".equalsIgnoreCase(inherited) || "Specific".equalsIgnoreCase(inherited) ? "Specific" : "Inherited";
		return create(context, type, title, description, accessType, kind, parentId, null);
	}

	/**
	 * Creates a bookmark of the given type under parentOID (or at root) with its attributes.
	 * relPattern is not used: the relationship follows from the parent's type.
	 * @return the physicalid of the new bookmark
	 */
	public static String newFolder(Context context, String relPattern, String type, String name, String description, String inheritRight, String parentOID,
			Map<Object, Object> attrMap) throws MatrixException {
		String accessType = "no".equalsIgnoreCase(inheritRight) ? "Specific" : "Inherited";
		return create(context, type, name, description, accessType, (String) attrMap.get(ATTRIBUTE_FOLDER_CLASSIFICATION), parentOID, attrMap);
	}

	private static String create(Context context, String type, String title, String description, String accessType, String kind, String parentId,
			Map<Object, Object> attrMap) throws MatrixException {
		boolean ownTransaction = !context.isTransactionActive();
		try {
			if (ownTransaction) {
				ContextUtil.startTransaction(context, true);
			}
			String classification = kind == null ? "Bookmark" : kind;
			if (kind == null && parentId != null) {
				String parentClassification = new DomainObject(parentId).getInfo(context, "attribute[" + ATTRIBUTE_FOLDER_CLASSIFICATION + "]");
				if (parentClassification != null && !parentClassification.isEmpty()) {
					classification = parentClassification;
				}
			}
			WorkspaceVault folder = WorkspaceVault.createFolder(context, type, parentId);
			if (attrMap != null) {
				for (Map.Entry<Object, Object> attr : attrMap.entrySet()) {
					folder.setAttributeValue(context, (String) attr.getKey(), (String) attr.getValue());
				}
			}
			folder.setAttributeValue(context, DomainConstants.ATTRIBUTE_TITLE, title != null && !title.isEmpty() ? title : folder.getName());
			folder.setAttributeValue(context, ATTRIBUTE_FOLDER_CLASSIFICATION, classification);
			folder.setAttributeValue(context, DomainConstants.ATTRIBUTE_ACCESS_TYPE, accessType);
			folder.setDescription(context, description == null ? "" : description);
			String physicalId = folder.getInfo(context, "physicalid");
			if (ownTransaction) {
				ContextUtil.commitTransaction(context);
			}
			return physicalId;
		} catch (MatrixException e) {
			_log.log(Level.SEVERE, "Error during NewFolder", e);
			if (ownTransaction) {
				ContextUtil.abortTransaction(context);
			}
			throw e;
		}
	}
}
