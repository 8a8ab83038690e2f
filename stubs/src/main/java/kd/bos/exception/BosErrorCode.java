// Stand-in for the host platform: common error codes.
package kd.bos.exception;

public class BosErrorCode {
	public static final ErrorCode sQL = new ErrorCode("bos.sql", "SQL error: %s");
}
