/*
 * Print-template row bound to a form. On top of the shared fields it adds the form id, the entity
 * id and the template-library template id. AbstractTplService reads and writes these three columns
 * only when the bean is of this type.
 */
package kd.bos.print.business.metedata.bean;

import kd.bos.dataentity.metadata.DataEntityTypeAttribute;

/**
 * 打印模板（表 t_svc_printmeta）
 */
@DataEntityTypeAttribute(name = "bos_print_meta", tableName = "t_svc_printmeta")
public class DesignMetadata extends AbstractDesignMetadata {
	// 单据（表单）标识
	private String formId;
	private String entityId;
	// 模板库模板id
	private String stplId;

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	public String getStplId() {
		return stplId;
	}

	public void setStplId(String stplId) {
		this.stplId = stplId;
	}
}
