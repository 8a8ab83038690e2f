// Stand-in for the host platform: entity type of an ORM bean (DataEntityTypeAttribute + bean getters).
package kd.bos.dataentity.utils;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.DataEntityProperty;
import kd.bos.dataentity.metadata.DataEntityPropertyAttribute;
import kd.bos.dataentity.metadata.DataEntityType;
import kd.bos.dataentity.metadata.DataEntityTypeAttribute;
import kd.bos.dataentity.metadata.IDataEntityType;

public class OrmUtils {
	private static final Map<Class<?>, DataEntityType> TYPES = new ConcurrentHashMap<>();

	public static IDataEntityType getDataEntityType(Class<?> beanClass) {
		return TYPES.computeIfAbsent(beanClass, OrmUtils::build);
	}

	private static DataEntityType build(Class<?> c) {
		DataEntityTypeAttribute a = c.getAnnotation(DataEntityTypeAttribute.class);
		String name = a != null ? a.name() : c.getSimpleName();
		String table = a != null && !a.tableName().isEmpty() ? a.tableName() : null;
		DataEntityType t = new DataEntityType(name, table);
		BeanInfo info;
		try {
			info = Introspector.getBeanInfo(c, Object.class);
		} catch (IntrospectionException e) {
			throw new IllegalArgumentException(e);
		}
		for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
			if (pd.getReadMethod() == null) {
				continue;
			}
			DataEntityPropertyAttribute pa = pd.getReadMethod().getAnnotation(DataEntityPropertyAttribute.class);
			t.add(new DataEntityProperty(pd.getName(), typeOf(pd.getPropertyType()), null, pa != null ? pa.alias() : null));
		}
		return t;
	}

	private static String typeOf(Class<?> c) {
		if (c == long.class || c == Long.class) {
			return "long";
		}
		if (c == int.class || c == Integer.class) {
			return "int";
		}
		if (c == boolean.class || c == Boolean.class) {
			return "boolean";
		}
		if (BigDecimal.class.isAssignableFrom(c)) {
			return "decimal";
		}
		if (Date.class.isAssignableFrom(c)) {
			return "date";
		}
		return ILocaleString.class.isAssignableFrom(c) ? "localetext" : "text";
	}
}
