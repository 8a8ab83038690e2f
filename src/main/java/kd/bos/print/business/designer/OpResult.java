/*
 * Collects an operation outcome: success starts as true, error messages pile up in order, and a
 * flag tells whether the data source holds workflow data.
 */
package kd.bos.print.business.designer;

import java.util.ArrayList;
import java.util.List;

/**
 * 操作结果：默认成功，失败时记录错误信息
 */
public class OpResult {
	private boolean success = true;
	private List<String> errMsg = new ArrayList<>(2);
	// 数据源中是否含工作流数据
	private boolean containWf;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public List<String> getErrMsg() {
		return errMsg;
	}

	/**
	 * Adding a message leaves success as it is; the caller sets it to false.
	 */
	public void addErrMsg(String msg) {
		errMsg.add(msg);
	}

	public boolean isContainWf() {
		return containWf;
	}

	public void setContainWf(boolean containWf) {
		this.containWf = containWf;
	}
}
