// Stand-in for the host platform: table / entity type used during an upgrade (identity without strategy or group).
package kd.bos.metadata.upgrade;

import kd.bos.dataentity.metadata.DataEntityProperty;
import kd.bos.dataentity.metadata.DataEntityType;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class UpgradeHelper {
	public static String getTableName(String baseTable, UpgradeStrategy strategy, String appGroup) {
		return strategy == null || appGroup == null ? baseTable : strategy.tableName(baseTable, appGroup);
	}

	public static IDataEntityType getDataEntityType(IDataEntityType type, UpgradeStrategy strategy, String appGroup) {
		if (strategy == null || appGroup == null) {
			return type;
		}
		DataEntityType t = new DataEntityType(type.getName(), strategy.tableName(type.getAlias(), appGroup));
		for (IDataEntityProperty p : type.getProperties()) {
			t.add((DataEntityProperty) p);
		}
		return t;
	}
}
