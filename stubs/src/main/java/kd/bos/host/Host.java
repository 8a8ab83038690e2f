// Stand-in for the host platform: resets the whole stand-in (database, caches, locks, recorded state, kd.* settings).
package kd.bos.host;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.cache.CacheFactory;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.orm.datamanager.DataEntityCacheManager;

public class Host {
	private static final List<Runnable> RESET_HOOKS = new CopyOnWriteArrayList<>();

	/** Other stand-ins register how their recorded state is cleared. */
	public static void onReset(Runnable hook) {
		RESET_HOOKS.add(hook);
	}

	public static void reset() {
		DB.reset();
		CacheFactory.getCommonCacheFactory().clearLocalCaches();
		DLock.clear();
		DataEntityCacheManager.clear();
		for (Runnable r : RESET_HOOKS) {
			r.run();
		}
		for (String key : System.getProperties().stringPropertyNames()) {
			if (key.startsWith("kd.")) {
				System.clearProperty(key);
			}
		}
	}
}
