// Stand-in for the host platform: a plain-valued field of a business entity (text, date, integer, combo, ...).
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field<Object> {
	public TextField(String key, String name, String type) {
		super(key, name, type);
	}
}
