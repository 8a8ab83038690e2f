// Stand-in for the host platform: runs SQL over JDBC on H2 (url kd.dbUrl); the first connection runs /schema.sql and /host-schema.sql.
package kd.bos.db;

import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.ValueConverter;
import kd.bos.db.tx.TX;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class DB {
	private static final String DEFAULT_URL = "jdbc:h2:mem:kdhost;DB_CLOSE_DELAY=-1";
	private static final Set<String> INITIALIZED = ConcurrentHashMap.newKeySet();
	private static final Map<String, Set<String>> COLUMNS = new ConcurrentHashMap<>();
	private static final AtomicLong SEQ = new AtomicLong(System.currentTimeMillis() * 100);

	private static String url() {
		return System.getProperty("kd.dbUrl", DEFAULT_URL);
	}

	/** A new connection (autocommit on) to the stand-in database; creates the tables on first use. */
	public static Connection openConnection() {
		String url = url();
		try {
			Connection c = DriverManager.getConnection(url, "sa", "");
			if (!INITIALIZED.contains(url)) {
				synchronized (DB.class) {
					if (!INITIALIZED.contains(url)) {
						runScript(c, "/schema.sql");
						runScript(c, "/host-schema.sql");
						INITIALIZED.add(url);
					}
				}
			}
			return c;
		} catch (SQLException e) {
			throw wrap(e, url);
		}
	}

	private static void runScript(Connection c, String resource) throws SQLException {
		try (InputStream in = DB.class.getResourceAsStream(resource)) {
			if (in == null) {
				return;
			}
			StringBuilder stmt = new StringBuilder();
			for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\r?\n")) {
				if (line.trim().startsWith("--")) {
					continue;
				}
				stmt.append(line).append('\n');
				if (line.trim().endsWith(";")) {
					exec(c, stmt);
				}
			}
			exec(c, stmt);
		} catch (java.io.IOException e) {
			throw new SQLException("cannot read " + resource, e);
		}
	}

	private static void exec(Connection c, StringBuilder stmt) throws SQLException {
		String sql = stmt.toString().trim();
		stmt.setLength(0);
		if (sql.endsWith(";")) {
			sql = sql.substring(0, sql.length() - 1);
		}
		if (!sql.isEmpty()) {
			try (Statement st = c.createStatement()) {
				st.execute(sql);
			}
		}
	}

	/** Drops every table of the initialized databases; the next connection creates them again. */
	public static synchronized void reset() {
		for (String url : INITIALIZED) {
			try (Connection c = DriverManager.getConnection(url, "sa", ""); Statement st = c.createStatement()) {
				st.execute("DROP ALL OBJECTS");
			} catch (SQLException e) {
				throw wrap(e, "DROP ALL OBJECTS");
			}
		}
		INITIALIZED.clear();
		COLUMNS.clear();
	}

	private interface Work<T> {
		T run(Connection c) throws Exception;
	}

	private static <T> T withConnection(String sql, Work<T> work) {
		Connection tx = TX.currentConnection();
		try {
			if (tx != null) {
				return work.run(tx);
			}
			try (Connection c = openConnection()) {
				return work.run(c);
			}
		} catch (SQLException e) {
			throw wrap(e, sql);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.sQL, e + " [" + sql + "]");
		}
	}

	public static KDException wrap(SQLException e, String sql) {
		return new KDException(e, BosErrorCode.sQL, e.getMessage() + " [" + sql + "]");
	}

	/**
	 * In this stub, every DBRoute argument is ignored. query, execute and executeBatch all run on
	 * the one H2 database named by kd.dbUrl, which is in memory by default, so rows written under
	 * one route are seen under any other. The platform's DB chooses the database from the route.
	 */
	public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
		return withConnection(sql, c -> {
			try (PreparedStatement ps = c.prepareStatement(sql)) {
				bind(ps, params);
				try (ResultSet rs = ps.executeQuery()) {
					return handler.handle(rs);
				}
			}
		});
	}

	public static <T> T query(DBRoute route, SqlBuilder sb, ResultSetHandler<T> handler) {
		return query(route, sb.getSQL(), sb.getParams(), handler);
	}

	/** Runs a statement; returns true when it changed at least one row. */
	public static boolean execute(DBRoute route, String sql, Object[] params) {
		return withConnection(sql, c -> {
			try (PreparedStatement ps = c.prepareStatement(sql)) {
				bind(ps, params);
				ps.execute();
				return ps.getUpdateCount() > 0;
			}
		});
	}

	public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramRows) {
		return withConnection(sql, c -> {
			try (PreparedStatement ps = c.prepareStatement(sql)) {
				for (Object[] row : paramRows) {
					bind(ps, row);
					ps.addBatch();
				}
				return ps.executeBatch();
			}
		});
	}

	public static long genLongId(String tableName) {
		return SEQ.incrementAndGet();
	}

	public static String genStringId(String tableName) {
		return Long.toString(SEQ.incrementAndGet(), 36).toUpperCase(Locale.ENGLISH);
	}

	/** Lower-case column names of a table (empty when the table does not exist). */
	public static Set<String> getColumns(String table) {
		String key = url() + "|" + table.toLowerCase(Locale.ENGLISH);
		Set<String> cols = COLUMNS.get(key);
		if (cols == null) {
			cols = query(DBRoute.basedata,
					"select column_name from information_schema.columns where lower(table_name)=? and table_schema='PUBLIC'",
					new Object[] { table.toLowerCase(Locale.ENGLISH) }, rs -> {
						Set<String> s = new HashSet<>();
						while (rs.next()) {
							s.add(rs.getString(1).toLowerCase(Locale.ENGLISH));
						}
						return s;
					});
			COLUMNS.put(key, cols);
		}
		return cols;
	}

	private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
		if (params == null) {
			return;
		}
		for (int i = 0; i < params.length; i++) {
			Object p = params[i];
			if (p instanceof kd.bos.dataentity.SqlParameter) {
				kd.bos.dataentity.SqlParameter sp = (kd.bos.dataentity.SqlParameter) p;
				bindTyped(ps, i + 1, sp.getDbType(), sp.getValue());
			} else {
				bindPlain(ps, i + 1, p);
			}
		}
	}

	private static void bindPlain(PreparedStatement ps, int i, Object v) throws SQLException {
		if (v instanceof java.util.Date && !(v instanceof java.sql.Date)) {
			ps.setTimestamp(i, new Timestamp(((java.util.Date) v).getTime()));
		} else if (v instanceof Boolean) {
			ps.setString(i, (Boolean) v ? "1" : "0");
		} else if (v instanceof ILocaleString) {
			ps.setString(i, ((ILocaleString) v).getLocaleValue());
		} else if (v instanceof DynamicObject) {
			ps.setObject(i, ((DynamicObject) v).getPkValue());
		} else if (v instanceof Enum) {
			ps.setString(i, ((Enum<?>) v).name());
		} else if (v instanceof Character) {
			ps.setString(i, v.toString());
		} else {
			ps.setObject(i, v);
		}
	}

	private static void bindTyped(PreparedStatement ps, int i, int type, Object v) throws SQLException {
		if (v == null) {
			ps.setNull(i, type == 0 ? Types.NULL : type);
			return;
		}
		switch (type) {
		case Types.BIGINT:
		case Types.INTEGER:
		case Types.SMALLINT:
		case Types.TINYINT:
			if (v instanceof String && ((String) v).trim().isEmpty()) {
				ps.setNull(i, type);
			} else {
				ps.setLong(i, ValueConverter.toLong(v));
			}
			break;
		case Types.DECIMAL:
		case Types.NUMERIC:
		case Types.DOUBLE:
		case Types.FLOAT:
			ps.setBigDecimal(i, v instanceof BigDecimal ? (BigDecimal) v : ValueConverter.toDecimal(v));
			break;
		case Types.DATE:
		case Types.TIMESTAMP:
		case Types.TIME:
			ps.setTimestamp(i, new Timestamp(ValueConverter.toDate(v).getTime()));
			break;
		case Types.BLOB:
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
			if (v instanceof byte[]) {
				ps.setBytes(i, (byte[]) v);
			} else if (v instanceof InputStream) {
				ps.setBinaryStream(i, (InputStream) v);
			} else {
				ps.setBytes(i, v.toString().getBytes(StandardCharsets.UTF_8));
			}
			break;
		case Types.BOOLEAN:
		case Types.BIT:
			ps.setBoolean(i, ValueConverter.toBool(v));
			break;
		case Types.VARCHAR:
		case Types.NVARCHAR:
		case Types.CHAR:
		case Types.NCHAR:
		case Types.LONGVARCHAR:
		case Types.LONGNVARCHAR:
		case Types.CLOB:
		case Types.NCLOB:
			if (v instanceof java.util.Date) {
				ps.setTimestamp(i, new Timestamp(((java.util.Date) v).getTime()));
			} else if (v instanceof Boolean) {
				ps.setString(i, (Boolean) v ? "1" : "0");
			} else {
				ps.setString(i, ValueConverter.toStr(v));
			}
			break;
		default:
			bindPlain(ps, i, v);
		}
	}
}
