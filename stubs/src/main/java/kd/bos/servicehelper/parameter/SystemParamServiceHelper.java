// Stand-in for the host platform: custom system parameters, read from the settings kd.param.<KEY>.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.param.CustomParam;

public class SystemParamServiceHelper {
	/** The set parameters among the search keys (absent keys are not in the map); no search key gives every set parameter. */
	public static Map<String, String> loadCustomParameterFromCache(CustomParam param) {
		Map<String, String> m = new HashMap<>();
		if (param.getSearchKeySet() == null || param.getSearchKeySet().isEmpty()) {
			for (String k : System.getProperties().stringPropertyNames()) {
				if (k.startsWith("kd.param.")) {
					m.put(k.substring("kd.param.".length()), System.getProperty(k));
				}
			}
		} else {
			for (String key : param.getSearchKeySet()) {
				String v = System.getProperty("kd.param." + key);
				if (v != null) {
					m.put(key, v);
				}
			}
		}
		return m;
	}
}
