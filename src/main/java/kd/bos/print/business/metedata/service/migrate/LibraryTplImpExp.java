/*
 * Supplies the library-template details to the shared import and export flow of AbstractImpExp:
 * the librarytpl folder, the LibraryTplXml and PrintMetaLangXml classes, the bos_print_library
 * metadata name and the routed main and language table names. Saving turns a parsed LibraryTplXml
 * into LibraryDesignMetadata and lets isUpdateTplData choose between update, insert and skip. The
 * main record, its language rows and its resources are then written under one id inside one
 * transaction scope.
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
import kd.bos.print.business.metedata.bean.IPrintBaseXml;
import kd.bos.print.business.metedata.bean.LibraryDesignMetadata;
import kd.bos.print.business.metedata.bean.PrintMetaLangXml;
import kd.bos.print.business.metedata.bean.TplResource;
import kd.bos.print.business.metedata.service.LibraryTplService;

/**
 * 模板库模板的导入导出
 */
public class LibraryTplImpExp extends AbstractImpExp<LibraryTplService, LibraryTplXml> {

	/**
	 * One service instance is reused, and getTplService sets upgradeStrategy and appGroup again on
	 * every call, so the service always follows the current settings.
	 */
	private final LibraryTplService tplService = new LibraryTplService();

	@Override
	protected LibraryTplService getTplService() {
		tplService.setUpgradeStrategy(upgradeStrategy);
		tplService.setAppGroup(appGroup);
		return tplService;
	}

	@Override
	protected String getBaseDir() {
		return "librarytpl";
	}

	@Override
	protected Class<? extends IPrintBaseXml> getTargetClass() {
		return LibraryTplXml.class;
	}

	@Override
	protected Class<?> getLangTargetClass() {
		return PrintMetaLangXml.class;
	}

	@Override
	protected LibraryTplXml createTargetObj(AbstractDesignMetadata tplObj, List<TplResource> resources) {
		LibraryTplXml xml = new LibraryTplXml();
		xml.copyFrom(tplObj, resources);
		return xml;
	}

	@Override
	protected IPrintBaseXml newInstance() {
		return new LibraryTplXml();
	}

	@Override
	public void deployFile(LibraryTplXml tplObj) {
		saveTpl(tplObj);
	}

	@Override
	public void saveTpl(LibraryTplXml tplObj) {
		// A throwaway result map is passed in, so callers of this overload get no result flags
		// back.
		saveTpl(new HashMap<>(), tplObj);
	}

	/**
	 * 同id的模板版本有变化时覆盖，没有时新增，版本未变时跳过；编码被其他模板占用时报错
	 */
	@Override
	protected void saveTpl(Map<String, Object> result, LibraryTplXml tplObj) {
		// A file with no number carries only language data, which is saved with a null template
		// id.
		if (tplObj.getNumber() == null) {
			saveTplMetaL(null, tplObj.getMetaLangList());
			return;
		}
		LibraryDesignMetadata designMeta = new LibraryDesignMetadata();
		tplObj.copyTo(designMeta);
		Boolean isUpdate = isUpdateTplData(designMeta.getId(), designMeta.getNumber(), designMeta.getModifyVersion());
		// Null means skip, as when the same id has an unchanged version; true updates the record
		// and false inserts it.
		if (isUpdate == null) {
			return;
		}
		// Language rows and resources use designMeta's id after the save. All three writes share
		// one transaction handle, which try-with-resources closes even if a write throws.
		try (TXHandle tx = TX.required()) {
			if (isUpdate) {
				getTplService().update(designMeta);
			} else {
				getTplService().save(designMeta);
			}
			saveTplMetaL(designMeta.getId(), tplObj.getMetaLangList());
			saveTplResources(designMeta.getId(), tplObj.getResources());
		}
	}

	@Override
	protected String getMetaTableName() {
		// The language table name is the routed main table name with "_l" added.
		return getTableName() + "_l";
	}

	@Override
	protected String getTableName() {
		return UpgradeHelper.getTableName(LibraryTplService.LIBRARY_TABLE, upgradeStrategy, appGroup);
	}

	@Override
	protected String getMetadataName() {
		return "bos_print_library";
	}

	@Override
	protected void writeMetadataL(String localPath, PrintMetadata metadata, AbstractDesignMetadataL langTpl)
			throws IOException, JAXBException {
		AbstractTplXml.writeLangFile(localPath, metadata, langTpl);
	}
}
