// Stand-in for the host platform: a typed property (view field type: text, localetext, long, int, decimal, boolean, date, combo, basedata, entry).
package kd.bos.dataentity.metadata;

public class DataEntityProperty implements IDataEntityProperty {
	private final String name;
	private final String alias;
	private final String type;
	private final String refEntity;
	private DataEntityType itemType;
	private Object defaultValue;

	public DataEntityProperty(String name, String type, String refEntity, String alias) {
		this.name = name;
		this.type = type == null ? "text" : type;
		this.refEntity = refEntity;
		this.alias = alias == null ? "f" + name.toLowerCase() : alias;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getAlias() {
		return alias;
	}

	public String getType() {
		return type;
	}

	/** The referenced entity of a basedata field. */
	public String getRefEntity() {
		return refEntity;
	}

	/** The row type of an entry. */
	public DataEntityType getItemType() {
		return itemType;
	}

	public void setItemType(DataEntityType itemType) {
		this.itemType = itemType;
	}

	/** The default of a new object (view field "default"). */
	public Object getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
	}

	public boolean isEntry() {
		return "entry".equals(type);
	}

	public boolean isLocale() {
		return "localetext".equals(type);
	}

	public boolean isBasedata() {
		return "basedata".equals(type);
	}

	@Override
	public String toString() {
		return name + ":" + type;
	}
}
