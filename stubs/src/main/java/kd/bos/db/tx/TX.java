// Stand-in for the host platform: REQUIRED transactions; nested scopes join the outer one (one connection per thread).
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;

public class TX {
	private static final class State {
		Connection conn;
		int depth;
		boolean rollback;
	}

	private static final ThreadLocal<State> CURRENT = new ThreadLocal<>();

	public static TXHandle required() {
		State s = CURRENT.get();
		if (s == null) {
			s = new State();
			s.conn = DB.openConnection();
			try {
				s.conn.setAutoCommit(false);
			} catch (SQLException e) {
				throw DB.wrap(e, "begin transaction");
			}
			CURRENT.set(s);
		}
		s.depth++;
		return new TXHandle();
	}

	/** The connection of the running transaction of this thread, or null. */
	public static Connection currentConnection() {
		State s = CURRENT.get();
		return s == null ? null : s.conn;
	}

	static void leave(boolean rollback) {
		State s = CURRENT.get();
		if (s == null) {
			return;
		}
		s.rollback |= rollback;
		if (--s.depth > 0) {
			return;
		}
		CURRENT.remove();
		try {
			if (s.rollback) {
				s.conn.rollback();
			} else {
				s.conn.commit();
			}
		} catch (SQLException e) {
			throw DB.wrap(e, "commit");
		} finally {
			try {
				s.conn.close();
			} catch (SQLException e) {
				// closing a finished connection
			}
		}
	}
}
