// Stand-in for the host platform: null-safe string checks of the ORM package.
package kd.bos.orm.util;

public class StringUtils {
	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}
}
