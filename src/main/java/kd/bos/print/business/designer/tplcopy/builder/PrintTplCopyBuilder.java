/*
 * Builds copy data from the source template selected on the form, retargeting it when another
 * business form is chosen.
 */
package kd.bos.print.business.designer.tplcopy.builder;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.print.business.metedata.bean.DesignMetadata;
import kd.bos.print.business.metedata.service.PrintTplService;

/**
 * 由源打印模板构建复制模板的数据，业务单据取表单上选择的单据
 */
public class PrintTplCopyBuilder implements ITplCopyBuilder {

	private final IDataModel model;

	public PrintTplCopyBuilder(IDataModel model) {
		this.model = model;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map build() {
		DynamicObject oriTpl = (DynamicObject) model.getValue("oritpl");
		DesignMetadata oriMeta = oriTpl == null ? null : new PrintTplService().getDesignMeta(oriTpl.getString("id"));
		// Covers both an empty selection and a template that no longer loads.
		if (oriMeta == null) {
			throw new KDBizException(ResManager.loadKDString("模板不存在，或已被删除。", "PrintDesignerPlugin_2", "bos-print-business"));
		}
		Map<String, Object> metadata = SerializationUtils.fromJsonString(oriMeta.getData(), Map.class);
		// Overwrites any id held in the stored JSON with the record id.
		metadata.put("id", oriMeta.getId());
		DynamicObject bizEntity = (DynamicObject) model.getValue("bizentity");
		// With no form selected, formId and entityId stay as in the source.
		if (bizEntity != null) {
			String formId = bizEntity.getString("id");
			// 换了业务单据时，实体取该单据的实体
			if (!formId.equals(metadata.get("formId"))) {
				metadata.put("formId", formId);
				metadata.put("entityId", MetadataDao.getIdByNumber(formId, MetaCategory.Entity));
			}
		}
		return metadata;
	}
}
