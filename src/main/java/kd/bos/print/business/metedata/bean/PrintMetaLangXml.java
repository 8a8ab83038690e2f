/*
 * JAXB root element printMetaLang for one exported language file. With FIELD access, each private
 * field is marshalled as a child element named after the field. AbstractTplXml.writeLangFile fills
 * it from a locale row plus the template key. AbstractTplXml.copyTo reads localId and name back
 * into the template name.
 */
package kd.bos.print.business.metedata.bean;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 模板的一种语言（导出的.prtx文件），对应多语言表的一行
 */
@XmlRootElement(name = "printMetaLang")
@XmlAccessorType(XmlAccessType.FIELD)
public class PrintMetaLangXml {

	// 模板id
	private String id;
	// 模板编码，导入时据此与主文件归组
	private String number;
	/**
	 * Holds the locale id of the row. Its name is also the XML element name, so it differs from
	 * localeId in the locale-row beans.
	 */
	private String localId;
	private String name;
	private String data;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getLocalId() {
		return localId;
	}

	public void setLocalId(String localId) {
		this.localId = localId;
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
