// Stand-in for the host platform: the operation log; entries are kept in memory, readable by tests.
package kd.bos.servicehelper.log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.host.Host;

public class LogServiceHelper {
	private static final List<Map<String, Object>> ENTRIES = Collections.synchronizedList(new ArrayList<>());

	static {
		Host.onReset(ENTRIES::clear);
	}

	public static void addLog(String appId, String formId, String client, String opKey, String opName, String desc) {
		RequestContext ctx = RequestContext.get();
		Map<String, Object> entry = new LinkedHashMap<>();
		entry.put("appId", appId);
		entry.put("formId", formId);
		entry.put("client", client);
		entry.put("opKey", opKey);
		entry.put("opName", opName);
		entry.put("desc", desc);
		entry.put("userId", ctx.getCurrUserId());
		entry.put("orgId", ctx.getOrgId());
		entry.put("time", new Date());
		ENTRIES.add(entry);
	}

	/** The entries written so far, oldest first. */
	public static List<Map<String, Object>> entries() {
		return new ArrayList<>(ENTRIES);
	}
}
