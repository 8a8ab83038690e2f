// Stand-in for the host platform: reads view files /forms/<id>.json (forms and entities) from the classpath.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class ViewRegistry {
	private static final Map<String, JSONObject> VIEWS = new ConcurrentHashMap<>();

	/** The view with this id, or null when there is no view file. */
	public static JSONObject get(String id) {
		if (id == null || id.isEmpty()) {
			return null;
		}
		JSONObject v = VIEWS.get(id);
		if (v != null) {
			return v;
		}
		try (InputStream in = ViewRegistry.class.getResourceAsStream("/forms/" + id + ".json")) {
			if (in == null) {
				return null;
			}
			v = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IllegalStateException("cannot read view " + id, e);
		}
		VIEWS.put(id, v);
		return v;
	}

	/** The view that describes entity {@code entity} (a list view leads to its entity's view). */
	public static JSONObject entityView(String entity) {
		JSONObject v = get(entity);
		if (v != null && "list".equals(v.getString("kind"))) {
			String e = v.getString("entity");
			if (e != null && !e.equals(entity)) {
				return get(e);
			}
		}
		return v;
	}
}
