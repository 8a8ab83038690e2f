// Stand-in for the host platform: a logger.
package kd.bos.logging;

public interface Log {
	void debug(String fmt, Object... args);

	void info(String msg);

	void warn(String msg);

	void error(String msg);

	void error(Throwable t);

	void error(String msg, Throwable t);
}
