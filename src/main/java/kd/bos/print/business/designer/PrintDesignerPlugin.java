/*
 * Runs the server side of the print template designer form. On load it checks access and fetches
 * the template through one of two template services, chosen from the form's "tplType" custom
 * parameter. It then opens the client designer control with the converted metadata, data sources
 * and functions, and keeps per-page state in the page cache: a serialized BaseInfo, the locale
 * value map, the current language and the loaded data-source list. Button clicks and client custom
 * events open modal child forms, and their close callbacks rewrite the cached BaseInfo or call
 * client control methods such as updateMeta and updateDs. Save and preview merge cached BaseInfo
 * fields into the client's content before passing it to the service, so loadDesignerMetadata must
 * have filled the cache before any other handler runs.
 */
package kd.bos.print.business.designer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.CustomParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.control.PrintDesigner;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.service.dto.BuildSecureUrlParam;
import kd.bos.login.utils.SystemPropertyUtils;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.mservice.svc.picture.IImage;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.print.api.metedata.DesignerMetadata;
import kd.bos.print.api.metedata.LocaleValue;
import kd.bos.print.api.metedata.MetadataUtil;
import kd.bos.print.api.metedata.PrintMetadata;
import kd.bos.print.api.utils.ConfigConstUtil;
import kd.bos.print.api.utils.SerializeUtils;
import kd.bos.print.business.designer.datasource.DsType;
import kd.bos.print.business.designer.datasource.PrintDataSourceUtil;
import kd.bos.print.business.designer.datasource.PrtDataSourceUtil;
import kd.bos.print.business.designer.function.InitFunctionUtil;
import kd.bos.print.business.designer.plugin.NumberCheckUtils;
import kd.bos.print.business.designer.plugin.SortFieldSettingPlugin;
import kd.bos.print.business.metedata.PrintMetadataUtil;
import kd.bos.print.business.metedata.bean.AbstractDesignMetadata;
import kd.bos.print.business.metedata.bean.DesignMetadata;
import kd.bos.print.business.metedata.bean.LibraryDesignMetadata;
import kd.bos.print.business.metedata.service.AbstractTplService;
import kd.bos.print.business.metedata.service.LibraryTplService;
import kd.bos.print.business.metedata.service.PrintTplObj;
import kd.bos.print.business.metedata.service.PrintTplService;
import kd.bos.print.business.service.UserGideService;
import kd.bos.print.business.utils.PrintOpLogMsgEnum;
import kd.bos.print.business.utils.PrintOpLogUtils;
import kd.bos.print.business.utils.PrintParamUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.login.LoginServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.svc.util.print.PrintPermissionUtil;

/**
 * 打印设计插件
 */
public class PrintDesignerPlugin extends AbstractFormPlugin {
	/**
	 * Key of the designer control, used to fetch it, as the target of every invokeControlMethod
	 * call, and as the key under which client postData carries the designer content.
	 */
	public static final String PRINT_DESIGNER = "printdesigner";
	/**
	 * Button keys registered in registerListener and dispatched in click.
	 */
	private static final String BTN_SAVE = "save";
	private static final String BTN_UPDATE = "update";
	private static final String BTN_PREVIEW = "preview";
	private static final String BTN_TPL = "template";
	private static final String BTN_HELPER = "helper";
	private static final String BTN_PLUGIN = "plugin";
	private static final String BTN_WF = "wfsetting";
	/**
	 * 缓存多语言信息
	 */
	private static final String CACHE_LANG_MAP = "localeValueMap";
	/**
	 * 缓存基本信息
	 */
	private static final String CACHE_BASE_INFO = "baseInfo";
	/**
	 * 缓存数据源
	 */
	private static final String CACHE_DATA_SOURCE = "dataSourceCache";
	/**
	 * 当前语言
	 */
	private static final String CACHE_CURRENT_LANG = "curLang";

	/**
	 * Resource project name passed to ResManager.loadKDString for this class's messages.
	 */
	private static final String PROJECT_NAME = "bos-print-business";

	/**
	 * 排序设置表单ID
	 */
	private static final String FORM_ID_SORT_SETTINGS = "ide_sortfieldsetting";

	/**
	 * 过滤条件表单Id
	 */
	private static final String FORM_ID_Filter_SETTINGS = "bos_printfilterediter";

	/**
	 * 默认打印名称设置form
	 */
	private static final String BOS_PRINTFILENAME_SETTING = "bos_printfilename_setting";

	/**
	 * Localized template table that loadSingleLocaleDataMap reads, with one fdata value per fid
	 * and flocaleid pair.
	 */
	private static final String TABLE_PRINT_META_L = "t_svc_printmeta_l";
	/**
	 * These values serve both as "clickTipsLink" event arguments and as property names looked up
	 * through PrintParamUtils.getPrintUrlProperty.
	 */
	private static final String LINE_WRAP_RULE = "lineWrapRule";
	private static final String TABLE_TAIL = "tableTail";
	private static final String STAT_WITH_DATA = "statWithData";
	private static final String MERGE_PRINT = "mergePrint";
	private static final String CURRENCY_CODE = "currencyCode";
	private static final String ENCODE_MODE = "encodeMode";
	private static final String MULTI_LANGS = "multilangs";


	private static final Log log = LogFactory.getLog(PrintDesignerPlugin.class);

	/**
	 * Both services are created for each plugin instance, and getDesignService picks one of them
	 * on every call instead of storing the choice.
	 */
	private AbstractTplService tplService = new PrintTplService();
	private AbstractTplService libraryTplService = new LibraryTplService();

	public static String getPrintDesignerAction() {
		return PRINT_DESIGNER;
	}

	/**
	 * Returns the library service only when the "tplType" custom parameter equals
	 * "PrintTplMetadata". Any other value, including an absent one, yields the print template
	 * service, so every handler resolves the same service for the form's lifetime.
	 */
	private AbstractTplService getDesignService() {
		FormShowParameter showParameter = getView().getFormShowParameter();
		String tplType = (String) showParameter.getCustomParam("tplType");
		if ("PrintTplMetadata".equals(tplType)) {
			return libraryTplService;
		}
		return tplService;
	}


	@Override
	public void registerListener(EventObject e) {
		// A key left out of this array never reaches click, even if the button is shown.
		this.addClickListeners(new String[]{BTN_SAVE, BTN_PREVIEW, BTN_TPL, BTN_HELPER, BTN_PLUGIN, BTN_WF, BTN_UPDATE});
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		// The check runs before anything is loaded, so a refusal leaves the page cache empty and
		// the client designer never receives its "open" call.
		boolean isHasPermisson = checkPermission("47150e89000000ac");
		if (!isHasPermisson) {
			throw new KDBizException(ResManager.loadKDString("无权限访问打印模板。",
					"PrintDesignerPlugin_8", PROJECT_NAME));
		}
		// This fills every page-cache entry that the click, customEvent and closedCallBack
		// handlers read later.
		this.loadDesignerMetadata();
		// Library templates hide the plugin, template-library and workflow buttons, because those
		// features apply only to ordinary print templates.
		if (getDesignService() instanceof LibraryTplService) {
			getView().setVisible(false, BTN_PLUGIN, BTN_TPL, BTN_WF);
		}
		IImage logo = (IImage) this.getControl("imageap");
		// Any language other than simplified or traditional Chinese switches the logo to the
		// international image.
		if (Lang.zh_CN != Lang.get() && Lang.zh_TW != Lang.get()) {
			// 国际版图片
			logo.setUrl("/images/pc/other/designer_platform_white_en_173_28.png");
		}
	}

	@Override
	public void click(EventObject evt) {
		Button btn = (Button) evt.getSource();
		String key = btn.getKey();
		// Save and update both refuse to run while EnvTypeHelper reports a deployment in progress,
		// and only show a message in that case.
		if (StringUtils.equals(key, this.BTN_SAVE)) {
			if (EnvTypeHelper.isDeploying()) {
				this.getView().showMessage(ResManager.loadKDString("平台正在进行系统升级，请稍后再试。",
						"FormController_9", "bos-form-mvc"));
				return;
			}
			this.savePrintMeta();
		} else if (StringUtils.equals(key, BTN_UPDATE)) {
			if (EnvTypeHelper.isDeploying()) {
				this.getView().showMessage(ResManager.loadKDString("平台正在进行系统升级，请稍后再试。",
						"FormController_9", "bos-form-mvc"));
				return;
			}
			// Update does not save here. It asks the client control to run getPrintData, so the
			// outcome comes back from the client later instead of as a return value of this call.
			PrintDesigner designer = (PrintDesigner) this.getView().getControl(PRINT_DESIGNER);
			IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
			proxy.invokeControlMethod(designer.getKey(), "getPrintData", new Object[0]);
		} else if (StringUtils.equals(key, this.BTN_PREVIEW)) {
			this.preview();
		} else if (StringUtils.equals(key, this.BTN_PLUGIN)) {
			// Opens the plugin list dialog with the configured plugins as its initial value. The
			// user's selection returns through the "addPlugin" close callback.
			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId("ide_plugins");
			CloseCallBack callBack = new CloseCallBack(this, "addPlugin");
			parameter.setCloseCallBack(callBack);
			parameter.setCustomParam("scripttypefilter", "PrintModel");
			parameter.setCustomParam("modelType", "PrintModel");
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			BaseInfo cacheBaseInfo = this.getCacheBaseInfo();
			//获取已配置的插件列表
			List<Map> pluginList = cacheBaseInfo.getPluginList();
			parameter.getCustomParams().put("value", pluginList);
			this.getView().showForm(parameter);
		} else if (StringUtils.equals(key, this.BTN_TPL)) {
			// Sends the template-library guide the cached template identity. A chosen library
			// template returns under "stplId" through the "switchSTpl" callback.
			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId("bos_newtpl_guide");

			BaseInfo baseInfo = this.getCacheBaseInfo();
			Map param = new HashMap();
			param.put("formId", baseInfo.getFormId());
			param.put("entityId", baseInfo.getEntityId());
			param.put("tplId", baseInfo.getTplId());
			param.put("tplKey", baseInfo.getTplKey());
			param.put("tplName", baseInfo.getTplName());
			param.put("sTplId", baseInfo.getStplId());
			param.put("bizType", baseInfo.getBizType());
			parameter.setCustomParams(param);

			CloseCallBack callBack = new CloseCallBack(this, "switchSTpl");
			parameter.setCloseCallBack(callBack);
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setCaption(ResManager.loadKDString("模板库", "PrintDesignerPlugin_0", PROJECT_NAME));
			this.getView().showForm(parameter);
		} else if (StringUtils.equals(key, this.BTN_WF)) {
			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId("bos_wf_prtparam");

			BaseInfo baseInfo = this.getCacheBaseInfo();
			// The cached workflow map becomes the dialog's entire custom-parameter map. The
			// returned map replaces it through the "wfSetting" callback.
			Map wfParam = baseInfo.getWfParam();
			parameter.setCustomParams(wfParam);
			CloseCallBack callBack = new CloseCallBack(this, "wfSetting");
			parameter.setCloseCallBack(callBack);
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setCaption(ResManager.loadKDString("工作流设置", "PrintDesignerPlugin_6", PROJECT_NAME));
			this.getView().showForm(parameter);
		} else if (StringUtils.equals(key, this.BTN_HELPER)) {
			this.getView().openUrl(PrintParamUtils.getPrintUrlProperty("HELP_URL"));
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// Dispatches on the action ids set by the CloseCallBack objects in click and customEvent.
		// Most branches ignore a null return (a cancelled dialog), while the sort and filter
		// branches forward the return data to the client unchanged, including null.
		String actionId = e.getActionId();
		if ("switchSTpl".equals(actionId)) {
			Map returnData = (Map) e.getReturnData();
			if (returnData == null) {
				return;
			}
			String stplId = (String) returnData.get("stplId");
			// A blank stplId leaves the current layout untouched.
			if (StringUtils.isNotBlank(stplId)) {
				this.switchSTpl(stplId);
			}
		} else if ("addPlugin".equals(actionId)) {
			Map returnData = (Map) e.getReturnData();
			// addPlugin performs its own null check, so a cancelled plugin dialog keeps the cached
			// plugins.
			this.addPlugin(returnData);
		} else if ("modifyRefDataSource".equals(actionId)) {
			List<Map> returnData = (List<Map>) e.getReturnData();
			if (returnData == null) {
				return;
			}
			this.modifyRefDataSource(returnData);
		} else if ("modifyCustomDataSource".equals(actionId)) {
			List<Map> returnData = (List<Map>) e.getReturnData();
			if (returnData != null) {
				this.modifyCustomDataSource(returnData);
			}
		} else if ("wfSetting".equals(actionId)) {
			Map wfParam = (Map) e.getReturnData();
			if (wfParam == null) {
				return;
			}
			this.modifyWFParam(wfParam);
		} else if ("modifySortSettings".equals(actionId)) {
			// Sort and filter results are not kept in BaseInfo. They go straight to the client
			// control, which holds them inside its own content until the next save.
			IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
			proxy.invokeControlMethod(getPrintDesignerAction(), "updateSortFields", new Object[]{e.getReturnData()});
		} else if ("modifyFilterSettings".equals(actionId)) {
			IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
			proxy.invokeControlMethod(getPrintDesignerAction(), "updateFilterSetting", new Object[]{e.getReturnData()});
		}
	}

	private void preview() {
		// Builds the preview from the client's current, possibly unsaved content in the current
		// language, so edits appear without saving first.
		String curLang = getPageCache().get(CACHE_CURRENT_LANG);

		PrintDesigner designer = (PrintDesigner) this.getView().getControl(PRINT_DESIGNER);
		Map<String, Object> content = designer.getContent();
		BaseInfo baseInfo = this.getCacheBaseInfo();
		// Map.put overrides whatever the client content holds under these four keys with the
		// cached BaseInfo values, so the data sources, plugins and workflow settings chosen in
		// dialogs are included.
		content.put("refDs", baseInfo.getRefDs());
		content.put("customDs", baseInfo.getCustomDs());
		content.put("plugins", baseInfo.getPlugins());
		content.put("wfParam", baseInfo.getWfParam());
		PrintMetadata printMetadata = PrintMetadataUtil.parseMetadata(content, curLang);
		String previewUrl = getDesignService().getPreviewUrl(printMetadata, curLang);
		// When DingTalk printing is configured, the URL is opened through dingPreview as a client
		// action instead of through openUrl.
		if (ConfigConstUtil.printWithDingTalk()) {
			this.dingPreview(this.getView(), "openUrl", previewUrl);
			return;
		}
		this.getView().openUrl(previewUrl);
	}

	private void dingPreview(IFormView view, String action, String url) {
		// Appends a fresh short uuid as printUid and lets the login service turn the URL into a
		// secure access URL bound to that parameter. For a preview URL "...?id=1" the input
		// becomes "...?id=1&printUid=<uuid>", so the preview URL must already carry a query
		// string. The result goes to the client as the given action with openStyle "1".
		String printUid = Uuid8.generateShortUuid();
		url += "&printUid=" + printUid;
		BuildSecureUrlParam buildSecureUrlParam = new BuildSecureUrlParam();
		buildSecureUrlParam.setUrl(url);
		buildSecureUrlParam.setParamName("printUid");
		buildSecureUrlParam.setParamValue(printUid);
		// 钉钉免登处理
		url = LoginServiceHelper.buildSecureAccessUrl(buildSecureUrlParam);
		IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
		Map<String, Object> param = new HashMap<>(2);
		param.put("url", url);
		param.put("openStyle", "1");
		clientViewProxy.addAction(action, param);
	}

	private void savePrintMeta() {
		PrintDesigner designer = (PrintDesigner) this.getView().getControl(PRINT_DESIGNER);
		// The save-button path reads the content straight from the control, while changePLang
		// passes in content posted by the client.
		Map<String, Object> content = designer.getContent();
		this.savePrintMeta(content);
	}

	/**
	 * 保存模板
	 * @param content 模板数据
	 */
	private boolean savePrintMeta(Map<String, Object> content) {
		//保存前校验
		Map beforeSave = this.getDesignService().beforeSave(content);
		// Only a "success" entry equal to the string "false" stops the save, and its message is
		// shown as an error notification.
		if ("false".equals(beforeSave.get("success"))) {
			String message = String.valueOf(beforeSave.get("message"));
			this.getView().showErrorNotification(message);
			return false;
		}
		//校验权限
		if (!checkTplPermission("4715a0df000000ac")) {
			return false;
		}
		// Content is modified in place, so a caller holding the same map, such as changePLang,
		// also sees these merged fields afterwards.
		BaseInfo baseInfo = this.getCacheBaseInfo();
		content.put("refDs", baseInfo.getRefDs());
		content.put("customDs", baseInfo.getCustomDs());
		content.put("plugins", baseInfo.getPlugins());
		content.put("stplId", baseInfo.getStplId());
		content.put("wfParam", baseInfo.getWfParam());
		// A duplicate template key throws KDBizException from here, which skips the log and the
		// success notification. changePLang catches that exception.
		updatePrintMeta(content);

		//操作日志
		PrintOpLogUtils.addLog("cts", "ide_printdesigner", "web", String.valueOf(content.get("key")),
				PrintOpLogMsgEnum.TPL_SAVE);

		getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "PrintDesignerPlugin_3", PROJECT_NAME));
		// The true result tells changePLang that it may reload the stored template in the new
		// language.
		return true;
	}

	/**
	 * 保存元数据，并更新缓存信息（多语言数据）
	 *
	 * @param content
	 */
	private void updatePrintMeta(Map<String, Object> content) {
		// The key comes from the client's paper map. The existence check runs only when that key
		// differs from the cached one, so re-saving with an unchanged key is not rejected as a
		// duplicate of itself. For example, cached "A" and paper "A" skip the check, while paper
		// "B" that already exists throws.
		BaseInfo baseInfo = this.getCacheBaseInfo();
		Map paper = (Map) content.get("paper");
		String tplKey = (String) paper.get("key");
		String oldTplKey = baseInfo.getTplKey();
		if (!StringUtils.equals(tplKey, oldTplKey) && NumberCheckUtils.isNumberExist(tplKey)) {
			throw new KDBizException(ResManager.loadKDString("模板编码已存在，请重新输入。", "NumberCheckUtils_3", PROJECT_NAME));
		}
		// The service merges the edited texts into the previous locale map for the current
		// language. The returned map replaces the cached one so the next save merges against the
		// latest translations.
		String localValueStr = this.getPageCache().get(CACHE_LANG_MAP);
		String curLang = this.getPageCache().get(CACHE_CURRENT_LANG);
		PrintTplObj printTplObj = getDesignService().updatePrintMeta(content, localValueStr, curLang);
		Map<String, LocaleValue> newLocalValueMap = printTplObj.getLocaleValueMap();
		getPageCache().put(CACHE_LANG_MAP, SerializeUtils.toJsonString(newLocalValueMap));
		PrintMetadata printMetadata = printTplObj.getPrintMetadata();
		Label label = this.getView().getControl("templatename");
		LocaleValue<String> name = printMetadata.getName();
		label.setText(name.get(curLang));
		// The cached key is rewritten only when it changed, so the next save compares against the
		// newly stored key.
		if (!StringUtils.equals(tplKey, oldTplKey)) {
			baseInfo.setTplKey(printMetadata.getKey());
			this.cacheBaseInfo(baseInfo);
		}
	}

	/**
	 * 加载模板信息到前端插件
	 */
	private void loadDesignerMetadata() {
		Map<String, Object> returnData = new HashMap();
		PrintMetadata printMetadata = null;
		AbstractTplService designService = getDesignService();
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		// The "id" custom parameter identifies the template being edited. switchSTpl and
		// checkTplPermission read the same parameter.
		String tplId = (String) showParameter.getCustomParam("id");
		AbstractDesignMetadata designMeta = designService.getDesignMeta(tplId);
		String isv = designMeta.getIsv();
		// A system template disables the update button for print templates and only warns for
		// library templates. Neither branch stops the load.
		if (designService.isSysTemplate(designMeta)) {
			if (designService instanceof PrintTplService) {
				this.getView().showErrorNotification(ResManager.loadKDString("系统预置模板不支持修改，可通过复制模板后修改。",
						"PrintDesignerPlugin_14", PROJECT_NAME));
				this.getView().setEnable(false, BTN_UPDATE);
			} else {
				this.getView().showErrorNotification(ResManager.loadKDString("系统预置模板不支持修改。",
						"PrintDesignerPlugin_16", PROJECT_NAME));
			}
		} else if (StringUtils.isNotBlank(isv)) {
			if (!isv.equals(ISVService.getISVInfo().getId())) {
				this.getView().showErrorNotification(ResManager.loadKDString("开发商标识不同不支持修改，请复制后修改。",
						"PrintDesignerPlugin_17", PROJECT_NAME));
				this.getView().setEnable(false, BTN_UPDATE);
			}
		}
		printMetadata = designService.getPrintMetadata(designMeta);
		// The request language is used unless the template fixes its own language, in which case
		// that language is used for editing.
		String curLang = Lang.get().toString();
		if (StringUtils.isNotEmpty(printMetadata.getFixedLang())) {
			curLang = printMetadata.getFixedLang();
		}
		DesignerMetadata designerMetadata = PrintMetadataUtil.toDesignerMetadata(printMetadata, curLang);
		returnData.put("Metadata", designerMetadata.getMetadata());
		//初次访问指南未完成，需要显示指南
		returnData.put("IsFirstVisit", !UserGideService.isFinishGuide("0"));
		// Guide "1" tracks the grid guide, and customEvent marks it finished on
		// "prtGridUserGride".
		returnData.put("IsFirstUseGrid", !UserGideService.isFinishGuide("1"));
		BaseInfo baseInfo = new BaseInfo();
		baseInfo.setRefDs(printMetadata.getRefDs());
		baseInfo.setCustomDs(printMetadata.getCustomDs());
		baseInfo.setPlugins(printMetadata.getPlugins());
		// A blank business type is cached as "0".
		baseInfo.setBizType((StringUtils.isBlank(printMetadata.getBizType()) ? "0" : printMetadata.getBizType()));
		String entityId = printMetadata.getEntityId();
		// OpResult collects load errors without aborting. The errors are shown comma-joined, and a
		// workflow-related source reveals the workflow button.
		OpResult opResult = new OpResult();
		List dataSource = designService.loadDataSource(entityId, baseInfo.getRefList(), baseInfo.getCustomList(), opResult);
		if (!opResult.isSuccess()) {
			List<String> errMsg = opResult.getErrMsg();
			this.getView().showErrorNotification(StringUtils.join(errMsg.toArray(), ","));
		}
		if (opResult.isContainWf()) {
			this.getView().setVisible(Boolean.TRUE, BTN_WF);
		}
		returnData.put("Datasource", dataSource);
		returnData.put("Function", InitFunctionUtil.getFun());
		//缓存数据源
		this.cacheDataSource(dataSource);
		// Registers resource permissions for every resource id referenced by the template.
		List<String> resIds = PrintMetadataUtil.getResIds(printMetadata);
		PrintPermissionUtil.setMetaRcPermission(resIds);
		Label label = this.getView().getControl("templatename");
		LocaleValue<String> name = printMetadata.getName();
		// The initial label uses getLocaleValue, while later saves use name.get with the cached
		// language.
		label.setText(name.getLocaleValue());
		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		// The client is opened before the language cache and the remaining BaseInfo fields are
		// written. Both happen within this same server call, before any later event can read them.
		proxy.invokeControlMethod(PRINT_DESIGNER, "open", new Object[]{returnData});
		this.getPageCache().put(CACHE_LANG_MAP, SerializeUtils.toJsonString(designerMetadata.getLocaleValueMap()));
		this.getPageCache().put(CACHE_CURRENT_LANG, curLang);
		baseInfo.setEntityId(printMetadata.getEntityId());
		baseInfo.setFormId(printMetadata.getFormId());
		baseInfo.setTplId(printMetadata.getId());
		baseInfo.setTplKey(printMetadata.getKey());
		baseInfo.setTplName(printMetadata.getName());
		// The workflow parameter is sent through JSON and back, so the cached value is a plain Map
		// that later dialogs can use as custom parameters.
		baseInfo.setWfParam(SerializeUtils.fromJsonString(SerializeUtils.toJsonString(printMetadata.getWfParam()), Map.class));
		baseInfo.setOriLang(printMetadata.getOriLang());
		String sTplId = printMetadata.getStplId();
		// stplId is set only when non-blank, so a template never switched to a library layout
		// caches none.
		if (StringUtils.isNotBlank(sTplId)) {
			baseInfo.setStplId(sTplId);
		}
		// BaseInfo is cached only at the end. Handlers that run later all see the complete object.
		this.cacheBaseInfo(baseInfo);
	}

	/**
	 * 缓存数据源
	 * @param dataSource
	 */
	private void cacheDataSource(List dataSource) {
		// Stored as JSON, so getDataSource returns plain lists and maps, which buildSortFields
		// searches by "Key" and "Items".
		this.getPageCache().put(CACHE_DATA_SOURCE, SerializeUtils.toJsonString(dataSource));
	}

	/**
	 * 移除缓存的数据源
	 */
	private void removeDataSourceCache() {
		// Dropping this entry makes buildSortFields reload the data sources from the service, so
		// data-source edits show up in the sort dialog.
		this.getPageCache().remove(CACHE_DATA_SOURCE);
	}

	/**
	 * 取缓存的数据源
	 * @return
	 */
	private List<Map<String, Object>> getDataSource() {
		// Returns null when the entry was never cached or has been removed.
		String cacheInfo = this.getPageCache().get(CACHE_DATA_SOURCE);
		if (cacheInfo != null) {
			return SerializeUtils.fromJsonString(cacheInfo, List.class);
		}
		return null;
	}

	@Override
	public void customEvent(CustomEventArgs e) {
		String eventName = e.getEventName();
		// BaseInfo is deserialized at the start of every custom event. Changes made to it persist
		// only through cacheBaseInfo.
		BaseInfo cacheBaseInfo = this.getCacheBaseInfo();
		if ("openRefDsModal".equals(eventName)) {
			Map contextEntry = new HashMap();
			// Reads the raw cached BaseInfo as a Map just to get entityId for the reference-source
			// dialog.
			Map entityInfo = SerializeUtils.fromJsonString(this.getPageCache().get(CACHE_BASE_INFO), Map.class);
			Object entityId = entityInfo.get("entityId");
			contextEntry.put("EntityId", entityId);
			FormShowParameter parameter = new FormShowParameter();
			parameter.getCustomParams().put("mainentityId", entityId);
			parameter.getCustomParams().put("context", Collections.singletonList(Collections.singletonList(contextEntry)));
			parameter.getCustomParams().put("value", cacheBaseInfo.getRefDs());
			parameter.getCustomParams().put("openSourceType", "PrintNew");
			parameter.setFormId("ide_refqueryentity");
			CloseCallBack callBack = new CloseCallBack(this, "modifyRefDataSource");
			parameter.setCloseCallBack(callBack);
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setCaption(ResManager.loadKDString("关联数据源", "PrintDesignerPlugin_4", PROJECT_NAME));
			getView().showForm(parameter);
		} else if ("openCustomDsModal".equals(eventName)) {
			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId("bos_custom_ds");
			// The custom-source dialog is offered the main form id, the literal system key, and
			// the number of each reference source, in that order.
			List<String> dsList = new ArrayList(10);
			String formId = cacheBaseInfo.getFormId();
			dsList.add(formId);
			dsList.add("$DsKey=[System]");
			List<Map> refList = cacheBaseInfo.getRefList();
			for (Map ds : refList) {
				String refKey = (String) ds.get("number");
				dsList.add(refKey);
			}
			parameter.getCustomParams().put("dsList", dsList);
			parameter.getCustomParams().put("data", cacheBaseInfo.getCustomDs());
			CloseCallBack callBack = new CloseCallBack(this, "modifyCustomDataSource");
			parameter.setCloseCallBack(callBack);
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setCaption(ResManager.loadKDString("自定义数据源", "PrintDesignerPlugin_5", PROJECT_NAME));
			getView().showForm(parameter);
		} else if ("changePLang".equals(eventName)) {
			String args = e.getEventArgs();
			Map<String, Object> data = SerializeUtils.fromJsonString(args, Map.class);
			// The "language" value is the requested new language. It becomes the cached language
			// only if the reload branch runs.
			String curLang = (String) data.get("language");
			Map<String, Object> content = null;
			boolean reload = true;
			Object postDataObj = data.get("postData");
			// Unsaved edits are saved before the language switch. When there is no postData, reload
			// stays true and the template is reloaded from storage in the new language.
			if (postDataObj != null) {
				List<Map<String, Map>> postData = (List) postDataObj;
				content = postData.get(0).get(PRINT_DESIGNER);
				try {
					// savePrintMeta returns false on a validation or permission failure. An
					// exception, such as a duplicate key, is reported and also counts as false.
					reload = this.savePrintMeta(content);
				} catch (Exception ex) {
					this.getView().showErrorNotification(ex.getMessage());
					reload = false;
				}
			}
			IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
			Map param = new HashMap();
			if (reload) {
				// BaseInfo is re-read here because savePrintMeta may have just updated the cached
				// key.
				BaseInfo baseInfo = SerializeUtils.fromJsonString(getPageCache().get(CACHE_BASE_INFO), BaseInfo.class);
				String tplId = baseInfo.getTplId();
				PrintMetadata printMetadata = getDesignService().getMetadata(tplId);
				DesignerMetadata designerMetadata = PrintMetadataUtil.toDesignerMetadata(printMetadata, curLang);
				param.put("pages", designerMetadata.getMetadata().get("pages"));
				param.put("paper", designerMetadata.getMetadata().get("paper"));
				Label label = this.getView().getControl("templatename");
				LocaleValue<String> name = printMetadata.getName();
				// If the name has no text in the new language, the label falls back to the default
				// value.
				label.setText(name.getOrDefault(curLang, name.getDefaultValue()));
			} else {
				// When not reloading, the language reverts to the cached one and the client gets
				// back its own posted pages and paper, with paper language reset. content is
				// non-null here because reload only becomes false after postData was present.
				curLang = getPageCache().get(CACHE_CURRENT_LANG);
				param.put("pages", content.get("pages"));
				Map<String, Object> paper = (Map<String, Object>) content.get("paper");
				paper.put("language", curLang);
				param.put("paper", paper);
			}
			proxy.invokeControlMethod(PRINT_DESIGNER, "updateMeta", new Object[]{param});
			// The cache keeps whichever language the branch above settled on.
			this.getPageCache().put(CACHE_CURRENT_LANG, curLang);
		} else if ("prtUserGuide".equals(eventName)) {
			UserGideService.finishGuide("0");
		} else if ("prtGridUserGride".equals(eventName)) {
			UserGideService.finishGuide("1");
		} else if ("prtGridSortFields".equals(eventName)) {
			FormShowParameter parameter = new FormShowParameter();
			// The client sends the grid id, its data-source key, the current sort settings and the
			// fields bound in the grid. The candidate fields come from buildSortFields.
			String args = e.getEventArgs();
			Map<String, Object> data = (Map<String, Object>) SerializeUtils.fromJsonString(args, Map.class);
			String dataSourceKey = String.valueOf(data.get("dataSource"));
			String dataGridId = String.valueOf(data.get("id"));
			Object sortSettings = data.get("sortSettings");
			parameter.getCustomParams().put(SortFieldSettingPlugin.getFormParamSortSettings(), sortSettings);
			parameter.setFormId(FORM_ID_SORT_SETTINGS);
			parameter.getCustomParams().put(SortFieldSettingPlugin.getCustomParamDataGridId(), dataGridId);
			parameter.getCustomParams().put(SortFieldSettingPlugin.getCustomParamDataSource(), dataSourceKey);
			List<Map<String, Object>> dsList = (List<Map<String, Object>>) data.get("dsList");
			parameter.getCustomParams().put(SortFieldSettingPlugin.getCustomParamSortFields(), this.buildSortFields(dataSourceKey, dsList, this.getCacheBaseInfo()));
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setCaption(ResManager.loadKDString("排序设置", "PrintDesignerPlugin_9", PROJECT_NAME));
			parameter.setCloseCallBack(new CloseCallBack(this, "modifySortSettings"));
			this.getView().showForm(parameter);
		} else if ("prtGridFilterSetting".equals(eventName)) {
			FormShowParameter parameter = new FormShowParameter();
			String args = e.getEventArgs();
			Map<String, Object> data = (Map<String, Object>) SerializeUtils.fromJsonString(args, Map.class);
			Object filterSetting = data.get("filterSettingValue");
			// filterSettingValue arrives as a JSON string. When it is blank, the map stays empty
			// and the dialog gets null name and condition.
			Map<String, Object> filterSettingMap = new HashMap(16);
			if (StringUtils.isNotBlank(filterSetting)) {
				filterSettingMap = (Map<String, Object>) SerializeUtils.fromJsonString(String.valueOf(filterSetting), Map.class);
			}
			parameter.setFormId(FORM_ID_Filter_SETTINGS);
			String dataSource = String.valueOf(data.get("dataSource"));
			// The first dot segment is the form id and the last is the filter entity. For example,
			// "bill.entry" gives "bill" and "entry", and "bill" alone gives "bill" for both.
			String[] split = dataSource.split("\\.");
			parameter.setCustomParam("formid", split[0]);
			parameter.setCustomParam("filterEntityNumber", split[split.length - 1]);
			if (CollectionUtils.isEmpty(filterSettingMap)) {
				parameter.setCustomParam("name", null);
				parameter.setCustomParam("condition", null);
			} else {
				parameter.setCustomParam("name", filterSettingMap.get("name"));
				parameter.setCustomParam("condition", filterSettingMap.get("condition"));
			}
			parameter.setCustomParam("dataGridId", data.get("id"));
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setCaption(ResManager.loadKDString("过滤条件设置", "PrintDesignerPlugin_11", PROJECT_NAME));
			parameter.setCloseCallBack(new CloseCallBack(this, "modifyFilterSettings"));
			this.getView().showForm(parameter);
		} else if ("selectMultiLangs".equals(eventName)) {
			String args = e.getEventArgs();
			Map<String, Object> data = SerializeUtils.fromJsonString(args, Map.class);
			// multiLangs is comma-separated: the first entry is the base language and the second
			// the translation language. With fewer than two entries, no postData, or a missing id
			// or paper language, the event does nothing.
			String[] multiLangs = String.valueOf(data.get("multiLangs")).split(",");

			Object postDataObj = data.get("postData");
			if (postDataObj == null) {
				return;
			}
			List<Map<String, Map>> postData = (List) postDataObj;
			Map<String, Object> content = postData.get(0).get(PRINT_DESIGNER);
			Object id = content.get("id");
			Map<String, Object> paper = (Map<String, Object>) content.get("paper");
			Object language = paper.get("language");
			if (multiLangs.length < 2 || id == null || language == null) {
				return;
			}

			// 获取两种语言
			String baseLang = multiLangs[0];
			String transLang = multiLangs[1];

			// 加载单个语言的翻译数据
			PrintMetadata printMetadata = PrintMetadataUtil.getPrintMetadata(id.toString());
			// The translation is read from the localized table even when the template lookup
			// returns null, and the method then returns without using it.
			Map<String, Map<String, Object>> localeDataMap = loadSingleLocaleDataMap(id.toString(), transLang);
			if (printMetadata == null) {
				return;
			}
			updateBilingualTranslateData(data.get("multiLangs"), language, baseLang, printMetadata, localeDataMap);
		} else if ("clickTipsLink".equals(eventName)) {
			String url;
			// Only the seven known topics open a help page. Any other argument returns without
			// action.
			switch (e.getEventArgs()) {
				case LINE_WRAP_RULE:
					url = PrintParamUtils.getPrintUrlProperty(LINE_WRAP_RULE);
					break;
				case TABLE_TAIL:
					url = PrintParamUtils.getPrintUrlProperty(TABLE_TAIL);
					break;
				case STAT_WITH_DATA:
					url = PrintParamUtils.getPrintUrlProperty(STAT_WITH_DATA);
					break;
				case MERGE_PRINT:
					url = PrintParamUtils.getPrintUrlProperty(MERGE_PRINT);
					break;
				case CURRENCY_CODE:
					url = PrintParamUtils.getPrintUrlProperty(CURRENCY_CODE);
					break;
				case ENCODE_MODE:
					url = PrintParamUtils.getPrintUrlProperty(ENCODE_MODE);
					break;
				case MULTI_LANGS:
					url = PrintParamUtils.getPrintUrlProperty(MULTI_LANGS);
					break;
				default:
					return;
			}

			// For any request language other than simplified Chinese, lang=en-US is appended. The
			// isShortUrl topics get it with "?" and the others with "&".
			if (!StringUtils.equals(Lang.zh_CN.toString(), RequestContext.get().getLang().toString())) {
				if (isShortUrl(e.getEventArgs())) {
					url += "?lang=en-US";
				} else {
					url += "&lang=en-US";
				}
			}

			// 打开帮助文档
			this.getView().openUrl(url);
		}
	}

	/**
	 * True for the merge-print, encode-mode and multi-language topics, which take the language
	 * parameter as the first query parameter.
	 */
	private boolean isShortUrl(String eventArg) {
		return MERGE_PRINT.equals(eventArg) || ENCODE_MODE.equals(eventArg) || MULTI_LANGS.equals(eventArg);
	}

	/**
	 * 更新|合并原数据语言和翻译的语言的翻译数据
	 *
	 * @param multiLangs
	 * @param language
	 * @param baseLang
	 * @param printMetadata
	 * @param localeDataMap
	 */
	private void updateBilingualTranslateData(Object multiLangs, Object language, String baseLang, PrintMetadata printMetadata, Map<String, Map<String, Object>> localeDataMap) {
		// 以原语言为基础，合并翻译语言数据
		MetadataUtil.mergeLocaleDataMap(printMetadata, localeDataMap, baseLang, true);
		// The translation data is merged into the stored metadata keyed by the base language, and
		// the result is converted in that language. The client's paper language and multiLangs
		// values are then written back into the outgoing paper map.
		DesignerMetadata designerMetadata = PrintMetadataUtil.toDesignerMetadata(printMetadata, baseLang);
		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		Map<String, Object> metadata = designerMetadata.getMetadata();
		// The timestamp makes each bilingual update carry a fresh value.
		metadata.put("timestamp", System.currentTimeMillis());
		Map<String, Object> paper = (Map<String, Object>) metadata.get("paper");
		paper.put("language", language);
		paper.put("multiLangs", multiLangs);
		// 保存当前设计状态
		proxy.invokeControlMethod(PRINT_DESIGNER, "stashMeta", new Object[0]);
		// 刷新打印数据
		proxy.invokeControlMethod(PRINT_DESIGNER, "updateMeta", new Object[]{metadata});
	}

	/**
	 * 加载语言数据
	 *
	 * @param tplId
	 * @param lang
	 * @return
	 */
	private Map<String, Map<String, Object>> loadSingleLocaleDataMap(String tplId, String lang) {
		String sql = String.format("select fdata from %s where fid = ? and flocaleid = ?", TABLE_PRINT_META_L);
		SqlParameter[] parameters = new SqlParameter[]{new SqlParameter("fid", 12, tplId),
				new SqlParameter("flocaleid", 12, lang)};
		// Only the first matching row is read. With no row the result is an empty string, and the
		// returned map stays empty.
		String data = DB.query(DBRoute.basedata, sql, parameters, rs -> {
			String localeData = "";
			if (rs.next()) {
				localeData = rs.getString(1);
			}
			return localeData;
		});
		// The map holds at most one entry, keyed by the requested language, in the shape
		// MetadataUtil.mergeLocaleDataMap takes.
		Map<String, Map<String, Object>> localeDataMap = new HashMap(1);
		if (StringUtils.isNotBlank(data)) {
			localeDataMap.put(lang, SerializationUtils.fromJsonString(data, Map.class));
		}
		return localeDataMap;
	}

	private List<Map<String, Object>> buildSortFields(String dataSourceKey, List<Map<String, Object>> dsList, BaseInfo baseInfo) {
		// A blank key, or the main form's own id, yields no sort fields.
		if (StringUtils.isBlank(dataSourceKey) || StringUtils.equals(dataSourceKey, baseInfo.getFormId())) {
			return Collections.emptyList();
		}
		List<Map<String, Object>> dataSources;
		// Uses the cached data sources when present. Otherwise it reloads them from the service
		// without caching the result and ignores any load errors.
		if ((dataSources = getDataSource()) == null) {
			dataSources = getDesignService().loadDataSource(baseInfo.getEntityId(), baseInfo.getRefList(), baseInfo.getCustomList(), new OpResult());
		}
		String[] split = dataSourceKey.split("\\.");
		// A key such as "bill.entry" finds the top-level source whose Key is "bill", then its
		// child "entry" flagged IsDataGridDs, and builds fields from that child's Items. A key
		// without a dot is treated as a reference data source.
		if (dataSourceKey.length() >= 2 && split.length >= 2) {
			String mainDs = split[0];
			String entryDs = split[1];
			Optional<Map<String, Object>> mainDsOp = dataSources.stream().filter(f -> StringUtils.equals(mainDs, String.valueOf(f.get("Key")))).findFirst();
			if (mainDsOp.isPresent()) {
				Map<String, Object> mainDsMap = mainDsOp.get();
				List<Map<String, Object>> items = (List<Map<String, Object>>) mainDsMap.get("Items");
				Optional<Map<String, Object>> entryDsMapOp = items.stream().filter(f -> StringUtils.equals(entryDs, f.get("Key").toString()) && f.containsKey("IsDataGridDs") && (Boolean) f.get("IsDataGridDs")).findFirst();
				if (entryDsMapOp.isPresent()) {
					Map<String, Object> entryDsMap = entryDsMapOp.get();
					List<Map<String, Object>> entryFieldMap = (List<Map<String, Object>>) entryDsMap.get("Items");
					return this.buildProperties(entryFieldMap, dsList);
				}
			}
			return Collections.emptyList();
		} else {
			return buildRefSortFields(dataSources, dataSourceKey, dsList);
		}
	}

	/**
	 * 构建排序字段结构
	 *
	 * @param sortFieldMap 所有字段
	 * @param dsList       绑定数据字段
	 * @return
	 */
	private List<Map<String, Object>> buildProperties(List<Map<String, Object>> sortFieldMap, List<Map<String, Object>> dsList) {
		// Bound fields are first deduplicated by bindField, keeping the first occurrence, so one
		// binding cannot produce duplicate sort entries.
		if (dsList != null) {
			Map<Object, Boolean> seen = new HashMap(dsList.size());
			dsList = dsList.stream().filter(f -> seen.putIfAbsent(f.get("bindField"), Boolean.TRUE) == null).collect(Collectors.toList());
		}
		List<Map<String, Object>> finalDsList = dsList;
		// Nodes with Items are expanded: report entry groups recursively, and other groups through
		// baseDataSortFields. Nodes without Items pass through unchanged. Only entries whose
		// SortedAble is true survive the final filter.
		return sortFieldMap.stream().flatMap(fMap -> {
			if (fMap.containsKey("Items")) {
				List<Map<String, Object>> pItems = (List<Map<String, Object>>) fMap.get("Items");
				if ("ReportEntryGroup".equals(fMap.get("Type"))) {
					List<Map<String, Object>> resultItems = new ArrayList(10);
					this.reportEntryGroupSortFields(finalDsList, fMap, pItems, resultItems);
					pItems = resultItems;
				} else {
					pItems = this.baseDataSortFields(finalDsList, fMap, pItems);
				}
				pItems.forEach(pItem -> {
					// Each expanded item's Name becomes ViewName, else Name, else an empty string,
					// with dots replaced by dashes. For example, "Qty.Total" becomes "Qty-Total".
					// The maps are changed in place.
					pItem.put("Name", String.valueOf(Optional.ofNullable(pItem.get("ViewName")).orElseGet(() -> {
						Object name = pItem.get("Name");
						if (StringUtils.isBlank(name)) {
							name = "";
						}
						return name;
					})).replaceAll("\\.", "-"));
				});
				return pItems.stream();
			} else {
				return Stream.of(fMap);
			}
		}).filter(f -> f.containsKey("SortedAble") && (Boolean) f.get("SortedAble")).collect(Collectors.toList());
	}

	private void reportEntryGroupSortFields(List<Map<String, Object>> finalDsList, Map<String, Object> fMap, List<Map<String, Object>> pItems, List<Map<String, Object>> resultItems) {
		// Nested report entry groups are searched recursively. Leaves are added unchanged, and
		// other children with Items are expanded through baseDataSortFields with that child as the
		// parent.
		for (Map<String, Object> pItem : pItems) {
			if (pItem.containsKey("Items")) {
				List<Map<String, Object>> items = (List<Map<String, Object>>) pItem.get("Items");
				if ("ReportEntryGroup".equals(pItem.get("Type"))) {
					this.reportEntryGroupSortFields(finalDsList, fMap, items, resultItems);
				} else {
					resultItems.addAll(this.baseDataSortFields(finalDsList, pItem, items));
				}
			} else {
				resultItems.add(pItem);
			}
		}

	}

	/**
	 * Name and number sub-properties are always kept, with the parent prefixed. For example,
	 * parent Key "customer" with Name "Customer" and child Key "name" with Name "Name" becomes
	 * "Customer-Name" and "customer.name". Other children are kept only where a bound field
	 * matches through filterItem. Without bound fields, only the name and number entries are
	 * returned, and these come before the matched ones.
	 */
	private List<Map<String, Object>> baseDataSortFields(List<Map<String, Object>> finalDsList, Map<String, Object> fMap, List<Map<String, Object>> pItems) {
		List<Map<String, Object>> addItems = new ArrayList(10);
		if (finalDsList != null) {
			for (Map<String, Object> pItem : pItems) {
				//基础资料名称分组和编号分组，需要特殊处理
				if (Boolean.parseBoolean(String.valueOf(pItem.get("NameProp"))) || Boolean.parseBoolean(String.valueOf(pItem.get("NumberProp")))) {
					continue;
				}
				List<Map<String, Object>> filterItem = this.filterItem(pItem, fMap, finalDsList);
				if (filterItem.size() <= 0) {
					continue;
				}
				addItems.addAll(filterItem);
			}
		}
		// peek renames the original child maps in place, not copies.
		pItems = pItems.stream().filter(f -> Boolean.parseBoolean(String.valueOf(f.get("NameProp"))) || Boolean.parseBoolean(String.valueOf(f.get("NumberProp")))).peek(m -> {
			m.put("Name", fMap.get("Name") + "-" + m.get("Name"));
			//加上父级key
			m.put("Key", fMap.get("Key") + "." + m.get("Key"));
		}).collect(Collectors.toList());
		pItems.addAll(addItems);
		return pItems;
	}

	/**
	 * 在绑定数据中查找对应的字段
	 *
	 * @param pItem   父节点
	 * @param fMap    Key
	 * @param dsList  已绑定数据（数据源）
	 * @return
	 */
	private List<Map<String, Object>> filterItem(Map<String, Object> pItem, Map<String, Object> fMap, List<Map<String, Object>> dsList) {
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>(10);
		// For each bound field, the first dot segment must equal the parent Key. A two-segment
		// field whose second segment equals this child's Key becomes an end node. A longer field
		// continues into the child's Items from the third segment, so "customer.address.city"
		// yields an end node keyed "customer.address.city" when "city" exists under "address".
		for (Map<String, Object> ds : dsList) {
			String bindField = String.valueOf(ds.get("bindField"));
			String[] split = bindField.split("\\.");
			if (!fMap.get("Key").equals(split[0])) {
				continue;
			}
			if (!(split.length <= 1 || pItem.get("Key").equals(split[1]))) {
				continue;
			} else if (split.length == 2) {
				items.add(this.createEndNode(pItem, split));
				continue;
			}
			List itemList;
			// A one-segment bindField names the base data field itself, so it has no child to match.
			if (split.length > 2 && (itemList = (List) pItem.get("Items")) != null) {
				//筛选除第一层第二层的绑定数据中存在的字段
				List<Map<String, Object>> childItems = this.filterChildItem(itemList, split, 2);
				if (childItems.size() > 0) {
					//添加
					items.addAll(childItems);
				}
			}
		}
		return items;
	}

	/**
	 * 判断当前item是否存在于已绑定的bindField中<br/>
	 * 这里是迭代第二层以后的数据，且筛选用的bindField;<br/>
	 *
	 * @param children 当前层级的所有字段
	 * @param bindField 筛选的字段
	 * @param index 标识第二层以后的字段的层级
	 * @return
	 */
	private List<Map<String, Object>> filterChildItem(List<Map<String, Object>> children, String[] bindField, int index) {
		// index points at the dot segment being matched at this depth. A match on the last segment
		// returns a single end node at once, and an earlier match recurses into that item's Items
		// with the next segment.
		List<Map<String, Object>> result = new ArrayList(10);
		for (Map<String, Object> item : children) {
			if (!bindField[index].equals(item.get("Key"))) {
				continue;
			}
			if (index == bindField.length - 1) {
				//此时也为递归结束条件。
				result.add(this.createEndNode(item, bindField));
				return result;
			}
			if ((children = (List<Map<String, Object>>) item.get("Items")) != null) {
				index++;
				List<Map<String, Object>> nodes = this.filterChildItem(children, bindField, index);
				if (nodes.size() > 0) {
					//添加递归的子级排序字段
					result.addAll(nodes);
				}
			}
		}
		return result;
	}


	/**
	 * 创建最终结构的树节点
	 * @param item
	 * @param bindField
	 * @return
	 */
	private Map<String, Object> createEndNode(Map<String, Object> item, String[] bindField) {
		// Builds a leaf whose Key is the full dotted bind path and whose SortedAble is true, so it
		// passes buildProperties' final filter. Name falls back from ViewName to Name to an empty
		// string.
		Map node = new HashMap(3);
		node.put("Name", String.valueOf(Optional.ofNullable(item.get("ViewName")).orElseGet(() -> {
			Object name = item.get("Name");
			if (StringUtils.isBlank(name)) {
				name = "";
			}
			return name;
		})));
		node.put("Key", String.join(".", bindField));
		node.put("SortedAble", true);
		return node;
	}

	/**
	 * 构建关联数据源的排序字段
	 * @param dataSources
	 * @param dataSourceKey
	 * @param dsList
	 * @return
	 */
	private List<Map<String, Object>> buildRefSortFields(List<Map<String, Object>> dataSources, String dataSourceKey, List<Map<String, Object>> dsList) {
		Optional<Map<String, Object>> refMainDsOp;
		// Only a top-level source whose Key equals dataSourceKey and which is flagged IsDataGridDs
		// is used. Otherwise, or when that source has no Items, the result is empty.
		if (!CollectionUtils.isEmpty(dataSources) && (refMainDsOp = dataSources.stream().filter(f -> StringUtils.equals(f.get("Key").toString(), dataSourceKey) && f.get("IsDataGridDs") != null && (Boolean) f.get("IsDataGridDs")).findFirst()).isPresent()) {
			Map<String, Object> refMainDs = refMainDsOp.get();
			if (refMainDs.containsKey("Items")) {
				List<Map<String, Object>> pItems = (List<Map<String, Object>>) refMainDs.get("Items");
				return this.buildProperties(pItems, dsList);
			}
			return Collections.emptyList();
		}
		return Collections.emptyList();
	}

	/**
	 * 切换为模板库中的模板
	 * @param stplId
	 */
	private void switchSTpl(String stplId) {
		String curLang = getPageCache().get(CACHE_CURRENT_LANG);
		// Combines the library template's paper, pages and original language with the rest of the
		// current template's stored data. The current template keeps its own number as key and its
		// cached name.
		LibraryDesignMetadata libraryDMeta = (LibraryDesignMetadata) libraryTplService.getDesignMeta(stplId);
		String dataTag = libraryDMeta.getData();
		Map metaMap = SerializeUtils.fromJsonString(dataTag, Map.class);
		String oriLang = (String) metaMap.get("oriLang");
		Map paper = (Map) metaMap.get("paper");
		Object pages = metaMap.get("pages");
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		String tplId = (String) showParameter.getCustomParam("id");
		DesignMetadata designMeta = (DesignMetadata) tplService.getDesignMeta(tplId);
		dataTag = designMeta.getData();
		metaMap = SerializeUtils.fromJsonString(dataTag, Map.class);
		BaseInfo baseInfo = this.getCacheBaseInfo();
		// The number comes from the stored template, not from the cached key, so a key changed and
		// saved in this session is also read from storage.
		paper.put("key", designMeta.getNumber());
		paper.put("name", baseInfo.getTplName());
		metaMap.put("paper", paper);
		metaMap.put("pages", pages);
		metaMap.put("stplId", stplId);
		metaMap.put("oriLang", oriLang);
		PrintMetadata printMetadata = PrintMetadataUtil.parseMetadata(metaMap);
		DesignerMetadata designerMetadata = PrintMetadataUtil.toDesignerMetadata(printMetadata, curLang);
		// Nothing is persisted here. Only the cached stplId and locale map change and the client
		// is updated, and the next save writes stplId through the content.
		baseInfo.setStplId(stplId);
		this.cacheBaseInfo(baseInfo);
		getPageCache().put(CACHE_LANG_MAP, SerializeUtils.toJsonString(designerMetadata.getLocaleValueMap()));
		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		Map param = new HashMap();
		param.put("paper", designerMetadata.getMetadata().get("paper"));
		param.put("pages", designerMetadata.getMetadata().get("pages"));
		proxy.invokeControlMethod(PRINT_DESIGNER, "updateMeta", new Object[]{param});
	}

	/**
	 * Replaces the whole cached workflow map with the dialog's result. A null result leaves it
	 * unchanged.
	 */
	private void modifyWFParam(Map wfParam) {
		BaseInfo baseInfo = this.getCacheBaseInfo();
		if (wfParam == null) {
			return;
		}
		baseInfo.setWfParam(wfParam);
		this.cacheBaseInfo(baseInfo);
	}

	private void addPlugin(Map returnData) {
		BaseInfo baseInfo = this.getCacheBaseInfo();
		if (returnData == null) {
			return;
		}
		// The dialog's "value" entry is stored as a JSON string in plugins, which save and preview
		// copy into the content.
		Object value = returnData.get("value");
		baseInfo.setPlugins(SerializeUtils.toJsonString(value));
		this.cacheBaseInfo(baseInfo);
	}

	private void modifyCustomDataSource(List<Map> returnData) {
		// Converts the dialog rows into client data-source nodes and caches the raw rows as JSON
		// in customDs. It then drops the cached data-source list so sort fields are rebuilt with
		// the change.
		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		// An empty result clears the client's custom list, sets customDs to null and drops the
		// cached data source.
		if (returnData == null || returnData.isEmpty()) {
			Map dsParam = new EnumMap(DsType.class);
			dsParam.put(DsType.Custom, Collections.EMPTY_LIST);
			proxy.invokeControlMethod(PRINT_DESIGNER, "updateDs", new Object[]{dsParam});
			BaseInfo cacheBaseInfo = this.getCacheBaseInfo();
			cacheBaseInfo.setCustomDs(null);
			this.cacheBaseInfo(cacheBaseInfo);
			removeDataSourceCache();
			return;
		}
		List customDsList = PrintDataSourceUtil.buildCustomDataSource(returnData);
		Map dsParam = new EnumMap(DsType.class);
		dsParam.put(DsType.Custom, customDsList);
		proxy.invokeControlMethod(PRINT_DESIGNER, "updateDs", new Object[]{dsParam});
		BaseInfo cacheBaseInfo = this.getCacheBaseInfo();
		cacheBaseInfo.setCustomDs(SerializeUtils.toJsonString(returnData));
		this.cacheBaseInfo(cacheBaseInfo);
		//清除原有缓存
		removeDataSourceCache();
	}

	private void modifyRefDataSource(List<Map> returnData) {
		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		String curLang = this.getPageCache().get(CACHE_CURRENT_LANG);
		List<Map> refDsList = Collections.EMPTY_LIST;
		// Only the first returned row is used, and its "value" is a JSON list of reference
		// sources. An empty or null result leaves the list empty, which clears the client's
		// reference nodes and caches "[]".
		if (!(returnData == null || returnData.isEmpty())) {
			Map row = returnData.get(0);
			String value = (String) row.get("value");
			refDsList = SerializeUtils.fromJsonString(value, List.class);
		}
		List refDsNodes = new ArrayList();
		// Each source's number is resolved to an entity id, and the source map gains entityId and
		// formId before it is cached. Its first loaded node is renamed to the alias in the current
		// language, so loadRefDs must return at least one node.
		for (Map ds : refDsList) {
			String formId = (String) ds.get("number");
			String entityId = MetadataDao.getIdByNumber(formId, MetaCategory.Entity);
			ds.put("entityId", entityId);
			ds.put("formId", formId);
			List<Map> refDs = PrtDataSourceUtil.loadRefDs(entityId);
			Map<String, String> aliasMap = (Map) ds.get("alias");
			refDs.get(0).put("Name", aliasMap.get(curLang));
			refDsNodes.addAll(refDs);
		}
		BaseInfo cacheBaseInfo = this.getCacheBaseInfo();
		cacheBaseInfo.setRefDs(SerializeUtils.toJsonString(refDsList));
		this.cacheBaseInfo(cacheBaseInfo);
		//清除原有缓存
		this.removeDataSourceCache();

		Map dsParam = new EnumMap(DsType.class);
		dsParam.put(DsType.Ref, refDsNodes);
		proxy.invokeControlMethod(PRINT_DESIGNER, "updateDs", new Object[]{dsParam});
	}

	private void cacheBaseInfo(BaseInfo baseInfo) {
		// BaseInfo survives only as JSON in the page cache. A handler that changes the object from
		// getCacheBaseInfo must pass it back here, or the change is lost.
		this.getPageCache().put(CACHE_BASE_INFO, SerializeUtils.toJsonString(baseInfo));
	}

	private BaseInfo getCacheBaseInfo() {
		return SerializeUtils.fromJsonString(this.getPageCache().get(CACHE_BASE_INFO), BaseInfo.class);
	}

	/**
	 * Grants access when the system parameter printcheckPermission is "false", or when the tenant
	 * property print.limit is not "true". Otherwise it checks the function permission on
	 * bos_manageprinttpl with organization 0, and only a result of 1 counts as granted.
	 */
	private static boolean checkPermission(String permissionItemId) {
		CustomParam customParam = new CustomParam();
		customParam.getSearchKeySet().add("printcheckPermission");
		Map<String, String> paramMap = SystemParamServiceHelper.loadCustomParameterFromCache(customParam);
		if ("false".equals(paramMap.get("printcheckPermission"))) {
			return true;
		}
		String limit = SystemPropertyUtils.getProptyByTenant("print.limit", RequestContext.get().getTenantId());
		if (limit != null && "true".equals(limit)) {
			long userId = RequestContext.get().getCurrUserId();
			int flag = PermissionServiceHelper.checkFunctionPermission(userId,
					0L, "bos_manageprinttpl", permissionItemId);
			boolean isHasPermission = flag == 1 ? true : false;
			return isHasPermission;
		}
		return true;
	}

	/**
	 * 校验打印模板权限的
	 * @param permissionItemId
	 * @return
	 */
	private boolean checkTplPermission(String permissionItemId) {
		// Returns true early when templates are not organization-isolated, when the permission
		// parameter is "false", for library templates, and when no management record or creating
		// organization is found. Only the remaining case runs the organization-level check and
		// shows an error when it fails.
		if (!PrintParamUtils.isTemplateOrgIsolated()) {
			//非模板隔离，直接返回true
			return true;
		}
		CustomParam customParam = new CustomParam();
		customParam.getSearchKeySet().add("printcheckPermission");
		Map<String, String> paramMap = SystemParamServiceHelper.loadCustomParameterFromCache(customParam);
		if ("false".equals(paramMap.get("printcheckPermission"))) {
			return true;
		}
		AbstractTplService designService = getDesignService();
		if (designService instanceof LibraryTplService) {
			return true;
		}
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		String id = (String) showParameter.getCustomParam("id");
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bos_manageprinttpl",
				"id,createorg", new QFilter[]{new QFilter("printtplid", "=", id)});
		if (dynamicObject == null) {
			return true;
		}
		DynamicObject orgObj = dynamicObject.getDynamicObject("createorg");
		if (orgObj == null) {
			return true;
		}
		long createorg = orgObj.getLong("id");

		//-1为系统预置模板
		if (createorg == -1) {
			return true;
		}
		// The check uses the template's creating organization and the id of the "cts" application.
		// Only a result of 1 counts as permission.
		boolean hasPermission = 1 == PermissionServiceHelper.checkPermission(
				Long.valueOf(RequestContext.get().getCurrUserId()),
				Long.valueOf(createorg), "15", AppMetadataCache.getAppInfoByNumber("cts").getId(),
				"bos_manageprinttpl", permissionItemId
		);
		if (!hasPermission) {
			String permItemName = String.valueOf(PermissionServiceHelper.getPermItemNameById("4715a0df000000ac"));
			String formName = String.valueOf(FormMetadataCache.getFormConfig("bos_manageprinttpl").getCaption());
			this.getView().showErrorNotification(String.format(ResManager.loadKDString("无“%1$s”的“%2$s”权限，请联系管理员。",
					"PrintDesignerPlugin_15", PROJECT_NAME), formName, permItemName));
		}
		return hasPermission;
	}
}
