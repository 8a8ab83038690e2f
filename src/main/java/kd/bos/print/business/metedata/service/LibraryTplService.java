/*
 * Template-library variant of AbstractTplService. It points the table, entity key and bean types
 * at the library table, and resolves its ORM entity types lazily through UpgradeHelper.
 * Data-source loading is delegated to a PrintTplService, but only when an entity id is given.
 * beforeSave reports whether the stored row exists, is preset, or belongs to another isv.
 * updatePrintMeta parses the designer content, validates the number, and merges locale values. It
 * then rewrites the main row and the locale data in one transaction block and evicts the cache
 * entry; it does not call beforeSave itself.
 */
package kd.bos.print.business.metedata.service;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.isv.ISVService;
import kd.bos.metadata.upgrade.UpgradeHelper;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.print.api.metedata.LocaleValue;
import kd.bos.print.api.metedata.MetadataUtil;
import kd.bos.print.api.metedata.PrintMetadata;
import kd.bos.print.api.utils.SerializeUtils;
import kd.bos.print.business.designer.OpResult;
import kd.bos.print.business.designer.plugin.NumberCheckUtils;
import kd.bos.print.business.metedata.PrintMetadataUtil;
import kd.bos.print.business.metedata.bean.AbstractDesignMetadataL;
import kd.bos.print.business.metedata.bean.LibraryDesignMetadata;
import kd.bos.print.business.metedata.bean.LibraryDesignMetadataL;
import kd.bos.svc.util.print.UpdateLocalNameUtil;

/**
 * 模板库模板的Service（表 t_svc_printlibrary）
 */
public class LibraryTplService extends AbstractTplService<LibraryDesignMetadata> {

	public static final String LIBRARY_TABLE = "t_svc_printlibrary";

	private static final String LIBRARY_METEDATA = "bos_print_library";

	private static final String PROJECT_NAME = "bos-print-business";

	/**
	 * Resolved on the first getDataEntityType call from the upgradeStrategy and appGroup current
	 * at that moment, then kept unchanged.
	 */
	private IDataEntityType dataEntityType = null;

	private IDataEntityType dataEntityLType = null;

	// 数据源的加载与打印模板相同
	private final PrintTplService printTplService = new PrintTplService();

	@Override
	public IDataEntityType getDataEntityType() {
		if (dataEntityType == null) {
			dataEntityType = UpgradeHelper.getDataEntityType(OrmUtils.getDataEntityType(LibraryDesignMetadata.class), upgradeStrategy, appGroup);
		}
		return dataEntityType;
	}

	@Override
	public IDataEntityType getDataEntityLType() {
		if (dataEntityLType == null) {
			dataEntityLType = UpgradeHelper.getDataEntityType(OrmUtils.getDataEntityType(LibraryDesignMetadataL.class), upgradeStrategy, appGroup);
		}
		return dataEntityLType;
	}

	@Override
	public String getMetedataKey() {
		return LIBRARY_METEDATA;
	}

	@Override
	protected String getTableName() {
		return UpgradeHelper.getTableName(LIBRARY_TABLE, upgradeStrategy, appGroup);
	}

	@Override
	protected LibraryDesignMetadata newDesignMeta() {
		return new LibraryDesignMetadata();
	}

	@Override
	protected AbstractDesignMetadataL newDesignMetaL() {
		return new LibraryDesignMetadataL();
	}

	/**
	 * 未绑定业务对象的模板库模板没有数据源
	 */
	@Override
	public List loadDataSource(String entityId, List<Map> refDsList, List<Map> customDsList, OpResult opResult) {
		// A blank entity id returns an empty list without touching opResult.
		if (StringUtils.isBlank(entityId)) {
			return new ArrayList(0);
		}
		return printTplService.loadDataSource(entityId, refDsList, customDsList, opResult);
	}

	@Override
	public Map beforeSave(Map<String, Object> content) {
		// Starts as success with an empty message. The checks run in order and only the first
		// failure sets the message: missing row, tplType "1", then a non-blank isv differing from
		// the current ISVService id. For example, a row with tplType "1" and a foreign isv reports
		// only the preset message.
		Map result = new HashMap(2);
		result.put("success", "true");
		result.put("message", "");
		Map<String, String> row = queryRow((String) content.get("id"));
		String message = null;
		if (row == null) {
			message = ResManager.loadKDString("模板不存在，或已被删除。", "PrintDesignerPlugin_2", PROJECT_NAME);
		} else if ("1".equals(row.get("ftpltype"))) {
			message = ResManager.loadKDString("系统预置模板不支持修改。", "PrintDesignerPlugin_16", PROJECT_NAME);
		} else if (StringUtils.isNotBlank(row.get("fisv")) && !row.get("fisv").equals(ISVService.getISVInfo().getId())) {
			message = ResManager.loadKDString("开发商标识不同不支持修改，请复制后修改。", "PrintDesignerPlugin_17", PROJECT_NAME);
		}
		if (message != null) {
			result.put("success", "false");
			result.put("message", message);
		}
		return result;
	}

	@Override
	public PrintTplObj updatePrintMeta(Map<String, Object> content, String localValueStr, String curLang) {
		// Parses the content for curLang. NumberCheckUtils.validateIsv then checks the template
		// key, and a false item1 throws with item2 as the message before any write.
		PrintMetadata printMetadata = PrintMetadataUtil.parseMetadata(content, curLang);
		Tuple<Boolean, String> checkResult = NumberCheckUtils.validateIsv(printMetadata.getKey());
		if (!checkResult.item1) {
			throw new KDBizException(checkResult.item2);
		}
		// localValueStr is a JSON map of locale values. From mergeBuildDataMap, item1 holds
		// per-locale data strings stored in the "_l" table, and item2 holds merged locale values
		// returned to the caller.
		Map<String, Map<String, Object>> localeValueMap = (Map<String, Map<String, Object>>) SerializeUtils
				.fromJsonString(localValueStr, Map.class);
		Tuple<Map<String, String>, Map<String, LocaleValue>> tuple = MetadataUtil.mergeBuildDataMap(printMetadata,
				localeValueMap, curLang);
		LocaleValue<String> name = printMetadata.getName();
		String tableName = getTableName();
		try (TXHandle tx = TX.required()) {
			// Unlike AbstractTplService.update, this leaves tplType unchanged, and fmodify_v is
			// always the current time. fname takes the name for curLang and falls back to
			// name.getDefaultValue() when that locale is missing.
			String sql = String.format("update %s set fdata=?,fnumber=?,fname=?,fmodifierid=?,fmodifytime=?,fmodify_v=? where fid=?", tableName);
			Object[] params = new Object[]{new SqlParameter("fdata", Types.LONGNVARCHAR, printMetadata.toString()),
					new SqlParameter("fnumber", Types.VARCHAR, printMetadata.getKey()),
					new SqlParameter("fname", Types.VARCHAR, name == null ? null : name.getOrDefault(curLang, name.getDefaultValue())),
					new SqlParameter("fmodifierid", Types.BIGINT, RequestContext.get().getCurrUserId()),
					new SqlParameter("fmodifytime", Types.TIMESTAMP, new Date()),
					new SqlParameter("fmodify_v", Types.BIGINT, System.currentTimeMillis()),
					new SqlParameter("fid", Types.VARCHAR, printMetadata.getId())};
			DB.execute(DBRoute.basedata, sql, params);
			// Writes the full name LocaleValue and the per-locale data to the "_l" table, keyed by
			// the template id.
			UpdateLocalNameUtil.updateLocaleData(printMetadata.getId(), Types.VARCHAR, name, tuple.item1, tableName + "_l");
			new DataEntityCacheManager(tableName).removeByPrimaryKey(printMetadata.getId());
		}
		// Pairs the saved metadata with the merged locale values so the designer can refresh both.
		return new PrintTplObj(printMetadata, tuple.item2);
	}
}
