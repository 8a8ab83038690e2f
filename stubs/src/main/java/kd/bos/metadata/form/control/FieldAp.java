// Stand-in for the host platform: a field control in a form's metadata, with its display settings.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<FieldAp> {
	private final boolean noDisplayScaleZero;

	public FieldAp(String key, boolean noDisplayScaleZero) {
		super(key);
		this.noDisplayScaleZero = noDisplayScaleZero;
	}

	/** The form's "do not display trailing zeros" setting of a decimal field. */
	public boolean isNoDisplayScaleZero() {
		return noDisplayScaleZero;
	}
}
