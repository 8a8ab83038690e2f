// Stand-in for the host platform: platform exception; the message is the error code's format filled with args.
package kd.bos.exception;

import java.util.IllegalFormatException;

public class KDException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private final transient ErrorCode errorCode;

	public KDException(ErrorCode errorCode, Object... args) {
		this(null, errorCode, args);
	}

	public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
		super(format(errorCode, args), cause);
		this.errorCode = errorCode;
	}

	private static String format(ErrorCode code, Object[] args) {
		String msg = code == null ? null : code.getMessage();
		if (msg == null || args == null || args.length == 0) {
			return msg;
		}
		try {
			return String.format(msg, args);
		} catch (IllegalFormatException e) {
			return msg;
		}
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}
}
