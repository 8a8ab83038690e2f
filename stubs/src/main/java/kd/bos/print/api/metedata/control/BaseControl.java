// Stand-in for the host platform: a control placed at a position (mm) with a size.
package kd.bos.print.api.metedata.control;

import kd.bos.print.api.metedata.LocaleValue;

public class BaseControl extends Control {
	/** The position/size property as numbers per language (plain values under the current language). */
	@SuppressWarnings("unchecked")
	protected LocaleValue<Number> numbers(String prop) {
		LocaleValue<Object> lv = locale(prop);
		LocaleValue<Number> out = new LocaleValue<>();
		lv.forEach((k, v) -> out.put(k, toNumber(v)));
		return out;
	}

	public LocaleValue<Number> getY() { return numbers("y"); }
	public LocaleValue<Number> getHeight() { return numbers("height"); }
}
