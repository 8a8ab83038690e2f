/*
 * Supplies the print-template details to AbstractImpExp: the printtpl folder, the PrintTplXml and
 * PrintMetaLangXml classes, the bos_print_meta metadata name and the routed table names. Saving
 * converts the parsed file into DesignMetadata and lets saveOrUpdate choose between overwrite and
 * insert. It then writes the language rows and resources under the resulting id in one
 * transaction. If the stored number differs from the file's number, it flags this in the result
 * map.
 */
package kd.bos.print.business.metedata.service.migrate;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBException;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.metadata.upgrade.UpgradeHelper;
import kd.bos.print.api.metedata.PrintMetadata;
import kd.bos.print.business.metedata.bean.AbstractDesignMetadata;
import kd.bos.print.business.metedata.bean.AbstractDesignMetadataL;
import kd.bos.print.business.metedata.bean.DesignMetadata;
import kd.bos.print.business.metedata.bean.IPrintBaseXml;
import kd.bos.print.business.metedata.bean.PrintMetaLangXml;
import kd.bos.print.business.metedata.bean.TplResource;
import kd.bos.print.business.metedata.service.PrintTplService;

/**
 * 打印模板的导入导出
 */
public class PrintTplImpExp extends AbstractImpExp<PrintTplService, PrintTplXml> {

	private final PrintTplService tplService = new PrintTplService();

	@Override
	protected PrintTplService getTplService() {
		// The shared service gets the current upgradeStrategy and appGroup on each call, before it
		// is used.
		tplService.setUpgradeStrategy(upgradeStrategy);
		tplService.setAppGroup(appGroup);
		return tplService;
	}

	@Override
	protected String getBaseDir() {
		return "printtpl";
	}

	@Override
	protected Class<? extends IPrintBaseXml> getTargetClass() {
		return PrintTplXml.class;
	}

	@Override
	protected Class<?> getLangTargetClass() {
		return PrintMetaLangXml.class;
	}

	@Override
	protected PrintTplXml createTargetObj(AbstractDesignMetadata tplObj, List<TplResource> resources) {
		// The cast requires the exported metadata to be a DesignMetadata; of also copies formId,
		// entityId and stplId.
		return PrintTplXml.of((DesignMetadata) tplObj, resources);
	}

	@Override
	protected IPrintBaseXml newInstance() {
		return new PrintTplXml();
	}

	@Override
	public void deployFile(PrintTplXml tplObj) {
		saveTpl(tplObj);
	}

	@Override
	public void saveTpl(PrintTplXml tplObj) {
		// Results go into a throwaway map, so a renumbering flag is lost on this path.
		saveTpl(new HashMap<>(), tplObj);
	}

	/**
	 * 按用户的导入方式（按id覆盖或按编码新增）保存模板及其多语言、图片资源；编码重新生成时在结果中标记
	 */
	@Override
	protected void saveTpl(Map<String, Object> result, PrintTplXml tplObj) {
		// 只有语言文件、没有主文件时，只保存语言数据
		if (tplObj.getNumber() == null) {
			saveTplMetaL(null, tplObj.getMetaLangList());
			return;
		}
		// toDesignMetadata copies the common fields and also formId, entityId and stplId.
		DesignMetadata designMeta = tplObj.toDesignMetadata();
		try (TXHandle tx = TX.required()) {
			// saveOrUpdate can leave designMeta with a different number, so the writes that follow
			// read designMeta's id only after the save.
			getTplService().saveOrUpdate(designMeta);
			saveTplMetaL(designMeta.getId(), tplObj.getMetaLangList());
			saveTplResources(designMeta.getId(), tplObj.getResources());
		}
		// This check runs after the transaction. For example, a file number A01 stored under any
		// other number sets isDuplicateNumber to the string "true". If saving throws, no flag is
		// set.
		if (!tplObj.getNumber().equals(designMeta.getNumber())) {
			result.put("isDuplicateNumber", "true");
		}
	}

	@Override
	protected String getMetaTableName() {
		// The language table name is the routed main table name with "_l" added.
		return getTableName() + "_l";
	}

	@Override
	protected String getTableName() {
		return UpgradeHelper.getTableName(PrintTplService.PRINT_METEDATA_TABLE, upgradeStrategy, appGroup);
	}

	@Override
	protected String getMetadataName() {
		return "bos_print_meta";
	}

	@Override
	protected void writeMetadataL(String localPath, PrintMetadata metadata, AbstractDesignMetadataL langTpl)
			throws IOException, JAXBException {
		AbstractTplXml.writeLangFile(localPath, metadata, langTpl);
	}
}
