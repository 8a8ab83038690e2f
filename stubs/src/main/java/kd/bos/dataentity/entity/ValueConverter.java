// Stand-in for the host platform: value coercion between field types (e.g. boolean stored as '0'/'1', numeric strings as long).
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.metadata.DataEntityProperty;
import kd.bos.host.ViewRegistry;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class ValueConverter {
	private ValueConverter() {
	}

	public static String toStr(Object v) {
		if (v == null) {
			return null;
		}
		if (v instanceof ILocaleString) {
			return ((ILocaleString) v).getLocaleValue();
		}
		if (v instanceof DynamicObject) {
			Object pk = ((DynamicObject) v).getPkValue();
			return pk == null ? null : pk.toString();
		}
		if (v instanceof BigDecimal) {
			return ((BigDecimal) v).toPlainString();
		}
		return v.toString();
	}

	public static long toLong(Object v) {
		if (v == null) {
			return 0L;
		}
		if (v instanceof Number) {
			return ((Number) v).longValue();
		}
		if (v instanceof Boolean) {
			return (Boolean) v ? 1L : 0L;
		}
		if (v instanceof DynamicObject) {
			return toLong(((DynamicObject) v).getPkValue());
		}
		if (v instanceof Date) {
			return ((Date) v).getTime();
		}
		String s = toStr(v).trim();
		if (s.isEmpty()) {
			return 0L;
		}
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			return new BigDecimal(s).longValue();
		}
	}

	public static boolean toBool(Object v) {
		if (v == null) {
			return false;
		}
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		if (v instanceof Number) {
			return ((Number) v).doubleValue() != 0;
		}
		String s = toStr(v).trim();
		return "1".equals(s) || "true".equalsIgnoreCase(s);
	}

	public static BigDecimal toDecimal(Object v) {
		if (v == null) {
			return BigDecimal.ZERO;
		}
		if (v instanceof BigDecimal) {
			return (BigDecimal) v;
		}
		if (v instanceof Number) {
			return new BigDecimal(v.toString());
		}
		if (v instanceof Boolean) {
			return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		String s = toStr(v).trim();
		return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
	}

	public static Date toDate(Object v) {
		if (v == null || v instanceof Date) {
			return (Date) v;
		}
		if (v instanceof Number) {
			return new Date(((Number) v).longValue());
		}
		if (v instanceof java.time.temporal.TemporalAccessor) {
			return java.sql.Timestamp.valueOf(java.time.LocalDateTime.from((java.time.temporal.TemporalAccessor) v));
		}
		String s = v.toString().trim();
		if (s.isEmpty()) {
			return null;
		}
		for (String f : new String[] { "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" }) {
			try {
				return new SimpleDateFormat(f).parse(s);
			} catch (ParseException e) {
				// next format
			}
		}
		throw new IllegalArgumentException("not a date: " + s);
	}

	/** Converts a value to the type of the property; untyped properties keep the value as given. */
	public static Object coerce(DataEntityProperty p, Object v) {
		if (p == null) {
			return v;
		}
		switch (p.getType()) {
		case "long":
			return v == null || "".equals(v) ? null : toLong(v);
		case "int":
			return v == null || "".equals(v) ? null : (int) toLong(v);
		case "decimal":
			return v == null || "".equals(v) ? null : toDecimal(v);
		case "boolean":
			return toBool(v);
		case "date":
			return toDate(v);
		case "localetext":
			if (v == null || v instanceof LocaleString) {
				return v;
			}
			if (v instanceof java.util.Map) {
				LocaleString ls = new LocaleString();
				((java.util.Map<?, ?>) v).forEach((k, x) -> ls.put(String.valueOf(k), x == null ? null : x.toString()));
				return ls;
			}
			return new LocaleString(toStr(v));
		case "basedata":
			return toRef(p.getRefEntity(), v);
		case "entry":
			return v;
		default:
			return toStr(v);
		}
	}

	/** A reference value: the referenced row when its entity has a view, else an object holding only the id. */
	public static DynamicObject toRef(String refEntity, Object v) {
		if (v == null || v instanceof DynamicObject) {
			return (DynamicObject) v;
		}
		String s = toStr(v).trim();
		if (s.isEmpty() || "0".equals(s)) {
			return null;
		}
		if (refEntity != null && ViewRegistry.entityView(refEntity) != null) {
			DynamicObject o = BusinessDataServiceHelper.loadSingle(v, refEntity);
			if (o != null) {
				return o;
			}
		}
		DynamicObject o = new DynamicObject(refEntity == null ? "" : refEntity);
		o.set("id", v instanceof Number ? v : idValue(s));
		return o;
	}

	private static Object idValue(String s) {
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			return s;
		}
	}
}
