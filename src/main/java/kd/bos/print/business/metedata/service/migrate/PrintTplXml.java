/*
 * JAXB root element printTpl for an exported print template, adding formId, entityId and stplId to
 * the fields shared with the other template files. of and toDesignMetadata copy data in opposite
 * directions and must list the same three fields, or a value is lost on a round trip.
 */
package kd.bos.print.business.metedata.service.migrate;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import kd.bos.print.business.metedata.bean.DesignMetadata;
import kd.bos.print.business.metedata.bean.TplResource;

/**
 * 导出打印模板的主文件（.prt）
 */
@XmlRootElement(name = "printTpl")
@XmlAccessorType(XmlAccessType.FIELD)
public class PrintTplXml extends AbstractTplXml {

	/**
	 * Field access makes JAXB read and write these private fields directly, with no getters
	 * needed.
	 */
	private String formId;
	private String entityId;
	private String stplId;

	static PrintTplXml of(DesignMetadata tplObj, List<TplResource> resources) {
		PrintTplXml xml = new PrintTplXml();
		xml.copyFrom(tplObj, resources);
		xml.formId = tplObj.getFormId();
		xml.entityId = tplObj.getEntityId();
		xml.stplId = tplObj.getStplId();
		return xml;
	}

	DesignMetadata toDesignMetadata() {
		DesignMetadata tplObj = new DesignMetadata();
		copyTo(tplObj);
		tplObj.setFormId(formId);
		tplObj.setEntityId(entityId);
		tplObj.setStplId(stplId);
		return tplObj;
	}
}
