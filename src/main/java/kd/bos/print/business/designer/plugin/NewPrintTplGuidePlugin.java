/*
 * Form plugin for the new template guide, exposing a static permission check on the template
 * management form.
 */
package kd.bos.print.business.designer.plugin;

import kd.bos.context.RequestContext;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 新建打印模板向导（bos_newtpl_guide）
 */
public class NewPrintTplGuidePlugin extends AbstractFormPlugin {

	/**
	 * 当前用户在组织下是否有打印模板管理的权限项
	 */
	public static boolean checkTplPermission(long orgId, String permItemId) {
		// Only a result of exactly 1 counts as permitted; the app id is looked up by number on
		// each call.
		return 1 == PermissionServiceHelper.checkPermission(Long.valueOf(RequestContext.get().getCurrUserId()),
				Long.valueOf(orgId), "15", AppMetadataCache.getAppInfoByNumber("cts").getId(), "bos_manageprinttpl",
				permItemId);
	}
}
