// Stand-in for the host platform: the ORM engine over the stand-in database (entity view -> table, field x -> column fx).
package kd.bos.orm;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.ValueConverter;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.metadata.DataEntityProperty;
import kd.bos.dataentity.metadata.DataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;

public final class EntityStore {
	private EntityStore() {
	}

	private static String table(DataEntityType t) {
		if (t.getAlias() == null || t.getAlias().isEmpty()) {
			throw new OrmException("entity " + t.getName() + " has no table (no view file with a table)");
		}
		return t.getAlias();
	}

	private static String column(DataEntityType t, String name) {
		DataEntityProperty p = t.findProperty(name);
		return p != null ? p.getAlias() : "f" + name.toLowerCase(Locale.ENGLISH);
	}

	/** Value as stored in a column: a boolean field's value as '0'/'1'; other kinds are converted when DB binds them. */
	private static Object dbValue(DataEntityProperty p, Object v) {
		return v != null && p != null && "boolean".equals(p.getType()) ? (ValueConverter.toBool(v) ? "1" : "0") : v;
	}

	private static QFilter.Resolver resolver(DataEntityType t) {
		return (prop, cp, value, params) -> {
			String col;
			DataEntityProperty p;
			int dot = prop.indexOf('.');
			if (dot > 0 && !"id".equalsIgnoreCase(prop.substring(dot + 1))) {
				// a field of the referenced entity: sub query on its table
				DataEntityProperty ref = t.findProperty(prop.substring(0, dot));
				DataEntityType rt = DataEntityType.get(ref != null && ref.getRefEntity() != null ? ref.getRefEntity() : prop.substring(0, dot));
				String sub = resolver(rt).condition(prop.substring(dot + 1), cp, value, params);
				return column(t, prop.substring(0, dot)) + " IN (SELECT fid FROM " + table(rt) + " WHERE " + sub + ")";
			}
			String name = dot > 0 ? prop.substring(0, dot) : prop;
			p = t.findProperty(name);
			col = column(t, name);
			switch (cp) {
			case "in":
			case "not in": {
				List<Object> vs = QFilter.values(value);
				if (vs.isEmpty()) {
					return "in".equals(cp) ? "1=0" : "1=1";
				}
				StringBuilder sb = new StringBuilder(col).append("in".equals(cp) ? " IN (" : " NOT IN (");
				for (int i = 0; i < vs.size(); i++) {
					sb.append(i == 0 ? "?" : ",?");
					params.add(dbValue(p, vs.get(i)));
				}
				return sb.append(')').toString();
			}
			case "is null":
			case "is not null":
				return col + " " + cp.toUpperCase(Locale.ENGLISH);
			case "=":
			case "!=":
			case "<>":
			case ">":
			case "<":
			case ">=":
			case "<=":
			case "like":
			case "not like":
				if (value == null) {
					return col + ("=".equals(cp) ? " IS NULL" : " IS NOT NULL");
				}
				params.add(dbValue(p, value));
				return col + " " + ("!=".equals(cp) ? "<>" : cp.toUpperCase(Locale.ENGLISH)) + " ?";
			default:
				throw new OrmException("unsupported filter operator: " + cp);
			}
		};
	}

	/** Selected names: the given list, or every field (not entries) when blank or "*". */
	private static List<String> selectNames(DataEntityType t, String fields) {
		List<String> names = new ArrayList<>();
		if (fields == null || fields.trim().isEmpty() || "*".equals(fields.trim())) {
			for (DataEntityProperty p : t.getProperties()) {
				if (!p.isEntry()) {
					names.add(p.getName());
				}
			}
		} else {
			for (String f : fields.split(",")) {
				if (!f.trim().isEmpty()) {
					names.add(f.trim());
				}
			}
		}
		return names;
	}

	public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
		DataEntityType t = DataEntityType.get(entity);
		String table = table(t);
		Set<String> cols = DB.getColumns(table);
		List<String> names = selectNames(t, fields);
		Map<String, String> colOf = new LinkedHashMap<>();
		StringBuilder sql = new StringBuilder("SELECT fid");
		for (String n : names) {
			String base = n.contains(".") ? n.substring(0, n.indexOf('.')) : n;
			String c = column(t, base);
			if (cols.contains(c.toLowerCase(Locale.ENGLISH))) {
				colOf.put(n, c);
				sql.append(", ").append(c);
			}
		}
		sql.append(" FROM ").append(table);
		List<Object> params = new ArrayList<>();
		String where = QFilter.toSql(filters, resolver(t), params);
		if (where != null) {
			sql.append(" WHERE ").append(where);
		}
		String order = orderBy(t, cols, orderBy);
		if (order != null) {
			sql.append(" ORDER BY ").append(order);
		}
		if (top > 0) {
			sql.append(" LIMIT ").append(top);
		}
		List<Object[]> rows = DB.query(DBRoute.basedata, sql.toString(), params.toArray(), rs -> readRows(rs));
		DynamicObjectCollection result = new DynamicObjectCollection(t);
		Set<String> colsL = null;
		for (Object[] row : rows) {
			DynamicObject o = new DynamicObject(t);
			o.set("id", row[0]);
			int i = 1;
			for (String n : names) {
				Object v = colOf.containsKey(n) ? row[i++] : null;
				DataEntityProperty p = t.findProperty(n);
				if (n.contains(".")) {
					String base = n.substring(0, n.indexOf('.'));
					String sub = n.substring(n.indexOf('.') + 1);
					DataEntityProperty bp = t.findProperty(base);
					if (!"id".equalsIgnoreCase(sub) && v != null) {
						DynamicObject ref = ValueConverter.toRef(bp != null ? bp.getRefEntity() : base, v);
						v = ref == null ? null : ref.get(sub);
					}
					o.set(n, v);
				} else if (p != null && p.isLocale()) {
					if (colsL == null) {
						colsL = DB.getColumns(table + "_l");
					}
					o.set(n, readLocale(table, colsL, p.getAlias(), row[0], v));
				} else {
					o.set(n, v);
				}
			}
			result.add(o);
		}
		return result;
	}

	private static LocaleString readLocale(String table, Set<String> colsL, String col, Object id, Object mainValue) {
		LocaleString ls = new LocaleString();
		if (colsL.contains(col.toLowerCase(Locale.ENGLISH))) {
			DB.query(DBRoute.basedata, "SELECT flocaleid, " + col + " FROM " + table + "_l WHERE fid=?", new Object[] { id }, rs -> {
				while (rs.next()) {
					if (rs.getString(2) != null) {
						ls.put(rs.getString(1), rs.getString(2));
					}
				}
				return null;
			});
		}
		if (mainValue != null && !ls.containsKey(Lang.get().toString())) {
			ls.put(Lang.get().toString(), mainValue.toString());
		}
		return ls.isEmpty() && mainValue == null ? null : ls;
	}

	private static List<Object[]> readRows(ResultSet rs) throws Exception {
		List<Object[]> rows = new ArrayList<>();
		ResultSetMetaData md = rs.getMetaData();
		while (rs.next()) {
			Object[] row = new Object[md.getColumnCount()];
			for (int i = 0; i < row.length; i++) {
				Object v = rs.getObject(i + 1);
				if (v instanceof java.sql.Clob) {
					java.sql.Clob c = (java.sql.Clob) v;
					v = c.getSubString(1, (int) c.length());
				} else if (v instanceof java.sql.Blob) {
					java.sql.Blob b = (java.sql.Blob) v;
					v = b.getBytes(1, (int) b.length());
				}
				row[i] = v;
			}
			rows.add(row);
		}
		return rows;
	}

	private static String orderBy(DataEntityType t, Set<String> cols, String orderBy) {
		if (orderBy == null || orderBy.trim().isEmpty()) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (String part : orderBy.split(",")) {
			String[] w = part.trim().split("\\s+");
			String c = column(t, w[0]);
			if (!cols.contains(c.toLowerCase(Locale.ENGLISH))) {
				continue;
			}
			sb.append(sb.length() == 0 ? "" : ", ").append(c);
			if (w.length > 1 && "desc".equalsIgnoreCase(w[1])) {
				sb.append(" DESC");
			}
		}
		return sb.length() == 0 ? null : sb.toString();
	}

	public static boolean exists(String entity, QFilter[] filters) {
		return !query(entity, "id", filters, null, 1).isEmpty();
	}

	/** Inserts or updates the object by its pk (a new long/string id when it has none). */
	public static void save(DynamicObject o) {
		DataEntityType t = o.getDataEntityType();
		String table = table(t);
		Set<String> cols = DB.getColumns(table);
		Object pk = o.getPkValue();
		if (pk == null || "".equals(pk.toString().trim()) || "0".equals(pk.toString())) {
			DataEntityProperty idp = t.findProperty("id");
			o.set("id", idp == null || "long".equals(idp.getType()) ? (Object) DB.genLongId(table) : DB.genStringId(table));
			pk = o.getPkValue();
		}
		Object id = pk;
		List<String> setCols = new ArrayList<>();
		List<Object> vals = new ArrayList<>();
		List<DataEntityProperty> locales = new ArrayList<>();
		for (String n : o.getPropertyNames()) {
			DataEntityProperty p = t.findProperty(n);
			if (p != null && p.isEntry() || "id".equalsIgnoreCase(n) || !o.isValueSet(n)) {
				continue;
			}
			if (p != null && p.isLocale()) {
				locales.add(p);
			}
			String c = column(t, n);
			if (cols.contains(c.toLowerCase(Locale.ENGLISH))) {
				setCols.add(c);
				vals.add(dbValue(p, o.get(n)));
			}
		}
		// one upsert: an existing row gets the set columns, a new one the defaults for the rest
		setCols.add(0, "fid");
		vals.add(0, id);
		DB.execute(DBRoute.basedata, "MERGE INTO " + table + " (" + String.join(", ", setCols) + ") KEY (fid) VALUES ("
				+ "?, ".repeat(setCols.size() - 1) + "?)", vals.toArray());
		Set<String> colsL = locales.isEmpty() ? null : DB.getColumns(table + "_l");
		for (DataEntityProperty p : locales) {
			Object v = o.get(p.getName());
			if (v instanceof ILocaleString && colsL.contains(p.getAlias().toLowerCase(Locale.ENGLISH))) {
				for (Map.Entry<String, String> e : ((ILocaleString) v).entrySet()) {
					Map<String, Object> m = new LinkedHashMap<>();
					m.put(p.getAlias(), e.getValue());
					upsertLocale(table + "_l", id, e.getKey(), m);
				}
			}
		}
	}

	/** Writes one locale row (fid, flocaleid, columns) of a _l table: update, else insert. */
	public static void upsertLocale(String tableL, Object id, String locale, Map<String, Object> values) {
		List<Object> vals = new ArrayList<>(values.values());
		vals.add(id);
		vals.add(locale);
		boolean done = DB.execute(DBRoute.basedata,
				"UPDATE " + tableL + " SET " + String.join("=?, ", values.keySet()) + "=? WHERE fid=? AND flocaleid=?", vals.toArray());
		if (!done) {
			List<String> cs = new ArrayList<>(values.keySet());
			List<Object> iv = new ArrayList<>(values.values());
			cs.add("fid");
			iv.add(id);
			cs.add("flocaleid");
			iv.add(locale);
			if (DB.getColumns(tableL).contains("fpkid")) {
				cs.add("fpkid");
				iv.add(DB.genStringId(tableL));
			}
			DB.execute(DBRoute.basedata, "INSERT INTO " + tableL + " (" + String.join(", ", cs) + ") VALUES ("
					+ "?, ".repeat(cs.size() - 1) + "?)", iv.toArray());
		}
	}

	public static int delete(String entity, Object[] pks) {
		DataEntityType t = DataEntityType.get(entity);
		String table = table(t);
		if (pks == null || pks.length == 0) {
			return 0;
		}
		String in = "?, ".repeat(pks.length - 1) + "?";
		int n = DB.query(DBRoute.basedata, "SELECT COUNT(*) FROM " + table + " WHERE fid IN (" + in + ")", pks, rs -> rs.next() ? rs.getInt(1) : 0);
		DB.execute(DBRoute.basedata, "DELETE FROM " + table + " WHERE fid IN (" + in + ")", pks);
		if (!DB.getColumns(table + "_l").isEmpty()) {
			DB.execute(DBRoute.basedata, "DELETE FROM " + table + "_l WHERE fid IN (" + in + ")", pks);
		}
		return n;
	}

	public static int delete(String entity, QFilter[] filters) {
		List<Object> pks = new ArrayList<>();
		for (DynamicObject o : query(entity, "id", filters, null, 0)) {
			pks.add(o.getPkValue());
		}
		return delete(entity, pks.toArray());
	}
}
