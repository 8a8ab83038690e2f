// Stand-in for the host platform: builds SQL text with its parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {
	private final StringBuilder sql = new StringBuilder();
	private final List<Object> params = new ArrayList<>();

	public SqlBuilder append(String text, Object... values) {
		sql.append(text);
		Collections.addAll(params, values);
		return this;
	}

	/** Appends {@code column IN (?,?,..)}; an empty list gives a false condition. */
	public SqlBuilder appendIn(String column, Collection<?> values) {
		if (values == null || values.isEmpty()) {
			sql.append(" 1=0 ");
			return this;
		}
		sql.append(' ').append(column).append(" IN (");
		int i = 0;
		for (Object v : values) {
			sql.append(i++ == 0 ? "?" : ",?");
			params.add(v);
		}
		sql.append(") ");
		return this;
	}

	public String getSQL() {
		return sql.toString();
	}

	public Object[] getParams() {
		return params.toArray();
	}

	@Override
	public String toString() {
		return sql + " " + params;
	}
}
