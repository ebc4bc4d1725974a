// Stand-in for the PLM platform: a business object with the values of the selects asked for.
package matrix.db;

import java.util.List;
import java.util.Map;

import matrix.util.StringList;
import standin.Db;

public class BusinessObjectWithSelect extends BusinessObject {
	private final StringList keys = new StringList();
	private final Map<String, Object> data;

	public BusinessObjectWithSelect(Context ctx, Db.Obj o, List<String> selects) {
		super(o);
		if (selects != null)
			keys.addAll(selects);
		data = row(ctx, o, selects);
	}

	public String getSelectData(String select) {
		Object v = data.get(select);
		return v instanceof List ? ((List<?>) v).isEmpty() ? "" : String.valueOf(((List<?>) v).get(0)) : (String) v;
	}

	/** Every selected value, a multi-valued one joined by commas. */
	public Map<String, String> getSelectData() {
		Map<String, String> m = new java.util.HashMap<>();
		data.forEach((k, v) -> m.put(k, v instanceof List ? String.join(",", (List<String>) v) : (String) v));
		return m;
	}

	public StringList getSelectDataList(String select) {
		Object v = data.get(select);
		if (v == null)
			return null;
		return v instanceof StringList ? (StringList) v : new StringList((String) v);
	}

	public StringList getSelectKeys() {
		return keys;
	}
}
