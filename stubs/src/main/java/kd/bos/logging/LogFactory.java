// Stand-in for the host platform: loggers writing to stderr with the level (debug only when kd.logDebug=true).
package kd.bos.logging;

public class LogFactory {
	public static Log getLog(Class<?> c) {
		return new StdErrLog(c.getName());
	}

	private static final class StdErrLog implements Log {
		private final String name;

		StdErrLog(String name) {
			this.name = name;
		}

		private void out(String level, String msg, Throwable t) {
			System.err.println("[" + level + "] " + name + " - " + msg);
			if (t != null) {
				t.printStackTrace();
			}
		}

		private static String fill(String fmt, Object... args) {
			if (fmt == null || args == null) {
				return fmt;
			}
			StringBuilder sb = new StringBuilder();
			int from = 0;
			for (Object a : args) {
				int i = fmt.indexOf("{}", from);
				if (i < 0) {
					break;
				}
				sb.append(fmt, from, i).append(a);
				from = i + 2;
			}
			return sb.append(fmt.substring(from)).toString();
		}

		@Override
		public void debug(String fmt, Object... args) {
			if (Boolean.getBoolean("kd.logDebug")) {
				out("DEBUG", fill(fmt, args), null);
			}
		}

		@Override
		public void info(String msg) {
			out("INFO", msg, null);
		}

		@Override
		public void warn(String msg) {
			out("WARN", msg, null);
		}

		@Override
		public void error(String msg) {
			out("ERROR", msg, null);
		}

		@Override
		public void error(Throwable t) {
			out("ERROR", String.valueOf(t), t);
		}

		@Override
		public void error(String msg, Throwable t) {
			out("ERROR", msg, t);
		}
	}
}
