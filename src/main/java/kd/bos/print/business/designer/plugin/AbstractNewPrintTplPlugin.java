/*
 * Base form plugin for creating a print template from an existing template's data. Subclasses
 * supply genTplNumber and the ok and cancel buttons are registered here. createPrintTemplate
 * checks the number is free, copies the source map with a new id, number, name, entity, form and
 * fixed language, mirrors those on the paper settings, and saves the design record together with
 * per-language copies through PrintTplService.
 */
package kd.bos.print.business.designer.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.print.business.metedata.bean.AbstractDesignMetadataL;
import kd.bos.print.business.metedata.bean.DesignMetadata;
import kd.bos.print.business.metedata.bean.DesignMetadataL;
import kd.bos.print.business.metedata.service.PrintTplService;

/**
 * 新建打印模板的表单基类：确定、取消按钮，生成编码，保存新模板
 */
public abstract class AbstractNewPrintTplPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only registers the listeners; what the clicks do is not defined in this class.
		this.addClickListeners("btnok", "btncancel");
	}

	/**
	 * 由给定编码生成新模板编码
	 */
	protected abstract String genTplNumber(String number);

	/**
	 * 以metadata为模板数据新建模板（新id、编码、名称、固定语言），连同各语言数据保存；编码已存在时报错
	 *
	 * @param localValueMap 语言 → 该语言的模板数据，可为空
	 * @return 新模板数据
	 */
	@SuppressWarnings("unchecked")
	protected Map createPrintTemplate(String number, ILocaleString name, String entityId, String formId, Map metadata,
			Map<String, String> localValueMap, String fixedLang) {
		// Checked before any id is generated or anything is saved, so a taken number leaves
		// nothing behind.
		if (NumberCheckUtils.isNumberExist(number)) {
			throw new KDBizException(ResManager.loadKDString("模板编码已存在，请重新输入。", "NumberCheckUtils_3", "bos-print-business"));
		}
		String id = DB.genStringId(PrintTplService.PRINT_METEDATA_TABLE);
		// A null fixed language is stored as an empty string, which also turns fixedLangMode off
		// below.
		String lang = fixedLang == null ? "" : fixedLang;
		// Shallow copy: the source map stays unchanged, but nested values other than paper are
		// shared with it.
		Map<String, Object> data = new HashMap<>(metadata);
		data.put("id", id);
		data.put("key", number);
		data.put("name", name);
		data.put("entityId", entityId);
		data.put("formId", formId);
		data.put("fixedLang", lang);
		// 纸张上的编码、名称、固定语言与模板一致
		Object paperObj = data.get("paper");
		if (paperObj instanceof Map) {
			// Paper is copied before its edits so the source's paper map keeps its values.
			Map<String, Object> paper = new HashMap<>((Map<String, Object>) paperObj);
			paper.put("key", number);
			paper.put("name", name);
			// Language settings are written only when the paper already has fixedLangMode, so
			// papers without that key keep their shape.
			if (paper.containsKey("fixedLangMode")) {
				paper.put("fixedLangMode", StringUtils.isNotEmpty(lang));
				paper.put("fixedLang", lang);
			}
			data.put("paper", paper);
		}

		DesignMetadata designMeta = new DesignMetadata();
		designMeta.setId(id);
		designMeta.setNumber(number);
		designMeta.setData(SerializationUtils.toJsonString(data));
		designMeta.setEntityId(entityId);
		designMeta.setFormId(formId);
		designMeta.setlName(LocaleString.fromMap(name));

		// 各语言数据沿用源模板，其中的模板名称换成新名称
		List<AbstractDesignMetadataL> metadataLs = new ArrayList<>();
		if (localValueMap != null) {
			for (Map.Entry<String, String> entry : localValueMap.entrySet()) {
				// The per-language name is looked up by locale key; with a null name every copy
				// has no name entry.
				String localName = name == null ? null : name.get(entry.getKey());
				Map<String, Object> localData = SerializationUtils.fromJsonString(entry.getValue(), Map.class);
				// The source name is always removed so a blank new name cannot leave the old one
				// behind.
				localData.remove("name");
				if (StringUtils.isNotBlank(localName)) {
					localData.put("name", localName);
				}
				DesignMetadataL metadataL = new DesignMetadataL();
				metadataL.setId(id);
				metadataL.setLocaleId(entry.getKey());
				metadataL.setName(localName);
				metadataL.setData(SerializationUtils.toJsonString(localData));
				metadataLs.add(metadataL);
			}
		}
		// The main record and all language records go to a single save call.
		new PrintTplService().save(designMeta, metadataLs);
		// Returns the map built above, with the new id and paper copy, not the per-language data.
		return data;
	}
}
