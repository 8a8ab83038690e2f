package kd.bos.print.business.metedata.service.migrate;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 导出模板库模板的主文件（.prt）
 */
@XmlRootElement(name = "libraryTpl")
@XmlAccessorType(XmlAccessType.FIELD)
public class LibraryTplXml extends AbstractTplXml {
}
