// Stand-in for the host platform: emptiness check for any value.
package kd.bos.dataentity.utils;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.ViewRegistry;
import kd.bos.servicehelper.QueryServiceHelper;

public class ObjectUtils {
	public static boolean isEmpty(Object o) {
		if (o == null) {
			return true;
		}
		if (o instanceof CharSequence) {
			return ((CharSequence) o).length() == 0;
		}
		if (o instanceof Collection) {
			return ((Collection<?>) o).isEmpty();
		}
		if (o instanceof DynamicObject) {
			// a reference whose row is not stored (any more) is empty
			DynamicObject d = (DynamicObject) o;
			return ViewRegistry.entityView(d.getEntityName()) != null && !QueryServiceHelper.exists(d.getEntityName(), d.getPkValue());
		}
		if (o instanceof Map) {
			return ((Map<?, ?>) o).isEmpty();
		}
		return o.getClass().isArray() && Array.getLength(o) == 0;
	}
}
