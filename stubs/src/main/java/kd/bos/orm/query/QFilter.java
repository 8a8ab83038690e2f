// Stand-in for the host platform: a query condition turned into a parameterised WHERE; or changes the receiver and returns it.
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
	private final List<QFilter> ors = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp == null ? "=" : cp.trim().toLowerCase(Locale.ENGLISH);
		this.value = value;
	}

	public QFilter or(QFilter other) {
		if (other != null) {
			ors.add(other);
		}
		return this;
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

	private String toSql(Resolver r, List<Object> params) {
		String sql = r.condition(property, cp, value, params);
		for (QFilter o : ors) {
			sql = "(" + sql + " OR " + o.toSql(r, params) + ")";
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
		for (QFilter o : ors) {
			sb.insert(0, "(").append(" OR ").append(o).append(")");
		}
		return sb.toString();
	}
}
