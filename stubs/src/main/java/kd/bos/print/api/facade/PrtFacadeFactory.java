// Stand-in for the host platform: finds the print extension facades registered with java.util.ServiceLoader.
package kd.bos.print.api.facade;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

public class PrtFacadeFactory {

	public static List<IPrtDataSourceFacade> getAllPrtDataSourceFacades() {
		return load(IPrtDataSourceFacade.class);
	}

	public static List<ITemplateUpgradeFacade> getAllTemplateUpgradeFacades() {
		return load(ITemplateUpgradeFacade.class);
	}

	private static <T> List<T> load(Class<T> type) {
		List<T> list = new ArrayList<>();
		ServiceLoader.load(type).forEach(list::add);
		return list;
	}
}
