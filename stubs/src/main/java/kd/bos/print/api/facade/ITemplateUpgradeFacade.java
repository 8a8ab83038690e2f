// Stand-in for the host platform: an extension told about old-template upgrades.
package kd.bos.print.api.facade;

import java.util.Map;

public interface ITemplateUpgradeFacade {
	/** Whether the template's business plug-ins need the upgrade; null = no answer. */
	Boolean notifyByPluginUpgrade(String tplId);

	/** Called per converted control with "convertResult", "context" and "sourceControl". */
	void afterCtrlConvert(Map<String, Object> params);
}
