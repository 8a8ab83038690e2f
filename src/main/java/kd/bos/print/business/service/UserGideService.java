/*
 * Keeps per-user completion flags for designer guides in user settings, keyed by a fixed prefix
 * plus the guide type. A guide counts as finished only when its stored value is exactly "true".
 */
package kd.bos.print.business.service;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.user.UserConfigServiceHelper;

/**
 * 设计器使用指南的完成状态（按当前用户保存）
 */
public class UserGideService {

	// type: "0" 初次访问指南，"1" 表格指南
	private static final String GUIDE_KEY = "bos_printdesigner_guide_";

	public static boolean isFinishGuide(String type) {
		return Boolean.TRUE.toString().equals(UserConfigServiceHelper.getSetting(RequestContext.get().getCurrUserId(), GUIDE_KEY + type));
	}

	public static void finishGuide(String type) {
		UserConfigServiceHelper.setSetting(RequestContext.get().getCurrUserId(), GUIDE_KEY + type, Boolean.TRUE.toString());
	}
}
