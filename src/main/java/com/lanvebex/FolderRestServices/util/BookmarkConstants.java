/*
 * Select expressions for the TreeOrder attribute and the physical id of relationships pointing to
 * an object, reached through Data Vaults, Sub Vaults or any incoming relationship, plus plain key
 * names. Implementers also inherit DomainConstants.
 */
package com.lanvebex.FolderRestServices.util;

import com.matrixone.apps.domain.DomainConstants;

public interface BookmarkConstants extends DomainConstants {

    static final String treeOrderDataAttribute = "to[Data Vaults].attribute[TreeOrder]";
    static final String treeOrderSubAttribute = "to[Sub Vaults].attribute[TreeOrder]";
    static final String treeOrderAttribute = "to.Attribute[TreeOrder]";

    static final String DataVaults_RELID = "to[Data Vaults].physicalid";
    static final String SubVaults_RELID = "to[Sub Vaults].physicalid";
    static final String RELATIONSHIP_ID  = "to.physicalid";
    static final String RelId  = "RelId";
    static final String TreeOrder_Attribute = "TreeOrder";
}
