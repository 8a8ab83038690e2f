// Stand-in for the host platform: loads classes by name and keeps them.
package kd.bos.dataentity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TypesContainer {
	private static final Map<String, Class<?>> TYPES = new ConcurrentHashMap<>();

	public static Class<?> getOrRegister(String className) {
		Class<?> c = TYPES.get(className);
		if (c == null) {
			try {
				c = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException("class not found: " + className, e);
			}
			TYPES.put(className, c);
		}
		return c;
	}
}
