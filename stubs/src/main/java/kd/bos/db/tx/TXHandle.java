// Stand-in for the host platform: a transaction scope; the outermost close commits.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
	private boolean closed;
	private boolean rollback;

	TXHandle() {
	}

	public void markRollback() {
		rollback = true;
	}

	@Override
	public void close() {
		if (!closed) {
			closed = true;
			TX.leave(rollback);
		}
	}
}
