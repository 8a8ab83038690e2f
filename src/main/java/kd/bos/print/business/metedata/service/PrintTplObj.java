/*
 * Holds final references to the PrintMetadata saved by updatePrintMeta and to the locale-value map
 * built by MetadataUtil.mergeBuildDataMap. Both are returned exactly as given.
 */
package kd.bos.print.business.metedata.service;

import java.util.Map;

import kd.bos.print.api.metedata.LocaleValue;
import kd.bos.print.api.metedata.PrintMetadata;

/**
 * 保存后的模板及其最新的多语言值
 */
public class PrintTplObj {
	private final PrintMetadata printMetadata;
	private final Map<String, LocaleValue> localeValueMap;

	public PrintTplObj(PrintMetadata printMetadata, Map<String, LocaleValue> localeValueMap) {
		this.printMetadata = printMetadata;
		this.localeValueMap = localeValueMap;
	}

	public PrintMetadata getPrintMetadata() {
		return printMetadata;
	}

	public Map<String, LocaleValue> getLocaleValueMap() {
		return localeValueMap;
	}
}
