// Stand-in for the host platform: where upgrade data goes (tables get the app group as suffix).
package kd.bos.metadata.upgrade;

public class UpgradeStrategy {
	public String tableName(String baseTable, String appGroup) {
		return baseTable + "_" + appGroup;
	}
}
