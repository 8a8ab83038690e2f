/*
 * Static helpers for converting old controls. Localized names are copied into LocaleValue,
 * measurement strings lose their trailing unit and are parsed as Float, control lists are ordered
 * by index, and text is tested for being a JSON object.
 */
package kd.bos.print.business.metedata.transformer.convert;

import java.util.Comparator;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.print.control.BaseControl;
import kd.bos.print.api.metedata.LocaleValue;

/**
 * 旧模板转换的工具方法
 */
public class ConversionUtils {

	private ConversionUtils() {
	}

	/**
	 * 多语言文本转为新模板的多语言值
	 */
	public static LocaleValue getNameByLocaleString(LocaleString localeString) {
		LocaleValue<String> value = new LocaleValue<>();
		if (localeString != null) {
			// A null LocaleString gives an empty LocaleValue, never null, so callers can store the
			// result directly.
			value.putAll(localeString);
		}
		return value;
	}

	/**
	 * 取当前语言的尺寸值，如 "12.5mm" 得 12.5；未设置为 0
	 */
	public static Float getNumByLocaleString(LocaleString localeString) {
		return localeString == null ? 0f : getNumByString(localeString.getLocaleValue());
	}

	/**
	 * 去掉单位后解析数值，如 "12.5mm" 得 12.5；空为 0
	 */
	public static Float getNumByString(String str) {
		if (StringUtils.isBlank(str)) {
			return 0f;
		}
		String num = str.trim();
		// Characters that are not digits are dropped from the right. "12.5mm" stops at the 5 and
		// gives 12.5, "mm" runs down to 0 and gives 0, but a leading unit such as "x12" still
		// reaches Float.valueOf and throws NumberFormatException.
		int end = num.length();
		while (end > 0 && !Character.isDigit(num.charAt(end - 1))) {
			end--;
		}
		return end == 0 ? 0f : Float.valueOf(num.substring(0, end));
	}

	/**
	 * 按序号排序（行按行号，列和单元格按列号）
	 */
	public static void sortControls(List<BaseControl<?>> controls) {
		// Sorts in place, so the list must be mutable; List.sort is stable, so equal indexes keep
		// their order.
		controls.sort(Comparator.comparingInt(BaseControl::getIndex));
	}

	/**
	 * 是否为JSON对象文本
	 */
	public static boolean isJSONValid(String str) {
		if (StringUtils.isBlank(str)) {
			return false;
		}
		try {
			// Any exception from parsing is caught and reported as false, so only text that
			// fastjson accepts as an object passes.
			JSON.parseObject(str);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
