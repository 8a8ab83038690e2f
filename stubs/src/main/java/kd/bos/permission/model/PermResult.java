// Stand-in for the host platform: result of a permission service call.
package kd.bos.permission.model;

public class PermResult {
	private final boolean ok;

	public PermResult(boolean ok) {
		this.ok = ok;
	}

	public boolean isOk() {
		return ok;
	}
}
