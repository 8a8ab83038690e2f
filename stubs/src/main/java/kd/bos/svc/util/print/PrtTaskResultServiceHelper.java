// Stand-in for the host platform: print task results, registered by tests or the shell (cleared by Host.reset).
package kd.bos.svc.util.print;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.host.Host;

public class PrtTaskResultServiceHelper {
	private static final Map<String, PrtTaskResult> RESULTS = new ConcurrentHashMap<>();

	static {
		Host.onReset(RESULTS::clear);
	}

	public static void register(String taskId, PrtTaskResult result) {
		RESULTS.put(taskId, result);
	}

	/** The task's result, or null when no task has this id. */
	public static PrtTaskResult getPrtResult(String taskId) {
		return RESULTS.get(taskId);
	}

	public static PrtTaskResult getPrtResult(String taskId, boolean fromCache) {
		return RESULTS.get(taskId);
	}
}
