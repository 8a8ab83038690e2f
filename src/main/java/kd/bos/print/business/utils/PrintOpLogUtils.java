/*
 * Writes operation log entries through LogServiceHelper, with overloads that narrow from a view or
 * an enum down to raw strings. The view overload uses app "cts" and client "web", and takes the
 * form id from the view, or null when there is no view. The view and string overloads catch any
 * exception and only log it.
 */
package kd.bos.print.business.utils;

import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.log.LogServiceHelper;

/**
 * 打印模块的操作日志；写日志失败只记录错误，不影响业务
 */
public class PrintOpLogUtils {

	private static final Log log = LogFactory.getLog(PrintOpLogUtils.class);

	private static final String APP_ID = "cts";

	private static final String CLIENT = "web";

	public static void addLog(String app, String formId, String client, String number, PrintOpLogMsgEnum msgEnum) {
		addLog(app, formId, client, msgEnum.getOpKey(), msgEnum.getOpName(), msgEnum.getDesc(number));
	}

	/**
	 * 以视图的表单记录日志
	 */
	public static void addLog(IFormView view, String number, PrintOpLogMsgEnum msgEnum) {
		try {
			String formId = view == null ? null : view.getFormShowParameter().getFormId();
			addLog(APP_ID, formId, CLIENT, number, msgEnum);
		} catch (Exception e) {
			log.error(e);
		}
	}

	public static void addLog(String app, String formId, String client, String opKey, String opName, String desc) {
		try {
			LogServiceHelper.addLog(app, formId, client, opKey, opName, desc);
		} catch (Exception e) {
			log.error(e);
		}
	}
}
