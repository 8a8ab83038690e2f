// Stand-in for the host platform: a reference field to another entity (basedata), which offers its name and number.
package kd.bos.metadata.entity.commonfield;

public class BasedataField extends Field<Object> {
	private final String baseEntityNumber;

	public BasedataField(String key, String name, String baseEntityNumber) {
		super(key, name, "basedata");
		this.baseEntityNumber = baseEntityNumber;
	}

	public String getBaseEntityNumber() {
		return baseEntityNumber;
	}
}
