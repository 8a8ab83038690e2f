/*
 * Contract for an exported template's XML root: its number and the attached per-locale language
 * entries.
 */
package kd.bos.print.business.metedata.bean;

import java.util.List;

/**
 * 导出模板主文件（.prt/.xml）的JAXB根对象
 */
public interface IPrintBaseXml {

	String getNumber();

	/**
	 * 模板的多语言文件，不为空且可添加
	 */
	List<PrintMetaLangXml> getMetaLangList();

	void setMetaLangList(List<PrintMetaLangXml> metaLangList);
}
