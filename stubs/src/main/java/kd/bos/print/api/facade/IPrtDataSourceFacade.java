// Stand-in for the host platform: an extension that may replace a template's data source list (null = no answer).
package kd.bos.print.api.facade;

import java.util.List;

public interface IPrtDataSourceFacade {
	List buildCustomDs(String entityId, List dataSource);
}
