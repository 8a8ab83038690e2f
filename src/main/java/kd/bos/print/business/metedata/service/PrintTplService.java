/*
 * Manages print templates: it stores template metadata and keeps a matching row in the management
 * table t_bas_printtplinfo and its locale table, and it assembles the data source tree the
 * designer edits. loadDataSource builds the main source, appends referenced and custom sources,
 * and marks decimal items with an IgnoreTailZero flag read from form metadata, which is cached per
 * form in this instance. It then lets registered facades replace the result. Save paths run in one
 * transaction that saves the metadata and then inserts the management row. Update paths rewrite
 * the management row's number, modifier and locale name and evict its entity cache.
 */
package kd.bos.print.business.metedata.service;

import java.sql.Types;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.isv.ISVService;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.upgrade.UpgradeHelper;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.print.api.facade.IPrtDataSourceFacade;
import kd.bos.print.api.facade.PrtFacadeFactory;
import kd.bos.print.api.metedata.LocaleValue;
import kd.bos.print.api.metedata.MetadataUtil;
import kd.bos.print.api.metedata.PrintMetadata;
import kd.bos.print.api.metedata.control.Paper;
import kd.bos.print.api.utils.ConfigConstUtil;
import kd.bos.print.api.utils.SerializeUtils;
import kd.bos.print.business.designer.OpResult;
import kd.bos.print.business.designer.datasource.DataSourceInfo;
import kd.bos.print.business.designer.datasource.DsType;
import kd.bos.print.business.designer.datasource.PrintDataSourceUtil;
import kd.bos.print.business.designer.datasource.PrtDataSourceUtil;
import kd.bos.print.business.designer.plugin.NumberCheckUtils;
import kd.bos.print.business.metedata.PrintMetadataUtil;
import kd.bos.print.business.metedata.bean.AbstractDesignMetadataL;
import kd.bos.print.business.metedata.bean.DesignMetadata;
import kd.bos.print.business.metedata.bean.DesignMetadataL;
import kd.bos.print.business.orgctrl.OrgCtrlUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.svc.util.print.UpdateLocalNameUtil;

/**
 * 打印模版管理的Service
 */
public class PrintTplService extends AbstractTplService<DesignMetadata> {

	// 模版管理表表名
	private static final String MANAGE_TPL_TABLENAME = "t_bas_printtplinfo";

	// 模版管理多语言表表名
	private static final String MANAGE_TPL_TABLENAME_L = "t_bas_printtplinfo_l";
	// 模版管理表
	private static final String MANAGE_TPL = "bos_manageprinttpl";

	/**
	 * Resolved on the first getDataEntityType call and reused, so later changes to upgradeStrategy
	 * or appGroup do not affect it.
	 */
	private IDataEntityType dataEntityType = null;

	/**
	 * Same lazy caching as dataEntityType, but built from DesignMetadataL for the locale table.
	 */
	private IDataEntityType dataEntityLType = null;

	/**
	 * 所在bos-print-business工程名,用于多语
	 */
	private static final String PROJECT_NAME = "bos-print-business";

	/**
	 * 按单据缓存各金额字段是否不显示尾数0的配置
	 */
	private Map<String, Map<String, Boolean>> noShowScaleZeroCacheMap = new HashMap<>(16);

	@Override
	public IDataEntityType getDataEntityType() {
		// Wraps the ORM type of DesignMetadata with this.upgradeStrategy and this.appGroup, so an
		// upgraded deployment maps to its own table names.
		if (dataEntityType == null) {
			dataEntityType = UpgradeHelper.getDataEntityType(OrmUtils.getDataEntityType(DesignMetadata.class), this.upgradeStrategy,
					this.appGroup);
		}
		return dataEntityType;
	}

	@Override
	public IDataEntityType getDataEntityLType() {
		if (dataEntityLType == null) {
			dataEntityLType = UpgradeHelper.getDataEntityType(OrmUtils.getDataEntityType(DesignMetadataL.class),
					this.upgradeStrategy, this.appGroup);
		}
		return dataEntityLType;
	}

	@Override
	public List loadDataSource(String entityId, List<Map> refDsList, List<Map> customDsList, OpResult opResult) {
		// The list returned here is extended in place by the addAll calls below, so the main
		// source must come back as a mutable list.
		DataSourceInfo dsInfo = loadMainDs(entityId);
		List dataSource = dsInfo.getDataSource();
		opResult.setContainWf(dsInfo.isContainWf());
		// 加载关联数据源
		if (refDsList != null && !refDsList.isEmpty()) {
			for (Map ds : refDsList) {
				String refEntityId = (String) ds.get("entityId");
				// A failing reference does not stop the loop: success is set to false, a message
				// is added, and the remaining references are still loaded.
				try {
					List dsDataSource = loadRefDs(refEntityId);
					dataSource.addAll(dsDataSource);
				} catch (KDBizException e) {
					opResult.setSuccess(false);
					// Error code "3" gets a message naming the reference by its alias in the
					// current request language. If the alias map has no entry for that language,
					// the formatted name reads "null".
					if ("3".equals(e.getErrorCode().getCode())) {
						Map alias = (Map) ds.get("alias");
						String dsName = (String) alias.get(RequestContext.get().getLang().toString());
						String msg = ResManager.loadKDString("关联数据源“%s”不存在。", "PrintTplService_0", PROJECT_NAME);
						opResult.addErrMsg(String.format(msg, dsName));
					} else {
						opResult.addErrMsg(e.getMessage());
					}

				}

			}
		}

		// Custom groups are appended after all references, so their order in the list follows the
		// main and referenced sources.
		if (customDsList != null && !customDsList.isEmpty()) {
			List dsDataSource = PrintDataSourceUtil.buildCustomDataSource(customDsList);
			// 加载加载自定义分组数据关联
			dataSource.addAll(dsDataSource);
		}

		// 加载源单据上的控制位
		for (Object source : dataSource) {
			if (!(source instanceof Map)) {
				continue;
			}
			@SuppressWarnings("unchecked")
			Map<String, Object> sourceMap = (Map<String, Object>) source;
			Object type = sourceMap.get("DsType");
			String dsTypeCode = getDsTypeCode(type);
			if (StringUtils.isBlank(dsTypeCode)) {
				continue;
			}
			// 只有单据头、关联、上报数据源支持连续小数点为0的校验
			if (!DsType.Main.getCode().equals(dsTypeCode) && !DsType.Ref.getCode().equals(dsTypeCode)
					&& !DsType.Report.getCode().equals(dsTypeCode)) {
				continue;
			}
			Object formId = sourceMap.get("Key");
			if (StringUtils.isBlank(formId)) {
				continue;
			}
			// Key holds the form number, which selects the cached per-form map of decimal field
			// flags.
			Map<String, Boolean> noShowScaleZeroMap = getNoShowScaleZeroMap((String) formId);
			putShowScaleZeroToItems(noShowScaleZeroMap, sourceMap);
		}

		// 获取数据源服务，处理一定的数据源扩展,如果有返回委托调用
		List<IPrtDataSourceFacade> prtDataSourceServices = PrtFacadeFactory.getAllPrtDataSourceFacades();
		if (!(prtDataSourceServices == null || prtDataSourceServices.isEmpty())) {
			for (IPrtDataSourceFacade prtDataSourceService : prtDataSourceServices) {
				List list = prtDataSourceService.buildCustomDs(entityId, dataSource);
				if (list != null) {
					return list;
				}
			}
		}
		return dataSource;
	}

	/**
	 * 将是否忽略尾数0，是否显示0的配置加到items中
	 * 
	 * @param noShowScaleZeroMap
	 * @param sourceMap
	 */
	private void putShowScaleZeroToItems(Map<String, Boolean> noShowScaleZeroMap, Map<String, Object> sourceMap) {

		// Walks the Items of one source. Field items found in the map get IgnoreTailZero. Any
		// other item whose DsType is Entry, Subentry or ReportEntry is treated as a nested source
		// and walked the same way. For example, Items
		// [{Key:"amount",IsField:true},{DsType:"Entry",Items:[{Key:"price",IsField:true}]}] sets
		// the flag on amount and then on price, provided both are decimal fields.
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> items = (List<Map<String, Object>>) sourceMap.get("Items");
		if (CollectionUtils.isEmpty(items)) {
			return;
		}

		for (Map<String, Object> item : items) {
			Object fieldKey = item.get("Key");
			Boolean isField = (Boolean) item.getOrDefault("IsField", Boolean.FALSE);
			// A field whose key is absent from the map, meaning it is not a decimal field on the
			// form, falls to the else branch and is normally skipped there for lacking an entry
			// DsType.
			if (isField && noShowScaleZeroMap.containsKey(fieldKey)) {
				item.put("IgnoreTailZero", noShowScaleZeroMap.get(fieldKey));
			} else {
				Object type = item.get("DsType");
				String dsTypeCode = getDsTypeCode(type);
				if (StringUtils.isBlank(dsTypeCode)) {
					continue;
				}
				if (!DsType.Entry.getCode().equals(dsTypeCode) && !DsType.Subentry.getCode().equals(dsTypeCode)
						&& !DsType.ReportEntry.getCode().equals(dsTypeCode)) {
					continue;
				}

				putShowScaleZeroToItems(noShowScaleZeroMap, item);
			}
		}

	}

	/**
	 * 获取DsTypeCode
	 * 
	 * @param type
	 * @return
	 */
	private String getDsTypeCode(Object type) {
		// Accepts either the DsType enum or its code as a string. Any other type, including null,
		// yields "", which every caller treats as blank and skips.
		String dsTypeCode = "";
		if (type instanceof DsType) {
			DsType dsType = (DsType) type;
			dsTypeCode = dsType.getCode();
		} else if (type instanceof java.lang.String) {
			dsTypeCode = type.toString();
		}
		return dsTypeCode;
	}

	/**
	 * 获取是否忽略尾数0，是否显示0字段集合
	 * 
	 * @param formId
	 *            单据标识
	 */
	private Map<String, Boolean> getNoShowScaleZeroMap(String formId) {
		// The cache lives as long as this service instance and is never evicted, so form changes
		// made after the first read are not seen by the same instance.
		Map<String, Boolean> noShowScaleZeroMap = noShowScaleZeroCacheMap.get(formId);
		if (noShowScaleZeroMap != null) {
			return noShowScaleZeroMap;
		}
		noShowScaleZeroMap = new HashMap<>(16);
		// Form and entity metadata are both read. The form supplies the per-control
		// no-display-scale-zero setting and the entity supplies the field type.
		FormMetadata formMetadata = (FormMetadata) MetadataDao.readMeta(MetadataDao.getIdByNumber(formId, MetaCategory.Form), MetaCategory.Form);
		EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readMeta(MetadataDao.getIdByNumber(formId, MetaCategory.Entity), MetaCategory.Entity);
		formMetadata.createIndex();
		List<ControlAp<?>> controlAps = formMetadata.getItems();
		// Only field controls whose key resolves to a DecimalField in the entity are kept. The map
		// is keyed by field key, which putShowScaleZeroToItems matches against item Key values.
		for (ControlAp<?> controlAp : controlAps) {
			if (!(controlAp instanceof FieldAp)) {
				continue;
			}
			FieldAp fieldAp = (FieldAp) controlAp;
			boolean noDisplayScaleZero = fieldAp.isNoDisplayScaleZero();
			String key = fieldAp.getKey();
			Field<?> field = entityMetadata.getFieldByKey(key);
			if (field == null || !(field instanceof DecimalField)) {
				continue;
			}
			String fieldKey = field.getKey();
			noShowScaleZeroMap.put(fieldKey, noDisplayScaleZero);
		}

		noShowScaleZeroCacheMap.put(formId, noShowScaleZeroMap);

		return noShowScaleZeroMap;

	}

	@Override
	public Map beforeSave(Map<String, Object> content) {
		// The result is a map of strings, not booleans: success is "true" or "false" and message
		// holds the reason. The checks below return on the first failure.
		Map result = new HashMap();
		result.put("success", "true");
		result.put("message", "");
		String id = (String) content.get("id");
		QFilter qFilter = new QFilter("id", "=", id);
		/*
		 * 查询当前模板的数据
		 */
		DynamicObject record = QueryServiceHelper.queryOne(getMetedataKey(), "id,number,tpltype,isv",
				new QFilter[] { qFilter });
		if (record == null) {
			/*
			 * 查询为空，这返回
			 *
			 * 提示
			 * 1、模板不存在，或已被删除。
			 */
			result.put("success", "false");
			result.put("message", ResManager.loadKDString("模板不存在，或已被删除。", "PrintDesignerPlugin_2",
					PROJECT_NAME));
			return result;
		}

		/*
		 * 从当前查询出来的数据中获取isv和tpltype
		 */
		String isv = record.getString("isv");
		String tpltype = record.getString("tpltype");

		/*
		 * 判断当前模板是否属于当前ISV
		 */
		if (StringUtils.isNotBlank(isv) && !isv.equals(ISVService.getISVInfo().getId()) || "1".equals(tpltype)) {

			/*
			 * 提示
			 * 1、系统预置模板不支持修改，可通过复制模板后修改。
			 */
			result.put("success", "false");
			result.put("message", ResManager.loadKDString("系统预置模板不支持修改，可通过复制模板后修改。", "PrintDesignerPlugin_14",
					PROJECT_NAME));
			return result;
		}
		
		// The last check is the organisation rule and runs only after the template exists and
		// passes the ISV and preset checks.
		if(!OrgCtrlUtil.checkPrintTemplateCanSave(id)) {
			result.put("success", "false");
			// 当前套打模版创建组织和当前组织不一致，不能进行保存。
			result.put("message", ResManager.loadKDString("当前套打模版创建组织和当前组织不一致，不能进行保存。", "FormDesignerPlugin_33", "bos-designer-plugin"));
			return result;
		}

		return result;
	}

	@Override
	public PrintTplObj updatePrintMeta(Map<String, Object> content, String localValueStr, String curLang) {

		// 更新printMeta
		PrintMetadata printMetadata = PrintMetadataUtil.parseMetadata(content, curLang);
		
		// 判断保存的编码是否ISV，若不是，则给出提示，不保存。
		Tuple<Boolean, String> checkResult = NumberCheckUtils.validateIsv(printMetadata.getKey());
		// item2 of the validation tuple is passed as the resource text, so the message shown is
		// the validator's own text.
		if (!checkResult.item1) {
			throw new KDBizException(ResManager.loadKDString(checkResult.item2, "NewPrintTplGuidePlugin_8", PROJECT_NAME));
		}
		
		Map<String, Map<String, Object>> localeValueMap = (Map<String, Map<String, Object>>) SerializeUtils
				.fromJsonString(localValueStr, Map.class);
		// item1 holds the per-language name data written to the locale table. item2 holds the
		// merged locale values returned to the caller.
		Tuple<Map<String, String>, Map<String, LocaleValue>> tuple = MetadataUtil
				.mergeBuildDataMap(printMetadata, localeValueMap, curLang);
		Map<String, LocaleValue> newLocalValueMap = tuple.item2;
		Map<String, String> localeDataMap = tuple.item1;

		String metaTableL = PRINT_METEDATA_TABLE + "_L";
		// The metadata row, its locale rows, the management row and the cache eviction all run
		// inside one required transaction, so a failure in any step rolls back the SQL updates.
		try (TXHandle tx = TX.required()) {
			String sql = "update %s set fdata=?,fnumber=?,fstplid=?,fmodifierid=?,fmodifytime=?,fmodify_v=? where fid=? ";
			sql = String.format(sql, PRINT_METEDATA_TABLE);
			SqlParameter[] params = new SqlParameter[7];
			params[0] = new SqlParameter("fdata", Types.LONGNVARCHAR, printMetadata.toString());
			params[1] = new SqlParameter("fnumber", Types.VARCHAR, printMetadata.getKey());
			// A blank source template id is stored as a single space rather than an empty string.
			params[2] = new SqlParameter("fstplid", Types.VARCHAR,
					StringUtils.isBlank(printMetadata.getStplId()) ? " " : printMetadata.getStplId());
			params[3] = new SqlParameter("fmodifierid", Types.BIGINT, RequestContext.get().getCurrUserId());
			params[4] = new SqlParameter("fmodifytime", Types.VARCHAR, new Date());
			// fmodify_v receives the current epoch milliseconds as a version stamp, separate from
			// fmodifytime.
			params[5] = new SqlParameter("fmodify_v", Types.BIGINT, System.currentTimeMillis());
			params[6] = new SqlParameter("fid", Types.VARCHAR, printMetadata.getId());
			DB.execute(DBRoute.basedata, sql, params);
			UpdateLocalNameUtil.updateLocaleData(printMetadata.getId(), Types.VARCHAR,
					printMetadata.getName(), localeDataMap, metaTableL);

			// 更新管理表中的编码和名称
			updateManagetpl(printMetadata.getId(), printMetadata.getKey(), printMetadata.getName());
			// 删除实体级缓存
			DataEntityCacheManager cacheManager = new DataEntityCacheManager(PRINT_METEDATA_TABLE);
			// Evicts the cached entity for this template id, so later loads read the row just
			// written.
			cacheManager.removeByPrimaryKey(printMetadata.getId());
		}

		return new PrintTplObj(printMetadata, newLocalValueMap);
	}

	@Override
	public void save(DesignMetadata metadata) {
		try (TXHandle tx = TX.required()) {
			// New templates are always saved as type "0", which beforeSave does not treat as a
			// preset.
			metadata.setTplType("0");
			super.save(metadata);
			// Enable is set after super.save returns and before the management insert, so
			// inserManagetpl writes "1" into fenable.
			metadata.setEnable("1");
			inserManagetpl(metadata);
		}
	}

	@Override
	public void save(DesignMetadata designMeta, List<AbstractDesignMetadataL> metadataLs) {
		try (TXHandle tx = TX.required()) {
			// Same sequence as save(metadata), with the locale records passed through to the base
			// save.
			designMeta.setTplType("0");
			super.save(designMeta, metadataLs);
			designMeta.setEnable("1");
			inserManagetpl(designMeta);
		}
	}

	@Override
	public void saveWithEnable(DesignMetadata metadata) {
		String id = metadata.getId();
		try (TXHandle tx = TX.required()) {
			// Unlike save, enable is not forced, so the management row gets whatever enable value
			// the caller set.
			metadata.setTplType("0");
			super.save(metadata);
			inserManagetpl(metadata);
		}
	}

	@Override
	public void update(DesignMetadata metadata) {
		try (TXHandle tx = TX.required()) {
			// Only a blank type is defaulted to "0". An existing type, such as a preset "1", is
			// kept.
			if (StringUtils.isBlank(metadata.getTplType())) {
				metadata.setTplType("0");
			}
			super.update(metadata);
			// Passes getlName() as the locale name, so the management locale table follows the
			// template's name.
			updateManagetpl(metadata.getId(), metadata.getNumber(), metadata.getlName());
		}
	}

	private void inserManagetpl(DesignMetadata metadata) {
		String printMetaId = metadata.getId();
		String enable = metadata.getEnable();
		String printFormId = metadata.getFormId();
		String number = metadata.getNumber();
		String insertSql = "insert into %s (fid, fprinttplid, fbillformid, fcreatetime, fmodifytime,fmodifierid,fcreatorid, fenable,ftype,fnumber) values (?, ?, ?, ?, ?, ?, ?, ?,?,?)";
		// The table name goes through UpgradeHelper so upgraded app groups write to their own copy
		// of the management table.
		String tableName=UpgradeHelper.getTableName(MANAGE_TPL_TABLENAME, upgradeStrategy, appGroup);
		insertSql = String.format(insertSql, tableName);
		// The management row gets its own long id. It links to the template only through
		// fprinttplid, and its locale rows are keyed by this long id.
		long id = DB.genLongId(tableName);
		String creator = RequestContext.get().getUserId();
		SqlParameter[] params = new SqlParameter[10];
		params[0] = new SqlParameter("fid", Types.BIGINT, id);
		params[1] = new SqlParameter("fprinttplid", Types.VARCHAR, printMetaId);
		params[2] = new SqlParameter("fbillformid", Types.VARCHAR, printFormId);
		params[3] = new SqlParameter("fcreatetime", Types.DATE, new Date());
		params[4] = new SqlParameter("fmodifytime", Types.DATE, new Date());
		// The request user id fills both creator and modifier, since this row is new.
		params[5] = new SqlParameter("fmodifierid", Types.BIGINT, creator);
		params[6] = new SqlParameter("fcreatorid", Types.BIGINT, creator);
		params[7] = new SqlParameter("fenable", Types.VARCHAR, enable);
		// ftype is always "B" for rows created by this service.
		params[8] = new SqlParameter("ftype", Types.VARCHAR,"B");
		params[9] = new SqlParameter("fnumber", Types.VARCHAR, number);
		
		DB.execute(DBRoute.basedata, insertSql, params);
		
		//更新多语版本
		ILocaleString localeName = metadata.getlName();		
		UpdateLocalNameUtil.updateLocaleName(id, Types.BIGINT,localeName,
			    UpgradeHelper.getTableName(MANAGE_TPL_TABLENAME_L, this.upgradeStrategy, this.appGroup));
	}

	private void updateManagetpl(String printMetaId, String number, Map localName) {
		String creator = RequestContext.get().getUserId();
		// Matches by template id, not by management id, so every management row for the template
		// gets the new number and modifier.
		String updateSql = "update %s set  fmodifytime = ?,fmodifierid= ?,fnumber= ? where fprinttplid = ?";
		SqlParameter[] params = new SqlParameter[4];
		params[0] = new SqlParameter("fmodifytime", Types.DATE, new Date());
		params[1] = new SqlParameter("fmodifierid", Types.BIGINT, creator);
		params[2] = new SqlParameter("fnumber", Types.VARCHAR, number);
		params[3] = new SqlParameter("fprinttplid", Types.VARCHAR, printMetaId);
		
		String tableName=UpgradeHelper.getTableName(MANAGE_TPL_TABLENAME, this.upgradeStrategy, this.appGroup);
		updateSql = String.format(updateSql, tableName);
		DB.execute(DBRoute.basedata, updateSql, params);
		
		Object pkValue=null;
		// 查询主键值
		if (upgradeStrategy == null || appGroup == null) {
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(MANAGE_TPL, "id",
					new QFilter[] { new QFilter("printtplid", "=", printMetaId) });
			if (dynamicObject != null) {
				 pkValue = dynamicObject.getPkValue();
			}
		} else {
			String selectSql = "select fid from %s where fprinttplid = ?";
			selectSql = String.format(selectSql, tableName);
			SqlParameter[] selectParams = new SqlParameter[1];
			selectParams[0] = new SqlParameter("fprinttplid", Types.VARCHAR, printMetaId);

			pkValue = DB.query(DBRoute.basedata, selectSql, selectParams, rs -> {
				Object pk = null;
				// If several rows match, the loop keeps the last fid read. If none match, pk stays
				// null.
				while (rs.next()) {
					pk = rs.getString("fid");
				}
				return pk;
			});
		}
		
		// When no management row is found, the locale name update and cache eviction are skipped,
		// and only the UPDATE above has run.
		if(pkValue!=null) {
			UpdateLocalNameUtil.updateLocaleName(pkValue, Types.BIGINT, localName,
					UpgradeHelper.getTableName(MANAGE_TPL_TABLENAME_L, this.upgradeStrategy, this.appGroup));
			DataEntityCacheManager cacheManager = new DataEntityCacheManager(tableName);
			cacheManager.removeByPrimaryKey(pkValue);
		}
		
		
	}


	/**
	 * @param entityId
	 * @return DataSourceInfo
	 */
	private DataSourceInfo loadMainDs(String entityId) {
		// A configuration switch chooses between two builders of the main data source.
		if (ConfigConstUtil.isUseSimpleDs()) {
			return PrtDataSourceUtil.buildDataSource(entityId);
		}

		return PrintDataSourceUtil.buildDataSource(entityId);
	}

	/**
	 * @param entityId
	 * @return List
	 */
	private List loadRefDs(String entityId) {
		// Missing referenced sources surface as KDBizException, which loadDataSource catches per
		// reference.
		return PrtDataSourceUtil.loadRefDs(entityId);
	}

	@Override
	public void saveOrUpdate(DesignMetadata designMeta) {
		//1. 读取导入方式配置（id 覆盖、编码自增）
		String importType = getImportType();
		boolean isUpdateImport = isUpdateImport(importType);
		//2. 根据导入方式，构造不同的过滤条件
		QFilter qFilter = getQFilter(isUpdateImport, designMeta);

		// The lookup uses id or number depending on the mode. In id mode the number is validated
		// first, then an existing row is updated or a new one saved.
		DynamicObject printTplDynamicObject = QueryServiceHelper.queryOne(getMetedataKey(), "id,number,tpltype,isv", new QFilter[] { qFilter });
		if (isUpdateImport) {
			Tuple<Boolean, String> checkResult = NumberCheckUtils.validateIsv(designMeta.getNumber());
			if (!checkResult.item1) {
				throw new KDBizException(checkResult.item2);
			}
			saveOrUpdateById(designMeta, printTplDynamicObject);
		} else {
			saveByNumber(designMeta, printTplDynamicObject);
		}
	}

	/**
	 * 根据是否是id导入，进行构造查询条件
	 * @param isUpdateImport
	 * @param designMeta
	 * @return QFilter
	 */
	private QFilter getQFilter(boolean isUpdateImport, DesignMetadata designMeta) {
		QFilter qFilter;
		if (isUpdateImport) {
			//根据id更新
			qFilter = new QFilter("id", "=", designMeta.getId());
		} else {
			//根据number构造查询条件
			qFilter = new QFilter("number", "=", designMeta.getNumber());
		}
		return qFilter;
	}

	/**
	 * 根据编码保存：编码不存在时按原编码保存，若id已存在则重新生成id；
	 * 编码已存在时重新生成id和编码后保存为新模板。
	 * @param designMeta
	 * @param printTplDynamicObject
	 */
	private void saveByNumber(DesignMetadata designMeta, DynamicObject printTplDynamicObject) {
		// No template has this number. The number is validated, and if the id is already used by
		// another template, a new id is generated and written into the embedded JSON before
		// saving.
		if (printTplDynamicObject == null) {
			//检验编码的合法性
			Tuple<Boolean, String> checkResult = NumberCheckUtils.validateIsv(designMeta.getNumber());
			if (!checkResult.item1) {
				throw new KDBizException(checkResult.item2);
			}
			//根据id查询是否存在数据
			QFilter qFilter = getQFilter(true, designMeta);
			DynamicObject sameIdRecord = QueryServiceHelper.queryOne(getMetedataKey(), "id,number,tpltype,isv", new QFilter[] { qFilter });
			//若id已存在，则重新生成id
			if (sameIdRecord != null) {
				String newId = DB.genStringId(PRINT_METEDATA_TABLE);
				designMeta.setId(newId);
				String newData = rebuildMetadata(designMeta, newId, designMeta.getNumber());
				designMeta.setData(newData);
			}
			//按照正常流程进行保存
			save(designMeta);
			return;
		}
		//编码存在重复，则新建一个模板，重新生成id和编码
		String newId = DB.genStringId(PRINT_METEDATA_TABLE);
		String prefix = "prt_";
		if (NumberCheckUtils.isKingdeeISV()) {
			prefix = "kdprint_";
		}
		String newNumber = prefix + Uuid8.generateShortUuid().toLowerCase(Locale.ENGLISH);
		designMeta.setId(newId);
		designMeta.setNumber(newNumber);
		String newData = rebuildMetadata(designMeta, newId, newNumber);
		designMeta.setData(newData);
		save(designMeta);
	}

	/**
	 * 重新构建metadata
	 * @param designMeta designMeta
	 * @param newId newId
	 * @param newNumber newNumber
	 * @return String
	 */
	private String rebuildMetadata(DesignMetadata designMeta, String newId, String newNumber) {
		// Parses the stored JSON and rewrites its id, key and paper key so the embedded metadata
		// matches the row's new id and number. The paper must be present, since its key is set
		// unconditionally.
		String data = designMeta.getData();
		PrintMetadata printMetadata = PrintMetadataUtil.parseMetadata(data);
		printMetadata.setId(newId);
		printMetadata.setKey(newNumber);
		Paper paper = printMetadata.getPaper();
		paper.setKey(newNumber);
		printMetadata.setPaper(paper);
		return SerializationUtils.toJsonString(printMetadata);
	}

	/**
	 * 根据id来保存或更新方案
	 * @param designMeta
	 * @param printTplDynamicObject
	 */
	private void saveOrUpdateById(DesignMetadata designMeta, DynamicObject printTplDynamicObject) {
		// The existing row's tpltype and isv are passed to checkTplTypeAndIsv before update. With
		// no existing row, the template is saved as new.
		if (printTplDynamicObject != null) {
			//当进行更新时，验证数据是否是系统预置，若是，不允许更新
			checkTplTypeAndIsv(printTplDynamicObject.getString("tpltype"), printTplDynamicObject.getString("isv"));
			//更新模板
			update(designMeta);
		} else {
			//新建模板
			save(designMeta);
		}
	}

	/**
	 * 获取导入类型
	 * @return String
	 */
	private String getImportType() {
		// The setting is read per current user, so two users can import the same file in different
		// modes.
		String importType = UserConfigServiceHelper.getSetting(RequestContext.get().getCurrUserId(), "print_tpl_import_type_key");
		if (StringUtils.isBlank(importType)) {
			importType = "0";
		}
		return importType;
	}

	/**
	 * 是否是更新类型
	 * @param importType
	 * @return boolean
	 */
	private boolean isUpdateImport(String importType) {
		// Only the exact string "0" selects update-by-id. Any other value, such as "1", selects
		// save-by-number.
		return StringUtils.equals("0", importType);
	}


}
