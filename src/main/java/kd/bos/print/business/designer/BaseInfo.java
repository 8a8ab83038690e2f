/*
 * Bean for the template's basic info kept as JSON in the designer page cache: entity, form and
 * template ids, the localized template name, workflow parameters, and three JSON-array strings for
 * related data sources, custom data sources and plugins. getRefList, getCustomList and
 * getPluginList parse those strings on each call and are excluded from fastjson serialization both
 * ways, so the cached JSON holds only the raw strings.
 */
package kd.bos.print.business.designer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.print.api.metedata.LocaleValue;
import kd.bos.print.api.utils.SerializeUtils;

/**
 * 设计器页面缓存中的模板基本信息（JSON）
 */
public class BaseInfo {
	private String entityId;
	private String formId;
	private String tplId;
	private String tplKey;
	private LocaleValue<String> tplName;
	// 模板库模板id
	private String stplId;
	/**
	 * Defaults to "0" when nothing sets it.
	 */
	private String bizType = "0";
	private Map wfParam;
	// 关联数据源（JSON数组）
	private String refDs;
	// 自定义数据源（JSON数组）
	private String customDs;
	// 插件（JSON数组）
	private String plugins;
	private String oriLang;

	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public String getTplId() {
		return tplId;
	}

	public void setTplId(String tplId) {
		this.tplId = tplId;
	}

	public String getTplKey() {
		return tplKey;
	}

	public void setTplKey(String tplKey) {
		this.tplKey = tplKey;
	}

	public LocaleValue<String> getTplName() {
		return tplName;
	}

	public void setTplName(LocaleValue<String> tplName) {
		this.tplName = tplName;
	}

	public String getStplId() {
		return stplId;
	}

	public void setStplId(String stplId) {
		this.stplId = stplId;
	}

	public String getBizType() {
		return bizType;
	}

	public void setBizType(String bizType) {
		this.bizType = bizType;
	}

	public Map getWfParam() {
		return wfParam;
	}

	public void setWfParam(Map wfParam) {
		this.wfParam = wfParam;
	}

	public String getRefDs() {
		return refDs;
	}

	public void setRefDs(String refDs) {
		this.refDs = refDs;
	}

	public String getCustomDs() {
		return customDs;
	}

	public void setCustomDs(String customDs) {
		this.customDs = customDs;
	}

	public String getPlugins() {
		return plugins;
	}

	public void setPlugins(String plugins) {
		this.plugins = plugins;
	}

	public String getOriLang() {
		return oriLang;
	}

	public void setOriLang(String oriLang) {
		this.oriLang = oriLang;
	}

	/**
	 * Parsed anew on every call, so edits to the returned list are not written back to refDs;
	 * change the data through setRefDs.
	 */
	@JSONField(serialize = false, deserialize = false)
	public List<Map> getRefList() {
		return toList(refDs);
	}

	@JSONField(serialize = false, deserialize = false)
	public List<Map> getCustomList() {
		// Same parsing as getRefList, applied to customDs.
		return toList(customDs);
	}

	@JSONField(serialize = false, deserialize = false)
	public List<Map> getPluginList() {
		return toList(plugins);
	}

	// 空白（或 JSON null）时为空列表
	private static List<Map> toList(String json) {
		// Example: null, "" or spaces give an empty list without parsing.
		if (StringUtils.isBlank(json)) {
			return new ArrayList<>(0);
		}
		// The cast is unchecked, so the string is expected to hold a JSON array of objects.
		List<Map> list = (List<Map>) SerializeUtils.fromJsonString(json, List.class);
		return list == null ? new ArrayList<>(0) : list;
	}
}
