// Stand-in for the host platform: a field of a business entity (T = its value type).
package kd.bos.metadata.entity.commonfield;

public abstract class Field<T> {
	private final String key;
	private final String name;
	private final String type;

	protected Field(String key, String name, String type) {
		this.key = key;
		this.name = name;
		this.type = type;
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	/** The type named in the metadata file (text, decimal, basedata, date, integer, ...). */
	public String getType() {
		return type;
	}
}
