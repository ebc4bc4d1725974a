// Stand-in for the PLM platform: schema names and selects of the domain layer.
package com.matrixone.apps.domain;

/**
 * Only these eighteen names are defined here, whereas the platform's DomainConstants interface
 * defines many more type, attribute, relationship and select names.
 */
public interface DomainConstants {
	String SELECT_ID = "id";
	String SELECT_TYPE = "type";
	String SELECT_NAME = "name";
	String SELECT_REVISION = "revision";
	String SELECT_DESCRIPTION = "description";
	String SELECT_ORIGINATED = "originated";
	String SELECT_MODIFIED = "modified";
	String SELECT_OWNER = "owner";
	String SELECT_CURRENT = "current";
	String SELECT_POLICY = "policy";
	String ATTRIBUTE_TITLE = "Title";
	String ATTRIBUTE_COUNT = "Count";
	String ATTRIBUTE_ACCESS_TYPE = "Access Type";
	String SELECT_ATTRIBUTE_TITLE = "attribute[Title]";
	String TYPE_WORKSPACE = "Workspace";
	String TYPE_WORKSPACE_VAULT = "Workspace Vault";
	String TYPE_PNOPROJECT = "Collaborative Space";
	String RELATIONSHIP_LINKED_FOLDERS = "Linked Folders";
}
