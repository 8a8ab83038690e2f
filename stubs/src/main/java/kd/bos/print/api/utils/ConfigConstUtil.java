// Stand-in for the host platform: print configuration switches (settings kd.print.simpleDs, kd.print.dingtalk).
package kd.bos.print.api.utils;

public class ConfigConstUtil {

	public static boolean isUseSimpleDs() {
		return Boolean.parseBoolean(System.getProperty("kd.print.simpleDs", "false"));
	}

	public static boolean printWithDingTalk() {
		return Boolean.parseBoolean(System.getProperty("kd.print.dingtalk", "false"));
	}
}
