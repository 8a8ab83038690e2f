// Stand-in for the host platform: the view of an open form as its plug-ins see it.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
	<T extends Control> T getControl(String key);

	FormShowParameter getFormShowParameter();

	<T> T getService(Class<T> type);

	IFormView getParentView();

	IDataModel getModel();

	IPageCache getPageCache();

	void showTipNotification(String msg);

	void showTipNotification(String msg, Integer delayMs);

	void showErrorNotification(String msg);

	void showSuccessNotification(String msg);

	void showMessage(String msg);

	void showMessage(String title, String msg, MessageTypes type);

	void showForm(FormShowParameter parameter);

	void openUrl(String url);

	void download(String url);

	void close();

	void returnDataToParent(Object data);

	void setVisible(Boolean visible, String... keys);

	void setEnable(Boolean enable, String... keys);

	void setEnable(Boolean enable, int row, String... keys);

	OperationResult invokeOperation(String opKey);

	void sendFormAction(IFormView view);
}
