// Stand-in for the host platform: error raised by the ORM stand-in.
package kd.bos.dataentity.exception;

public class OrmException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public OrmException(String message) {
		super(message);
	}
}
