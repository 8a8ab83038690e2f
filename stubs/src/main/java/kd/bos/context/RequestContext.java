// Stand-in for the host platform: the current request's user, tenant, account, org and language, read from kd.* settings.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {
	private static final RequestContext INSTANCE = new RequestContext();

	public static RequestContext get() {
		return INSTANCE;
	}

	public Lang getLang() {
		return Lang.from(System.getProperty("kd.lang", "zh_CN"));
	}

	public String getTenantId() {
		return System.getProperty("kd.tenantId", "tenant1");
	}

	public String getAccountId() {
		return System.getProperty("kd.accountId", "acct1");
	}

	public long getCurrUserId() {
		return Long.parseLong(getUserId());
	}

	public String getUserId() {
		return System.getProperty("kd.userId", "1").trim();
	}

	public long getOrgId() {
		return Long.parseLong(System.getProperty("kd.orgId", "100").trim());
	}
}
