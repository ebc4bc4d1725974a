// Stand-in for the PLM platform: a list of relationships.
package matrix.db;

import java.util.ArrayList;

public class RelationshipList extends ArrayList<Relationship> {
	private static final long serialVersionUID = 1L;
}
