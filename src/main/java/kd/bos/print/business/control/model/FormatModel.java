/*
 * Supplies fixed date and time format choices as option lists; each call builds new lists and
 * maps, so callers may modify what they get.
 */
package kd.bos.print.business.control.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 日期、时间格式选项
 */
public class FormatModel {

	private static final String[] DATE_FORMATS = {"yyyy-MM-dd", "yyyy/MM/dd", "yyyy年MM月dd日", "yyyyMMdd", "MM/dd/yyyy", "dd/MM/yyyy"};

	private static final String[] TIME_FORMATS = {"HH:mm:ss", "HH:mm", "hh:mm:ss a", "HH时mm分ss秒"};

	public static List<Map<String, String>> getDateFormats() {
		// Six options, in array order.
		return toOptions(DATE_FORMATS);
	}

	public static List<Map<String, String>> getTimeFormats() {
		// Four options, in array order.
		return toOptions(TIME_FORMATS);
	}

	// 每个格式一个选项 {Value: 格式, Name: 格式}
	private static List<Map<String, String>> toOptions(String[] formats) {
		// Sized to the array so no growth is needed.
		List<Map<String, String>> options = new ArrayList<>(formats.length);
		for (String format : formats) {
			Map<String, String> option = new HashMap<>(2);
			option.put("Value", format);
			option.put("Name", format);
			options.add(option);
		}
		return options;
	}
}
