// Stand-in for the PLM platform: what a new-object form asks to create.
package matrix.db;

/**
 * Only the constructor sets type; the other fields stay null until their setters run.
 */
public class CreateParameters {
	private String type, name, policy, description;
	private AttributeList attributeList;

	public CreateParameters(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPolicy() {
		return policy;
	}

	public void setPolicy(String policy) {
		this.policy = policy;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public AttributeList getAttributeList() {
		return attributeList;
	}

	public void setAttributeList(AttributeList attributeList) {
		this.attributeList = attributeList;
	}
}
