// Stand-in for the host platform: a template as the designer shows it in one language, with its locale values.
package kd.bos.print.api.metedata;

import java.util.Map;

public class DesignerMetadata {
	private final Map<String, Object> metadata;
	private final Map<String, LocaleValue> localeValueMap;

	public DesignerMetadata(Map<String, Object> metadata, Map<String, LocaleValue> localeValueMap) {
		this.metadata = metadata;
		this.localeValueMap = localeValueMap;
	}

	/** Mutable map: top-level properties, "paper" (a map) and "pages" (lists of control maps). */
	public Map<String, Object> getMetadata() {
		return metadata;
	}

	/** Every localised property ("name", "<controlId>.<prop>") with all its languages. */
	public Map<String, LocaleValue> getLocaleValueMap() {
		return localeValueMap;
	}
}
