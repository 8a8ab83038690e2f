// Stand-in for the host platform: grants the current tenant rights on print resources; nothing here reads the grants, so none are kept.
package kd.bos.svc.util.print;

import java.util.List;

public class PrintPermissionUtil {

	public static void setMetaRcPermission(List<String> resourceIds) {
	}
}
