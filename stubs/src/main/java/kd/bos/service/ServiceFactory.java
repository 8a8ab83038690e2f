// Stand-in for the host platform: service lookup by interface (only IInteService is offered).
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.inte.api.IInteService;
import kd.bos.inte.api.InteService;

public class ServiceFactory {
	private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();
	static {
		SERVICES.put(IInteService.class, new InteService());
	}

	@SuppressWarnings("unchecked")
	public static <T> T getService(Class<T> type) {
		return (T) SERVICES.get(type);
	}
}
