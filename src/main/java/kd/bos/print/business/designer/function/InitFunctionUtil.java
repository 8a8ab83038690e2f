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
		String math = ResManager.loadKDString("数学", "InitFunctionUtil_0", PROJECT_NAME);
		String text = ResManager.loadKDString("文本", "InitFunctionUtil_1", PROJECT_NAME);
		String logic = ResManager.loadKDString("逻辑", "InitFunctionUtil_2", PROJECT_NAME);
		List<Map<String, Object>> funs = new ArrayList<>(12);
		funs.add(fun("SUM", "求和", math, "返回一组数值的和。", "number", "values"));
		funs.add(fun("COUNT", "计数", math, "返回一组值中非空值的个数。", "number", "values"));
		funs.add(fun("MAX", "最大值", math, "返回一组数值中的最大值。", "number", "values"));
		funs.add(fun("MIN", "最小值", math, "返回一组数值中的最小值。", "number", "values"));
		funs.add(fun("AVG", "平均值", math, "返回一组数值的算术平均值。", "number", "values"));
		funs.add(fun("ROUND", "四舍五入", math, "按指定的小数位数对数值四舍五入。", "number", "value", "digits"));
		funs.add(fun("ABS", "绝对值", math, "返回数值的绝对值。", "number", "value"));
		funs.add(fun("IF", "条件", logic, "条件成立时返回第二个参数，否则返回第三个参数。", "any", "condition", "trueValue", "falseValue"));
		funs.add(fun("UPPER", "大写", text, "将文本转换为大写。", "string", "text"));
		funs.add(fun("LOWER", "小写", text, "将文本转换为小写。", "string", "text"));
		funs.add(fun("LEN", "长度", text, "返回文本的字符个数。", "number", "text"));
		funs.add(fun("CONCAT", "连接", text, "将多个文本连接为一个文本。", "string", "texts"));
		return funs;
	}

	private static Map<String, Object> fun(String key, String name, String type, String desc, String ret, String... params) {
		Map<String, Object> fun = new HashMap<>(8);
		fun.put("Key", key);
		fun.put("Name", ResManager.loadKDString(name, "InitFunctionUtil_" + key, PROJECT_NAME));
		fun.put("Type", type);
		fun.put("Desc", ResManager.loadKDString(desc, "InitFunctionUtil_" + key + "_desc", PROJECT_NAME));
		fun.put("Params", Arrays.asList(params));
		fun.put("Return", ret);
		return fun;
	}
}
