/*
 * Provides the function catalogue offered to designer formulas as a list of maps. getFun localizes
 * the three category names once and then builds twelve entries through fun. Each entry holds a
 * key, a localized name and description, its category, a return type and its parameter names, and
 * the list keeps the order in which entries are added.
 */
package kd.bos.print.business.designer.function;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * 设计器公式可用的函数定义
 */
public class InitFunctionUtil {

	private static final String PROJECT_NAME = "bos-print-business";

	/**
	 * 函数列表，每项含 Key（函数名）、Name、Type（分类）、Desc、Params（参数名）和 Return（返回类型）
	 */
	public static Object getFun() {
		// Category names are loaded once and shared by every entry in that group.
		String math = ResManager.loadKDString("数学", "InitFunctionUtil_0", PROJECT_NAME);
		String text = ResManager.loadKDString("文本", "InitFunctionUtil_1", PROJECT_NAME);
		String logic = ResManager.loadKDString("逻辑", "InitFunctionUtil_2", PROJECT_NAME);
		// Capacity 12 matches the number of entries added below.
		List<Map<String, Object>> funs = new ArrayList<>(12);
		// Order: the seven math functions, then IF under logic, then the four text functions.
		funs.add(fun("SUM", ResManager.loadKDString("求和", "InitFunctionUtil_3", PROJECT_NAME), math,
				ResManager.loadKDString("返回一组数值的和。", "InitFunctionUtil_4", PROJECT_NAME), "number", "values"));
		funs.add(fun("COUNT", ResManager.loadKDString("计数", "InitFunctionUtil_5", PROJECT_NAME), math,
				ResManager.loadKDString("返回一组值中非空值的个数。", "InitFunctionUtil_6", PROJECT_NAME), "number", "values"));
		funs.add(fun("MAX", ResManager.loadKDString("最大值", "InitFunctionUtil_7", PROJECT_NAME), math,
				ResManager.loadKDString("返回一组数值中的最大值。", "InitFunctionUtil_8", PROJECT_NAME), "number", "values"));
		funs.add(fun("MIN", ResManager.loadKDString("最小值", "InitFunctionUtil_9", PROJECT_NAME), math,
				ResManager.loadKDString("返回一组数值中的最小值。", "InitFunctionUtil_10", PROJECT_NAME), "number", "values"));
		funs.add(fun("AVG", ResManager.loadKDString("平均值", "InitFunctionUtil_11", PROJECT_NAME), math,
				ResManager.loadKDString("返回一组数值的算术平均值。", "InitFunctionUtil_12", PROJECT_NAME), "number", "values"));
		funs.add(fun("ROUND", ResManager.loadKDString("四舍五入", "InitFunctionUtil_13", PROJECT_NAME), math,
				ResManager.loadKDString("按指定的小数位数对数值四舍五入。", "InitFunctionUtil_14", PROJECT_NAME), "number", "value", "digits"));
		funs.add(fun("ABS", ResManager.loadKDString("绝对值", "InitFunctionUtil_15", PROJECT_NAME), math,
				ResManager.loadKDString("返回数值的绝对值。", "InitFunctionUtil_16", PROJECT_NAME), "number", "value"));
		// IF is the only entry with return type any and with three parameters.
		funs.add(fun("IF", ResManager.loadKDString("条件", "InitFunctionUtil_17", PROJECT_NAME), logic,
				ResManager.loadKDString("条件成立时返回第二个参数，否则返回第三个参数。", "InitFunctionUtil_18", PROJECT_NAME), "any", "condition", "trueValue", "falseValue"));
		funs.add(fun("UPPER", ResManager.loadKDString("大写", "InitFunctionUtil_19", PROJECT_NAME), text,
				ResManager.loadKDString("将文本转换为大写。", "InitFunctionUtil_20", PROJECT_NAME), "string", "text"));
		funs.add(fun("LOWER", ResManager.loadKDString("小写", "InitFunctionUtil_21", PROJECT_NAME), text,
				ResManager.loadKDString("将文本转换为小写。", "InitFunctionUtil_22", PROJECT_NAME), "string", "text"));
		funs.add(fun("LEN", ResManager.loadKDString("长度", "InitFunctionUtil_23", PROJECT_NAME), text,
				ResManager.loadKDString("返回文本的字符个数。", "InitFunctionUtil_24", PROJECT_NAME), "number", "text"));
		funs.add(fun("CONCAT", ResManager.loadKDString("连接", "InitFunctionUtil_25", PROJECT_NAME), text,
				ResManager.loadKDString("将多个文本连接为一个文本。", "InitFunctionUtil_26", PROJECT_NAME), "string", "texts"));
		return funs;
	}

	/**
	 * The return type comes before the varargs, so every name after it is read as a parameter
	 * name.
	 */
	private static Map<String, Object> fun(String key, String name, String type, String desc, String ret, String... params) {
		// Capacity 8 holds the six keys without a resize.
		Map<String, Object> fun = new HashMap<>(8);
		fun.put("Key", key);
		fun.put("Name", name);
		fun.put("Type", type);
		fun.put("Desc", desc);
		// Arrays.asList gives a fixed-size list, so parameters cannot be added to or removed from
		// it later.
		fun.put("Params", Arrays.asList(params));
		fun.put("Return", ret);
		return fun;
	}
}
