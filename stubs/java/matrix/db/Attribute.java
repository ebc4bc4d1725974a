// Stand-in for the PLM platform: an attribute name and value.
package matrix.db;

public class Attribute {
	private final AttributeType type;
	private String value;

	public Attribute(AttributeType type, String value) {
		this.type = type;
		this.value = value == null ? "" : value;
	}

	public String getName() {
		return type.getName();
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
