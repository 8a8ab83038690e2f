// Stand-in for the host platform: a query condition turned into a parameterised WHERE; and/or change the receiver and return it.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class QFilter {
	/** Maps a property name and a value to SQL; supplied by the ORM stand-in. */
	public interface Resolver {
		String condition(String property, String cp, Object value, List<Object> params);
	}

	private final String property;
	private final String cp;
	private final Object value;
	private final List<Object[]> nests = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp == null ? "=" : cp.trim().toLowerCase(Locale.ENGLISH);
		this.value = value;
	}

	public QFilter and(QFilter other) {
		if (other != null) {
			nests.add(new Object[] { "AND", other });
		}
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter or(QFilter other) {
		if (other != null) {
			nests.add(new Object[] { "OR", other });
		}
		return this;
	}

	public QFilter or(String property, String cp, Object value) {
		return or(new QFilter(property, cp, value));
	}

	public String getProperty() {
		return property;
	}

	public String getCP() {
		return cp;
	}

	public Object getValue() {
		return value;
	}

	/** The value of an in / not in filter as a list. */
	public static List<Object> values(Object v) {
		if (v instanceof Collection) {
			return new ArrayList<>((Collection<?>) v);
		}
		if (v instanceof Object[]) {
			return Arrays.asList((Object[]) v);
		}
		if (v != null && v.getClass().isArray()) {
			List<Object> l = new ArrayList<>();
			for (int i = 0; i < java.lang.reflect.Array.getLength(v); i++) {
				l.add(java.lang.reflect.Array.get(v, i));
			}
			return l;
		}
		List<Object> l = new ArrayList<>();
		l.add(v);
		return l;
	}

	public String toSql(Resolver r, List<Object> params) {
		String sql = r.condition(property, cp, value, params);
		for (Object[] n : nests) {
			sql = "(" + sql + " " + n[0] + " " + ((QFilter) n[1]).toSql(r, params) + ")";
		}
		return sql;
	}

	/** The AND of the filters (null entries skipped), or null when there is none. */
	public static String toSql(QFilter[] filters, Resolver r, List<Object> params) {
		StringBuilder sb = new StringBuilder();
		if (filters != null) {
			for (QFilter f : filters) {
				if (f != null) {
					sb.append(sb.length() == 0 ? "" : " AND ").append(f.toSql(r, params));
				}
			}
		}
		return sb.length() == 0 ? null : sb.toString();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(property + " " + cp + " " + value);
		for (Object[] n : nests) {
			sb.insert(0, "(").append(" ").append(n[0]).append(" ").append(n[1]).append(")");
		}
		return sb.toString();
	}
}
