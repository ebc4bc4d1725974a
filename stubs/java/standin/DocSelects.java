// Stand-in for the PLM platform: the document, file, reservation and version selects of the in-memory
// database, asked by Db.select before its own evaluator.
package standin;

import java.util.ArrayList;
import java.util.List;

import com.matrixone.apps.common.CommonDocument;

import matrix.db.Context;
import matrix.util.StringList;

public class DocSelects {

	/** The value of a document select, or null when sel is not one. */
	public static Object select(Context ctx, Db.Obj o, String sel) {
		switch (sel) {
			case "reserved":
				return o.locker.isEmpty() ? "FALSE" : "TRUE";
			case "reservedby":
				return o.locker;
			case "minorrevision":
				return o.revision;
			case "lastminor":
				String last = o.revision;
				for (Db.Obj x : Db.db().objects())
					if (x.type.equals(o.type) && x.name.equals(o.name) && x.revision.compareTo(last) > 0)
						last = x.revision;
				return last;
			case CommonDocument.SELECT_ACTIVE_FILE_LOCKED:
			case CommonDocument.SELECT_ACTIVE_FILE_LOCKER:
			case CommonDocument.SELECT_FILE_NAMES_OF_ACTIVE_VERSION:
				List<String> values = new ArrayList<>();
				for (String f : o.files)
					values.add(sel.equals(CommonDocument.SELECT_FILE_NAMES_OF_ACTIVE_VERSION) ? f
							: sel.equals(CommonDocument.SELECT_ACTIVE_FILE_LOCKER) ? o.locker : o.locker.isEmpty() ? "FALSE" : "TRUE");
				return values.isEmpty() ? "" : values.size() == 1 ? values.get(0) : new StringList(values);
			default:
				return null;
		}
	}
}
