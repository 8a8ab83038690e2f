/*
 * Bean for one row of a template's per-locale table (main table name plus "_l"). It holds the
 * template id, a locale id, that locale's name and its locale data, which getPrintMetadata parses
 * as JSON.
 */
package kd.bos.print.business.metedata.bean;

/**
 * 模板的多语言行：某一语言的名称和多语言数据
 */
public abstract class AbstractDesignMetadataL {
	// 模板id
	private String id;
	private String localeId;
	private String name;
	private String data;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLocaleId() {
		return localeId;
	}

	public void setLocaleId(String localeId) {
		this.localeId = localeId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
