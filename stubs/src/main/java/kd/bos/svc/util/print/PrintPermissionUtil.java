// Stand-in for the host platform: grants the current tenant rights on print resources; the stand-in records the ids.
package kd.bos.svc.util.print;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PrintPermissionUtil {
	private static final List<String> RESOURCE_IDS = new CopyOnWriteArrayList<>();

	public static void setMetaRcPermission(List<String> resourceIds) {
		if (resourceIds != null) {
			RESOURCE_IDS.addAll(resourceIds);
		}
	}

	public static void clear() {
		RESOURCE_IDS.clear();
	}
}
