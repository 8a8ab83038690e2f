/*
 * Reads and writes template rows and their per-locale rows with plain SQL on the basedata route.
 * Every statement resolves the table name at call time from upgradeStrategy and appGroup.
 * Subclasses retarget the table and bean types by overriding getTableName, newDesignMeta and
 * newDesignMetaL. getDesignMeta loads a row through queryRow and its locale rows through
 * getDesignMetaL; getPrintMetadata then parses the data and merges the locale rows into it. Saves
 * go through insertRow inside TX.required. update and saveOrUpdate rewrite the row and its locale
 * names, then evict the entity cache entry for that id.
 */
package kd.bos.print.business.metedata.service;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.isv.ISVService;
import kd.bos.metadata.upgrade.UpgradeHelper;
import kd.bos.metadata.upgrade.UpgradeStrategy;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.print.api.metedata.LocaleValue;
import kd.bos.print.api.metedata.PrintMetadata;
import kd.bos.print.api.utils.SerializeUtils;
import kd.bos.print.business.designer.OpResult;
import kd.bos.print.business.metedata.PrintMetadataUtil;
import kd.bos.print.business.metedata.bean.AbstractDesignMetadata;
import kd.bos.print.business.metedata.bean.AbstractDesignMetadataL;
import kd.bos.print.business.metedata.bean.DesignMetadata;
import kd.bos.print.business.metedata.bean.DesignMetadataL;
import kd.bos.svc.util.print.UpdateLocalNameUtil;

/**
 * 模板存取的基类：模板行和多语言行（表名_l）
 */
public abstract class AbstractTplService<M extends AbstractDesignMetadata> {

	/**
	 * Base table name. getTableName passes it through UpgradeHelper, so the table actually queried
	 * can differ.
	 */
	public static final String PRINT_METEDATA_TABLE = "t_svc_printmeta";

	private static final String PRINT_METEDATA = "bos_print_meta";

	private static final String PROJECT_NAME = "bos-print-business";

	// 预览地址，模板数据经临时文件缓存传给预览页
	private static final String PREVIEW_URL = "print/preview.do?tplId=%s&lang=%s&metaUrl=%s";

	/**
	 * Read on every table-name lookup, and by subclasses when they resolve entity types.
	 */
	protected UpgradeStrategy upgradeStrategy;

	protected String appGroup;

	public void setUpgradeStrategy(UpgradeStrategy upgradeStrategy) {
		this.upgradeStrategy = upgradeStrategy;
	}

	public void setAppGroup(String appGroup) {
		this.appGroup = appGroup;
	}

	public abstract IDataEntityType getDataEntityType();

	public abstract IDataEntityType getDataEntityLType();

	public abstract List loadDataSource(String entityId, List<Map> refDsList, List<Map> customDsList, OpResult opResult);

	/**
	 * 保存前校验，结果含 success（"true"/"false"）和 message
	 */
	public abstract Map beforeSave(Map<String, Object> content);

	/**
	 * Saves designer content together with a JSON string of locale values for curLang, and returns
	 * the saved metadata plus the merged locale values; LibraryTplService is one implementation.
	 */
	public abstract PrintTplObj updatePrintMeta(Map<String, Object> content, String localValueStr, String curLang);

	/**
	 * 查询模板用的实体标识
	 */
	public String getMetedataKey() {
		return PRINT_METEDATA;
	}

	/**
	 * 模板表（多语言表为表名 + "_l"）
	 */
	protected String getTableName() {
		return UpgradeHelper.getTableName(PRINT_METEDATA_TABLE, upgradeStrategy, appGroup);
	}

	/**
	 * The cast to M is unchecked. A subclass whose M is not DesignMetadata must override this, as
	 * LibraryTplService does.
	 */
	protected M newDesignMeta() {
		return (M) new DesignMetadata();
	}

	protected AbstractDesignMetadataL newDesignMetaL() {
		return new DesignMetadataL();
	}

	/**
	 * 读取模板行，不存在时返回null
	 */
	public M getDesignMeta(String tplId) {
		// queryRow returns null when no row matches, and that null is passed straight back to the
		// caller.
		Map<String, String> row = queryRow(tplId);
		if (row == null) {
			return null;
		}
		M meta = newDesignMeta();
		meta.setId(row.get("fid"));
		meta.setNumber(row.get("fnumber"));
		meta.setData(row.get("fdata"));
		meta.setTplType(row.get("ftpltype"));
		meta.setIsv(row.get("fisv"));
		meta.setEnable(row.get("fenable"));
		String version = row.get("fmodify_v");
		// A blank fmodify_v becomes 0, which the next save replaces with the current time. A value
		// of " 1700 " is trimmed to 1700, and a non-numeric value throws NumberFormatException.
		meta.setModifyVersion(StringUtils.isBlank(version) ? 0L : Long.parseLong(version.trim()));
		// Only print-template rows carry the form, entity and library-template columns; library
		// rows skip this block.
		if (meta instanceof DesignMetadata) {
			DesignMetadata designMeta = (DesignMetadata) meta;
			designMeta.setFormId(row.get("fformid"));
			designMeta.setEntityId(row.get("fentityid"));
			designMeta.setStplId(StringUtils.isBlank(row.get("fstplid")) ? null : row.get("fstplid"));
		}
		// 名称取多语言行，没有时取主表名称
		LocaleString name = new LocaleString();
		for (Object obj : getDesignMetaL(tplId)) {
			AbstractDesignMetadataL metaL = (AbstractDesignMetadataL) obj;
			if (StringUtils.isNotBlank(metaL.getName())) {
				name.put(metaL.getLocaleId(), metaL.getName());
			}
		}
		if (name.isEmpty() && StringUtils.isNotBlank(row.get("fname"))) {
			name.setLocaleValue(row.get("fname"));
		}
		meta.setlName(name);
		return meta;
	}

	/**
	 * 读取模板的多语言行
	 */
	public Object[] getDesignMetaL(String tplId) {
		// The locale table is the main table name plus "_l". With no ORDER BY clause, rows come
		// back in whatever order the database returns them.
		String sql = String.format("select fid, flocaleid, fname, fdata from %s where fid = ?", getTableName() + "_l");
		List<AbstractDesignMetadataL> list = DB.query(DBRoute.basedata, sql,
				new Object[]{new SqlParameter("fid", Types.VARCHAR, tplId)}, rs -> {
					List<AbstractDesignMetadataL> rows = new ArrayList<>(4);
					while (rs.next()) {
						AbstractDesignMetadataL metaL = newDesignMetaL();
						metaL.setId(rs.getString(1));
						metaL.setLocaleId(rs.getString(2));
						metaL.setName(rs.getString(3));
						metaL.setData(rs.getString(4));
						rows.add(metaL);
					}
					return rows;
				});
		// Returns Object[], so callers cast each element to AbstractDesignMetadataL. An id with no
		// locale rows yields an empty array.
		return list.toArray();
	}

	public boolean isSysTemplate(M designMeta) {
		// Only the exact value "1" marks a preset template; null or any other value counts as
		// ordinary.
		return "1".equals(designMeta.getTplType());
	}

	/**
	 * 解析模板，并合并各语言的多语言数据和名称
	 */
	public PrintMetadata getPrintMetadata(M designMeta) {
		// The locale rows are layered onto the parsed base data. Each non-blank data JSON becomes
		// a map keyed by locale id and is merged by PrintMetadataUtil. Each non-blank name
		// overwrites that locale in the parsed name. If two rows share a locale id, the later row
		// wins in both maps.
		PrintMetadata printMetadata = PrintMetadataUtil.parseMetadata(designMeta.getData());
		Map<String, Map<String, Object>> localeDataMap = new HashMap<>(4);
		Map<String, String> names = new HashMap<>(4);
		for (Object obj : getDesignMetaL(designMeta.getId())) {
			AbstractDesignMetadataL metaL = (AbstractDesignMetadataL) obj;
			if (StringUtils.isNotBlank(metaL.getData())) {
				localeDataMap.put(metaL.getLocaleId(), (Map<String, Object>) SerializeUtils.fromJsonString(metaL.getData(), Map.class));
			}
			if (StringUtils.isNotBlank(metaL.getName())) {
				names.put(metaL.getLocaleId(), metaL.getName());
			}
		}
		PrintMetadataUtil.mergeLocaleDataMap(printMetadata, localeDataMap);
		if (!names.isEmpty()) {
			// Relies on the parsed metadata already having a non-null name whenever any locale row
			// has a name.
			LocaleValue<String> name = printMetadata.getName();
			name.putAll(names);
			printMetadata.setName(name);
		}
		return printMetadata;
	}

	/**
	 * 重新读取已保存的模板
	 */
	public PrintMetadata getMetadata(String tplId) {
		M designMeta = getDesignMeta(tplId);
		// Returns null when tplId has no row, instead of throwing.
		return designMeta == null ? null : getPrintMetadata(designMeta);
	}

	/**
	 * 预览地址（带查询串），模板数据放入临时文件缓存
	 */
	public String getPreviewUrl(PrintMetadata printMetadata, String lang) {
		// The template JSON is uploaded to the temp file cache as <key>.json with the argument
		// 1800, and only the returned URL goes into the query string. All three parameters are
		// URL-encoded.
		byte[] bytes = printMetadata.toString().getBytes(StandardCharsets.UTF_8);
		String metaUrl = CacheFactory.getCommonCacheFactory().getTempFileCache()
				.saveAsUrl(printMetadata.getKey() + ".json", new ByteArrayInputStream(bytes), 1800);
		return String.format(PREVIEW_URL, encode(printMetadata.getId()), encode(lang), encode(metaUrl));
	}

	private static String encode(String value) {
		// Form-encodes in UTF-8, so a space becomes "+"; null becomes an empty parameter value.
		return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	/**
	 * 系统预置模板、其他开发商的模板不允许修改
	 */
	public void checkTplTypeAndIsv(String tpltype, String isv) {
		// && binds tighter than ||. So tplType "1" is always rejected, a blank isv passes whatever
		// the current id is, and a non-blank isv must equal ISVService's current id. Both
		// rejection cases raise the same preset-template message.
		if ("1".equals(tpltype) || StringUtils.isNotBlank(isv) && !isv.equals(ISVService.getISVInfo().getId())) {
			throw new KDBizException(ResManager.loadKDString("系统预置模板不支持修改，可通过复制模板后修改。", "PrintDesignerPlugin_14",
					PROJECT_NAME));
		}
	}

	public void save(M metadata) {
		// The insert runs inside TX.required, so the main row and its locale names share one
		// transaction scope.
		try (TXHandle tx = TX.required()) {
			insertRow(metadata);
		}
	}

	/**
	 * 保存模板及各语言的多语言行
	 */
	public void save(M metadata, List<AbstractDesignMetadataL> metadataLs) {
		// Each locale row contributes its name and data keyed by locale id. A blank name falls
		// back to lName for that locale; for example, an en_US row with no name takes
		// lName.get("en_US"). When locale ids repeat, the last row wins. A null or empty list
		// stores only the main row and the names written by insertRow.
		try (TXHandle tx = TX.required()) {
			insertRow(metadata);
			if (metadataLs == null || metadataLs.isEmpty()) {
				return;
			}
			Map<String, String> names = new HashMap<>(4);
			Map<String, String> datas = new HashMap<>(4);
			LocaleString lName = metadata.getlName();
			for (AbstractDesignMetadataL metaL : metadataLs) {
				String name = metaL.getName();
				if (StringUtils.isBlank(name) && lName != null) {
					name = lName.get(metaL.getLocaleId());
				}
				names.put(metaL.getLocaleId(), name);
				datas.put(metaL.getLocaleId(), metaL.getData());
			}
			// Runs after insertRow so the locale rows use the id generated there when metadata had
			// none.
			UpdateLocalNameUtil.updateLocaleData(metadata.getId(), Types.VARCHAR, names, datas, getTableName() + "_l");
		}
	}

	public void saveWithEnable(M metadata) {
		// Delegates to the single-argument save; insertRow already writes a blank enable value as
		// "1".
		save(metadata);
	}

	/**
	 * 更新模板的数据、编码、名称和类型
	 */
	public void update(M metadata) {
		// Leaves the isv, enable, form, entity and library-id columns untouched. A blank tplType
		// is written as "0", which replaces a stored "1". A null lName writes a null fname and
		// leaves the locale rows as they are.
		String tableName = getTableName();
		try (TXHandle tx = TX.required()) {
			String sql = String.format("update %s set fdata=?,fnumber=?,fname=?,ftpltype=?,fmodifierid=?,fmodifytime=?,fmodify_v=? where fid=?", tableName);
			LocaleString lName = metadata.getlName();
			Object[] params = new Object[]{new SqlParameter("fdata", Types.LONGNVARCHAR, metadata.getData()),
					new SqlParameter("fnumber", Types.VARCHAR, metadata.getNumber()),
					new SqlParameter("fname", Types.VARCHAR, lName == null ? null : lName.getLocaleValue()),
					new SqlParameter("ftpltype", Types.VARCHAR, StringUtils.isBlank(metadata.getTplType()) ? "0" : metadata.getTplType()),
					new SqlParameter("fmodifierid", Types.BIGINT, RequestContext.get().getCurrUserId()),
					new SqlParameter("fmodifytime", Types.TIMESTAMP, new Date()),
					new SqlParameter("fmodify_v", Types.BIGINT, version(metadata)),
					new SqlParameter("fid", Types.VARCHAR, metadata.getId())};
			DB.execute(DBRoute.basedata, sql, params);
			if (lName != null) {
				UpdateLocalNameUtil.updateLocaleName(metadata.getId(), Types.VARCHAR, lName, tableName + "_l");
			}
			// Evicts the cached entity for this id after the SQL runs, so later ORM reads see the
			// new row.
			new DataEntityCacheManager(tableName).removeByPrimaryKey(metadata.getId());
		}
	}

	/**
	 * 导入：id已存在时（非预置、本开发商）更新，否则新增
	 */
	public void saveOrUpdate(M metadata) {
		// With no id or no existing row, the template is inserted. If the existing row is preset
		// or belongs to another isv, KDBizException is thrown before anything is written.
		Map<String, String> row = StringUtils.isBlank(metadata.getId()) ? null : queryRow(metadata.getId());
		if (row == null) {
			save(metadata);
		} else {
			checkTplTypeAndIsv(row.get("ftpltype"), row.get("fisv"));
			update(metadata);
		}
	}

	/**
	 * 新增模板行（无id时生成）及各语言名称
	 */
	private void insertRow(M metadata) {
		String tableName = getTableName();
		// A missing id is generated per table by DB.genStringId and set back on metadata, so the
		// caller sees it afterwards.
		if (StringUtils.isBlank(metadata.getId())) {
			metadata.setId(DB.genStringId(tableName));
		}
		if (StringUtils.isBlank(metadata.getIsv())) {
			metadata.setIsv(ISVService.getISVInfo().getId());
		}
		LocaleString lName = metadata.getlName();
		long userId = RequestContext.get().getCurrUserId();
		Date now = new Date();
		// A LinkedHashMap keeps the column list and the bound values in the same order. The SQL
		// lists keySet() and binds values() by position.
		Map<String, Object> row = new LinkedHashMap<>(16);
		row.put("fid", metadata.getId());
		row.put("fnumber", metadata.getNumber());
		row.put("fname", lName == null ? null : lName.getLocaleValue());
		row.put("fdata", metadata.getData());
		row.put("ftpltype", StringUtils.isBlank(metadata.getTplType()) ? "0" : metadata.getTplType());
		row.put("fisv", metadata.getIsv());
		row.put("fenable", StringUtils.isBlank(metadata.getEnable()) ? "1" : metadata.getEnable());
		if (metadata instanceof DesignMetadata) {
			DesignMetadata designMeta = (DesignMetadata) metadata;
			row.put("fformid", designMeta.getFormId());
			row.put("fentityid", designMeta.getEntityId());
			// A blank library id is stored as a single space; getDesignMeta turns it back into
			// null.
			row.put("fstplid", StringUtils.isBlank(designMeta.getStplId()) ? " " : designMeta.getStplId());
		}
		row.put("fcreatorid", userId);
		row.put("fcreatetime", now);
		row.put("fmodifierid", userId);
		row.put("fmodifytime", now);
		row.put("fmodify_v", version(metadata));
		// Builds one placeholder per column. A DesignMetadata row has 15 columns and gives
		// "?,?,...,?" with 15 marks; a library row has 12.
		StringBuilder marks = new StringBuilder();
		for (int i = 0; i < row.size(); i++) {
			marks.append(i == 0 ? "?" : ",?");
		}
		String sql = String.format("insert into %s (%s) values (%s)", tableName, String.join(",", row.keySet()), marks);
		DB.execute(DBRoute.basedata, sql, row.values().toArray());
		// Locale names are written only when lName holds at least one entry.
		if (lName != null && !lName.isEmpty()) {
			UpdateLocalNameUtil.updateLocaleName(metadata.getId(), Types.VARCHAR, lName, tableName + "_l");
		}
	}

	// 版本号：未给出时取当前时间
	private static long version(AbstractDesignMetadata metadata) {
		// Writes the chosen value back into metadata, so the row and the caller share one version.
		// For example, 0 or -5 becomes the current millisecond time, while 1700000000000 is kept.
		if (metadata.getModifyVersion() <= 0) {
			metadata.setModifyVersion(System.currentTimeMillis());
		}
		return metadata.getModifyVersion();
	}

	/**
	 * 按id读取模板行（列名小写 → 文本值）
	 */
	protected Map<String, String> queryRow(String tplId) {
		// Reads only the first matching row. Column labels are lowercased with Locale.ENGLISH, so
		// FID maps to fid regardless of the default locale, and every value is read as text with
		// getString.
		String sql = String.format("select * from %s where fid = ?", getTableName());
		return DB.query(DBRoute.basedata, sql, new Object[]{new SqlParameter("fid", Types.VARCHAR, tplId)}, rs -> {
			if (!rs.next()) {
				return null;
			}
			Map<String, String> row = new HashMap<>(16);
			ResultSetMetaData md = rs.getMetaData();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				row.put(md.getColumnLabel(i).toLowerCase(Locale.ENGLISH), rs.getString(i));
			}
			return row;
		});
	}
}
