// Stand-in for the host platform: application metadata; the stand-in's applications use their number as id.
package kd.bos.entity;

public class AppMetadataCache {
	public static AppInfo getAppInfoByNumber(String appNumber) {
		return appNumber == null ? null : new AppInfo(appNumber);
	}
}
