// Stand-in for the host platform: an in-process cache region with entry timeout and size limit (oldest entries go first).
package kd.bos.cache;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class LocalMemoryCache {
	private final long timeoutMillis;
	private final int maxSize;
	private final Map<String, Object[]> entries = new LinkedHashMap<>();

	public LocalMemoryCache(CacheConfigInfo config) {
		this.timeoutMillis = config == null || config.getTimeout() <= 0 ? 0 : config.getTimeout() * 1000L;
		this.maxSize = config == null ? 0 : config.getMaxMemSize();
	}

	public synchronized Object get(String key) {
		Object[] e = entries.get(key);
		if (e == null) {
			return null;
		}
		if (timeoutMillis > 0 && System.currentTimeMillis() > (Long) e[1]) {
			entries.remove(key);
			return null;
		}
		return e[0];
	}

	public synchronized void put(String key, Object value) {
		entries.remove(key);
		entries.put(key, new Object[] { value, System.currentTimeMillis() + timeoutMillis });
		if (maxSize > 0 && entries.size() > maxSize) {
			Iterator<String> it = entries.keySet().iterator();
			it.next();
			it.remove();
		}
	}

	public synchronized void remove(String... keys) {
		for (String k : keys) {
			entries.remove(k);
		}
	}

	public synchronized void clear() {
		entries.clear();
	}
}
