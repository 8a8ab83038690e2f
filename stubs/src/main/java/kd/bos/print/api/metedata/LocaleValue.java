// Stand-in for the host platform: a value per language (language id -> value), the print model's localised value.
package kd.bos.print.api.metedata;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;

public class LocaleValue<T> extends LinkedHashMap<String, T> {
	private static final long serialVersionUID = 1L;
	static final String DEFAULT_LANG = "zh_CN";

	public LocaleValue() {
	}

	/** Stores the value under the current language. */
	public LocaleValue(T value) {
		put(currentLang(), value);
	}

	public LocaleValue(Map<String, ? extends T> values) {
		putAll(values);
	}

	public static String currentLang() {
		return RequestContext.get().getLang().toString();
	}

	/** The current language's value, else the default one. */
	public T getLocaleValue() {
		return getValue(currentLang());
	}

	/** The zh_CN value, else the first non-blank one. */
	public T getDefaultValue() {
		T v = get(DEFAULT_LANG);
		if (!isBlank(v)) {
			return v;
		}
		for (T t : values()) {
			if (!isBlank(t)) {
				return t;
			}
		}
		return v;
	}

	/** The value of lang, falling back to the default value. */
	public T getValue(String lang) {
		T v = lang == null ? null : get(lang);
		return isBlank(v) ? getDefaultValue() : v;
	}

	static boolean isBlank(Object v) {
		return v == null || (v instanceof CharSequence && ((CharSequence) v).length() == 0);
	}
}
