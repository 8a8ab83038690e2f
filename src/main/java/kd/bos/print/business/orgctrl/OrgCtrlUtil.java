/*
 * Decides whether a print template may be saved. Saving is allowed when org isolation is off, when
 * the template has no management record, or when that record has no creating org. Otherwise only a
 * request whose current org id equals the creating org's id may save.
 */
package kd.bos.print.business.orgctrl;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.print.business.utils.PrintParamUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 打印模板的组织控制
 */
public class OrgCtrlUtil {

	/**
	 * 模板按组织隔离时，只有创建组织为当前组织的模板可以保存
	 */
	public static boolean checkPrintTemplateCanSave(String tplId) {
		if (!PrintParamUtils.isTemplateOrgIsolated()) {
			return true;
		}
		DynamicObject manageTpl = BusinessDataServiceHelper.loadSingleFromCache("bos_manageprinttpl", "id,createorg",
				new QFilter[]{new QFilter("printtplid", "=", tplId)});
		// 无管理记录或无创建组织的模板不受限
		if (manageTpl == null || manageTpl.getDynamicObject("createorg") == null) {
			return true;
		}
		return manageTpl.getDynamicObject("createorg").getLong("id") == RequestContext.get().getOrgId();
	}
}
