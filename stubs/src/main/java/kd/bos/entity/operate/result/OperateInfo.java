// Stand-in for the host platform: an operation error for one bill.
package kd.bos.entity.operate.result;

public class OperateInfo implements IOperateInfo {
	private final String message;
	private final Object pkValue;

	public OperateInfo(String message, Object pkValue) {
		this.message = message;
		this.pkValue = pkValue;
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public Object getPkValue() {
		return pkValue;
	}

	@Override
	public String toString() {
		return pkValue + ": " + message;
	}
}
