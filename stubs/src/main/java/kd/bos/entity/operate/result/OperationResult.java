// Stand-in for the host platform: the result of an operation (succeeded pks, bill count, errors).
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
	private final List<Object> successPkIds = new ArrayList<>();
	private final List<IOperateInfo> errors = new ArrayList<>();
	private int billCount;
	private boolean showMessage = true;

	/** True when no bill failed. */
	public boolean isSuccess() {
		return errors.isEmpty();
	}

	public List<Object> getSuccessPkIds() {
		return successPkIds;
	}

	public List<IOperateInfo> getAllErrorOrValidateInfo() {
		return errors;
	}

	public int getBillCount() {
		return billCount;
	}

	public void setBillCount(int billCount) {
		this.billCount = billCount;
	}

	public boolean isShowMessage() {
		return showMessage;
	}

	public void setShowMessage(boolean showMessage) {
		this.showMessage = showMessage;
	}

	@Override
	public String toString() {
		return "success=" + successPkIds + " of " + billCount + (errors.isEmpty() ? "" : " errors=" + errors);
	}
}
