/*
 * Translates values read from model XML elements through ResManager, driven by the LangConvert
 * attribute on the element's parent. convert keeps only the rule items whose name equals the
 * element's tag: a bare item translates a string value as a whole, while an item with a key list
 * walks the JSON value with convertJson. Resource ids are built from the owner Id, the element
 * name and the path inside the JSON.
 */
package kd.bos.print.business.control;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

import org.dom4j.Element;

/**
 * 模型元素值的多语言转换。
 * 所属元素的 LangConvert 属性列出要翻译的子元素，以 ';' 分隔：
 * "Tips" 翻译子元素 Tips 的文本（资源id：所属Id_Tips）；
 * "Editor:Name,Text" 翻译子元素 Editor 的 JSON 中键为 Name 或 Text 的文本，任意层级（资源id：所属Id_Editor_路径，如 HorAlignment_Editor_Enum_0_Name）。
 */
public class PrintModelLangUtil {

	public static Object convert(Object value, Element element, String modelType) {
		Element owner = element.getParent();
		// Without a parent or a LangConvert value the value is returned untouched.
		String langConvert = owner == null ? null : owner.attributeValue("LangConvert");
		if (StringUtils.isBlank(langConvert)) {
			return value;
		}
		String project = "bos-print-" + modelType;
		// Example: owner Id HorAlignment and element Editor give the prefix HorAlignment_Editor.
		String prefix = owner.attributeValue("Id") + "_" + element.getName();
		for (String item : langConvert.split(";")) {
			String[] parts = item.split(":");
			if (!parts[0].equals(element.getName())) {
				continue;
			}
			if (parts.length == 1) {
				if (value instanceof String) {
					// Returns at the first matching bare item; a non-string value skips it and the
					// loop goes on.
					return ResManager.loadKDString((String) value, prefix, project);
				}
			} else {
				// Changes value in place and keeps looping, so several matching items all apply.
				convertJson(value, prefix, Arrays.asList(parts[1].split(",")), project);
			}
		}
		return value;
	}

	// 原地替换，JSON对象、数组保持原类型（调用方会强转为JSONObject或在列表上追加）
	private static void convertJson(Object value, String path, List<String> keys, String project) {
		if (value instanceof Map) {
			for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
				String entryPath = path + "_" + entry.getKey();
				// A listed key is translated only when its value is a string; anything else,
				// including a listed key holding an object, is searched deeper.
				if (keys.contains(entry.getKey()) && entry.getValue() instanceof String) {
					entry.setValue(ResManager.loadKDString((String) entry.getValue(), entryPath, project));
				} else {
					convertJson(entry.getValue(), entryPath, keys, project);
				}
			}
		} else if (value instanceof List) {
			List list = (List) value;
			for (int i = 0; i < list.size(); i++) {
				// List indexes join the path: item 0 of Enum with key Name yields
				// prefix_Enum_0_Name.
				convertJson(list.get(i), path + "_" + i, keys, project);
			}
		}
	}
}
