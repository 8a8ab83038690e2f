// Stand-in for the host platform: tenant properties, read from the settings kd.tenant.<key>.
package kd.bos.login.utils;

public class SystemPropertyUtils {
	public static String getProptyByTenant(String key, String tenantId) {
		return System.getProperty("kd.tenant." + key);
	}
}
