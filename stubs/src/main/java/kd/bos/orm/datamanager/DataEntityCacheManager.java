// Stand-in for the host platform: entity cache eviction; the ORM stand-in reads the database directly, so it only records evictions.
package kd.bos.orm.datamanager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DataEntityCacheManager {
	private static final List<String> EVICTED = new CopyOnWriteArrayList<>();
	private final String name;

	public DataEntityCacheManager(String tableOrEntity) {
		this.name = tableOrEntity;
	}

	public void removeByPrimaryKey(Object... pks) {
		for (Object pk : pks) {
			EVICTED.add(name + ":" + pk);
		}
	}

	/** Evictions as "table:pk", for tests. */
	public static List<String> evicted() {
		return EVICTED;
	}

	public static void clear() {
		EVICTED.clear();
	}
}
