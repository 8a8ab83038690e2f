// Stand-in for the host platform: numeric check (digits only; null or empty is not numeric).
package kd.bos.util;

public class StringUtils {
	public static boolean isNumeric(String s) {
		if (s == null || s.isEmpty()) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) < '0' || s.charAt(i) > '9') {
				return false;
			}
		}
		return true;
	}
}
