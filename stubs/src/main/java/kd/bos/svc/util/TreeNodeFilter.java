// Stand-in for the host platform: F7 tree filters; the admin filter is recorded on the show parameter.
package kd.bos.svc.util;

import kd.bos.form.FormShowParameter;

public class TreeNodeFilter {
	/** Custom param set on the F7's show parameter: only nodes the current user administers are offered. */
	public static final String ADMIN_FILTER = "f7AdminFilter";

	public static void addF7AdminFilter(FormShowParameter parameter) {
		parameter.setCustomParam(ADMIN_FILTER, Boolean.TRUE);
	}
}
