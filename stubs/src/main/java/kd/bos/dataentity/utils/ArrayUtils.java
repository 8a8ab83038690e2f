// Stand-in for the host platform: array helpers.
package kd.bos.dataentity.utils;

import java.util.Objects;

public class ArrayUtils {
	public static boolean contains(Object[] arr, Object v) {
		if (arr != null) {
			for (Object o : arr) {
				if (Objects.equals(o, v)) {
					return true;
				}
			}
		}
		return false;
	}
}
