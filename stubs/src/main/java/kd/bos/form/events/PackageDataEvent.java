// Stand-in for the host platform: one cell being packed for the client; source is the column's control.
package kd.bos.form.events;

import java.util.EventObject;

public class PackageDataEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final Object formatValue;

	public PackageDataEvent(Object source, Object formatValue) {
		super(source);
		this.formatValue = formatValue;
	}

	public Object getFormatValue() {
		return formatValue;
	}
}
