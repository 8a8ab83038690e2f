// Stand-in for the host platform: permission constants.
package kd.bos.permission.constant;

public class PermApiConst {
	/** Entry id of the administrator role under the three-role strategy. */
	public static final long THREE_STRATEGY_1_ADMIN_ENTRYID = 1L;
}
