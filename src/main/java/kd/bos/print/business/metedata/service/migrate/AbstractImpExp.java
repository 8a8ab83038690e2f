/*
 * Imports print templates from a zip archive and exports them into one, leaving the template
 * classes, table names and save logic to subclasses. doImport reads the archive entry by entry:
 * xml entries are unmarshalled and saved at once, while prt template entries and prtx language
 * entries are gathered by collectXmlObj into a map keyed by template number and saved with
 * saveTplWithLang only after the whole archive has been read. doExport writes each template as a
 * prt file plus its language files into a timestamped folder under WORK_DIR, zips that folder,
 * publishes the zip as a temporary print URL and then deletes the folder. isUpdateTplData and
 * saveTplResources are helpers for the subclasses' save code: the first chooses between insert,
 * update and skip, and the second replaces a template's resource rows. saveTplResources resolves
 * its table from the values set by setUpgradeStrategy and setAppGroup, so those are set before it
 * runs.
 */
package kd.bos.print.business.metedata.service.migrate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.upgrade.UpgradeHelper;
import kd.bos.metadata.upgrade.UpgradeStrategy;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.print.api.metedata.PrintMetadata;
import kd.bos.print.api.metedata.control.Control;
import kd.bos.print.api.metedata.control.Image;
import kd.bos.print.business.metedata.PrintMetadataUtil;
import kd.bos.print.business.metedata.bean.AbstractDesignMetadata;
import kd.bos.print.business.metedata.bean.AbstractDesignMetadataL;
import kd.bos.print.business.metedata.bean.IPrintBaseXml;
import kd.bos.print.business.metedata.bean.PrintMetaLangXml;
import kd.bos.print.business.metedata.bean.TplResource;
import kd.bos.print.business.metedata.service.AbstractTplService;
import kd.bos.print.business.metedata.service.TplFileUtil;
import kd.bos.print.business.service.BosPrintBusinessServiceImpl;
import kd.bos.svc.util.print.PrintFileUtil;
import kd.bos.svc.util.print.UpdateLocalNameUtil;

/**
 * T is the template service that supplies design metadata for export, and C is the object type
 * that import unmarshals and hands to saveTpl and that export builds with createTargetObj.
 */
public abstract class AbstractImpExp<T extends AbstractTplService, C> {
    private static Log log = LogFactory.getLog(AbstractImpExp.class);

    protected static final String PROJECT_NAME = "bos-print-business";

    protected BosPrintBusinessServiceImpl printBusinessService = new BosPrintBusinessServiceImpl();

    protected UpgradeStrategy upgradeStrategy;

    protected String appGroup;

    /**
     * Static, so every subclass and instance shares the same root folder; it is set once in the
     * static block below.
     */
    protected static String WORK_DIR;

    public void setUpgradeStrategy(UpgradeStrategy upgradeStrategy) {
        this.upgradeStrategy = upgradeStrategy;
    }

    public void setAppGroup(String appGroup) {
        this.appGroup = appGroup;
    }

    static {
        // The root is a fixed folder under the user's home directory, normalized by PrintFileUtil
        // before any export uses it.
        WORK_DIR = System.getProperty("user.home") + File.separator + "KINGDEEDOWNLOAD";
        WORK_DIR = PrintFileUtil.normalize(WORK_DIR);
    }

    protected abstract T getTplService();

    /**
     * 导出文件在zip包内的存放路径
     */
    protected abstract String getBaseDir();

    protected abstract Class<? extends IPrintBaseXml> getTargetClass();

    protected abstract Class<?> getLangTargetClass();

    /**
     * 转换为目标对象
     */
    protected abstract C createTargetObj(AbstractDesignMetadata tplObj, List<TplResource> resources);

    protected abstract IPrintBaseXml newInstance();

    /**
     * 检查模版是否已经存在
     *
     * @return 要更新的话返回true,不更新返回null,保存新模版返回false。
     */
    protected final Boolean isUpdateTplData(String id, String number, long timestamp) {
        // One query matches either the id or the number, so a single call sees both an existing
        // template with this id and a different template that already holds this number.
        String sql = "select fid,fnumber,fmodify_v from %s where fid = ? or fnumber = ?";
        Object[] params = new Object[]{new SqlParameter("fid", Types.VARCHAR, id), new SqlParameter("fnumber", Types.VARCHAR, number)};
        List<String[]> resultList = new ArrayList<>(2);
        DB.query(DBRoute.basedata, String.format(sql, getTableName()), params, rs -> {
            while (rs.next()) {
                String[] result = new String[3];
                String fId = rs.getString(1);
                String fNumber = rs.getString(2);
                String fModifyVersion = rs.getString(3);
                result[0] = fId;
                result[1] = fNumber;
                result[2] = fModifyVersion;
                resultList.add(result);
            }
            return true;
        });
        // Two rows mean the id belongs to one template and the number to another, which is
        // rejected as a duplicate number.
        if (resultList.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("\u6a21\u677f\u7f16\u7801\u5df2\u5b58\u5728\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165\u3002", "NumberCheckUtils_3",
                    PROJECT_NAME));
        } else if (resultList.size() == 1) {
            String[] result = resultList.get(0);
            long modifyVersionFromDB = 0;
            try {
                // A stored version that is not a valid long leaves 0, so in that case an incoming
                // timestamp of 0 counts as unchanged.
                modifyVersionFromDB = Long.parseLong(result[2]);
            } catch (NumberFormatException nfe) {
            }
            // Example: stored version 1700 and timestamp 1700 return null, so the caller skips
            // this template; with timestamp 1800 the id check below decides.
            if (timestamp == modifyVersionFromDB) { // 模板版本号不变，无需更新。
                log.info(String.format(ResManager.loadKDString("\u6a21\u677f\u7248\u672c\u672a\u53d1\u751f\u53d8\u5316\uff0cnumber=%s\u3002", "PrintTplImpExp_9",
                        PROJECT_NAME), number));
                return null;
            } else {
                // With a changed version, the single row is either this template (same id, so true
                // means update) or a row matched only by number, which means another template owns
                // the number and an exception is thrown.
                if (StringUtils.equals(id, result[0])) { // 该id已存在
                    return true;
                } else { // 编码已被其他模板占用
                    throw new KDBizException(ResManager.loadKDString("\u6a21\u677f\u7f16\u7801\u5df2\u5b58\u5728\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165\u3002", "NumberCheckUtils_3",
                            PROJECT_NAME));
                }
            }
        } else {
            // No row matched id or number, so false tells the caller to insert a new template.
            return false;
        }
    }

    public abstract void deployFile(C tplObj);

    /**
     * 保存模版对象
     */
    public abstract void saveTpl(C tplObj);

    /**
     * The base version is empty; doImport calls it for PrintTplImpExp instances and
     * saveTplWithLang calls it for every prt or prtx entry, so those entries are saved only by
     * subclasses that override it.
     */
    protected void saveTpl(Map<String, Object> result, C tplObj) {

    }

    /**
     * Builds maps from locale id to name and from locale id to data, then writes them in one call;
     * when two entries share a locale id, the later one wins.
     */
    protected void saveTplMetaL(String id, List<PrintMetaLangXml> metaLangList) {
        if (metaLangList == null) {
            return;
        }
        Map<String, String> localName = new HashMap<>(8);
        Map<String, String> localValue = new HashMap<>(8);
        String primaryId = null;
        for (PrintMetaLangXml lang : metaLangList) {
            primaryId = lang.getId();
            localName.put(lang.getLocalId(), lang.getName());
            localValue.put(lang.getLocalId(), lang.getData());
        }
        // A non-blank id argument takes priority; otherwise the id of the last language entry is
        // used, and nothing is written when both are null.
        primaryId = StringUtils.isNotBlank(id) ? id : primaryId;
        if (primaryId != null) {
            UpdateLocalNameUtil.updateLocaleData(primaryId, Types.VARCHAR,
                    localName, localValue, getMetaTableName());
        }
    }

    /**
     * Single-language variant that writes one locale's name and data under the entry's own id; a
     * null entry is ignored.
     */
    public void saveTplMeteL(PrintMetaLangXml lang) {
        if (lang == null) {
            return;
        }
        UpdateLocalNameUtil.updateLocaleData(lang.getId(), Types.VARCHAR,
                Collections.singletonMap(lang.getLocalId(), lang.getName()),
                Collections.singletonMap(lang.getLocalId(), lang.getData()),
                getMetaTableName());
    }

    protected abstract String getMetaTableName();

    protected abstract String getTableName();

    protected abstract String getMetadataName();

    /**
     * 导入zip包中的打印模板
     */
    public Map<String, Object> doImport(InputStream inputStream) {
        // The returned map holds count (template-like entries), success (templates saved without
        // error) and message (the collected error texts).
        Map<String, Object> result = new HashMap<>();
        int count = 0;
        int successCount = 0;
        List errMsg = new ArrayList<>();
        Map<String, IPrintBaseXml> xmlListMap = new HashMap<>(10);
        ZipEntry zipEntry;
        int size = 0;
        try (ZipInputStream zipIn = new ZipInputStream(inputStream)) {
            while ((zipEntry = zipIn.getNextEntry()) != null) {
                // 忽略目录
                if (zipEntry.isDirectory()) {
                    continue;
                }
                String fileName = zipEntry.getName();
                // count counts entries that look like templates, while size counts every
                // non-directory entry; together they detect archives with nothing importable.
                if (fileName.endsWith("xml")
                        || fileName.endsWith("dym")
                        || fileName.endsWith("dymx")
                        || fileName.endsWith("prt")) {
                    count++;
                }
                size++;
                // The entry is copied into memory first; zipIn.read returns -1 at the end of the
                // current entry, so the copy holds only this entry and zipIn stays usable for the
                // next one.
                if (fileName.endsWith("xml")) {
                    try {
                        JAXBContext cont = JAXBContext.newInstance(getTargetClass());
                        XMLInputFactory xif = XMLInputFactory.newInstance();
                        // External entities and DTD handling are switched off on the reader
                        // factory before the XML is parsed.
                        xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
                        xif.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
                        Unmarshaller unmarshaller = cont.createUnmarshaller();
                        try (ByteArrayOutputStream output = new ByteArrayOutputStream(32)) {
                            byte[] buffer = new byte[4096];
                            int n;
                            while ((n = zipIn.read(buffer)) != -1) {
                                output.write(buffer, 0, n);
                            }
                            C tplObj = (C) unmarshaller.unmarshal(xif.createXMLStreamReader(
                                    new ByteArrayInputStream(output.toByteArray())));
                            // PrintTplImpExp instances go through the two-argument saveTpl, which
                            // can also write into result; other subclasses use the public saveTpl.
                            if (this instanceof PrintTplImpExp) {
                                saveTpl(result, tplObj);
                            } else {
                                saveTpl(tplObj);
                            }
                            successCount++;
                        }
                    } catch (Exception e) {
                        log.error(e);
                        errMsg.add(e.getMessage());
                    }
                } else if (fileName.endsWith("dym") || fileName.endsWith("dymx")) {
                    // A dymx entry was counted once above and is uncounted here, so only dym
                    // entries raise count; both kinds add the old-template message.
                    if (fileName.endsWith("dymx")) {
                        count--;
                    }
                    // The message is added at most once, however many old-format entries the
                    // archive holds.
                    if (!errMsg.contains(ResManager.loadKDString("\u65e7\u6a21\u7248\u4e0d\u652f\u6301\u5bfc\u5165\u3002", "PrintTplImpExp_5", PROJECT_NAME))) {
                        errMsg.add(ResManager.loadKDString("\u65e7\u6a21\u7248\u4e0d\u652f\u6301\u5bfc\u5165\u3002", "PrintTplImpExp_5", PROJECT_NAME));
                    }
                } else if (fileName.endsWith("prt")) {
                    collectXmlObj(zipIn, getTargetClass(), xmlListMap, errMsg);
                } else if (fileName.endsWith("prtx")) {
                    // prtx is not in the counting list above, so language entries raise size but
                    // not count.
                    collectXmlObj(zipIn, getLangTargetClass(), xmlListMap, errMsg);
                }
            }
            // Saving waits until every entry is read, so a prtx entry that comes before its prt
            // entry still ends up attached to that template.
            if (xmlListMap.size() > 0) {
                successCount = successCount + saveTplWithLang(xmlListMap, result, errMsg);
            }
        } catch (Exception e) {
            log.error(e);
            String msg = ResManager.loadKDString("\u5177\u4f53\u539f\u56e0\u8bf7\u67e5\u770b\u65e5\u5fd7\u3002", "PrintTplImpExp_3", PROJECT_NAME);
            errMsg.add(msg);
        }
        // Example: an archive holding two png files gives count 0 and size 2, so the
        // not-a-template message is added; an empty archive gives size 0 and adds nothing.
        if (count == 0 && size > 0) {
            errMsg.add(ResManager.loadKDString("\u975e\u6253\u5370\u6a21\u677f\u6587\u4ef6\uff0c\u5bfc\u5165\u5931\u8d25\u3002", "PrintTplImpExp_12", PROJECT_NAME));
        }
        result.put("count", count);
        result.put("success", successCount);
        result.put("message", errMsg);
        return result;
    }

    @SuppressWarnings("unchecked")
    private int saveTplWithLang(Map<String, IPrintBaseXml> xmlListMap, Map<String, Object> result, List errMsg) {
        if (CollectionUtils.isEmpty(xmlListMap)) {
            return 0;
        }
        int successCount = 0;
        for (Map.Entry<String, IPrintBaseXml> entry : xmlListMap.entrySet()) {
            try {
                IPrintBaseXml value = entry.getValue();
                saveTpl(result, (C) value);
                if (value.getNumber() != null) {
                    successCount++;
                }
            } catch (Exception e) {
                errMsg.add(e.getMessage());
            }
        }
        return successCount;
    }

    private void collectXmlObj(ZipInputStream zipIn, Class<?> targetClass,
                               Map<String, IPrintBaseXml> xmlListMap, List errMsg) {
        // xml stays null when parsing fails, and the method then returns after recording the
        // error, so a bad entry adds nothing to the map.
        Object xml = null;
        try {
            JAXBContext cont = JAXBContext.newInstance(targetClass);
            XMLInputFactory xif = XMLInputFactory.newInstance();
            xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            xif.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
            Unmarshaller unmarshaller = cont.createUnmarshaller();
            try (ByteArrayOutputStream output = new ByteArrayOutputStream(32)) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = zipIn.read(buffer)) != -1) {
                    output.write(buffer, 0, n);
                }
                xml = unmarshaller.unmarshal(xif.createXMLStreamReader(
                        new ByteArrayInputStream(output.toByteArray())));
            }
        } catch (Exception e) {
            log.error(e);
            errMsg.add(e.getMessage());
        }
        if (xml == null) {
            return;
        }
        // A language object is appended to the holder for its number, creating an empty holder
        // through newInstance when the template entry has not been read yet.
        if (xml instanceof PrintMetaLangXml) {
            PrintMetaLangXml langXml = (PrintMetaLangXml) xml;
            IPrintBaseXml printXml;
            if ((printXml = xmlListMap.get(langXml.getNumber())) == null) {
                printXml = newInstance();
                xmlListMap.put(langXml.getNumber(), printXml);
            }
            printXml.getMetaLangList().add(langXml);
        } else {
            // A template object takes over any language list already gathered under its number and
            // then replaces that holder. Example: prtx for number A read first creates holder A
            // with one language; prt A read next takes that list and becomes the entry for A.
            IPrintBaseXml curXml = (IPrintBaseXml) xml;
            String number;
            IPrintBaseXml printXml;
            if (StringUtils.isNotBlank(number = curXml.getNumber())
                    && (printXml = xmlListMap.get(number)) != null) {
                curXml.setMetaLangList(printXml.getMetaLangList());
            }
            // The put also runs when the number is blank, so two templates without a number
            // overwrite one another under the same key.
            xmlListMap.put(number, curXml);
        }
    }

    public String doExport(List<String> tplIds, int millis) throws Exception {
        InputStream in = null;
        // Each export call works in its own folder under WORK_DIR, named by the current time in
        // milliseconds, with getBaseDir nested inside it.
        String curDir = System.currentTimeMillis() + "";
        String curWorkPath = WORK_DIR + File.separator + curDir;
        String localPath = curWorkPath + File.separator + getBaseDir();
        File file = new File(localPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        try {
            for (String tplId : tplIds) {
                // A template that fails is logged and skipped, so the archive holds only the
                // templates that exported without error.
                try {
                    AbstractDesignMetadata tplObj = getTplService().getDesignMeta(tplId);
                    PrintMetadata metadata = PrintMetadataUtil.parseMetadata(tplObj.getData());
                    List<TplResource> resources = new ArrayList<>(10);
                    // Ids of image resources found in the layout; their file data is loaded only
                    // when at least one id exists.
                    List<Long> sourceIds = scanResourceIds(tplObj, metadata);
                    if (!sourceIds.isEmpty()) {
                        resources = BosPrintBusinessServiceImpl.getFileListInfo(sourceIds);
                    }
                    try (FileOutputStream fileOutputStream =
                                 new FileOutputStream(localPath + File.separator + metadata.getKey() + ".prt")) {
                        try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream,
                                StandardCharsets.UTF_8)) {
                            C exportObj = createTargetObj(tplObj, resources);
                            // The JAXB context is built from the runtime class of the export
                            // object, since C is only known to subclasses.
                            JAXBContext cont = JAXBContext.newInstance(exportObj.getClass());
                            Marshaller marshaller = cont.createMarshaller();
                            marshaller.marshal(exportObj, outputStreamWriter);
                            outputStreamWriter.flush();
                        }
                    }
                    // Each language version of the template is written by the subclass into the
                    // same folder next to the prt file.
                    Object[] langTpls = getTplService().getDesignMetaL(tplId);
                    if (langTpls != null && langTpls.length > 0) {
                        for (Object lang : langTpls) {
                            AbstractDesignMetadataL langTpl = (AbstractDesignMetadataL) lang;
                            writeMetadataL(localPath, metadata, langTpl);
                        }
                    }
                } catch (Exception e) {
                    log.error(e);
                }
            }
            String zipName = getBaseDir() + ".zip";
            String zipPath = TplFileUtil.zipFiles(zipName, localPath);
            Path downloadPath = Paths.get(zipPath);
            in = Files.newInputStream(downloadPath);
            return PrintFileUtil.saveAsPrintTempUrl(in, zipName, false);
        } catch (Exception e) {
            log.error(e);
            throw new KDBizException(ResManager.loadKDString("\u6a21\u677f\u5bfc\u51fa\u5931\u8d25\u3002", "AbstractImpExp_0",
                    PROJECT_NAME));
        } finally {
            if (in != null) {
                in.close();
            }
            // The timestamped working folder is deleted whether the export succeeds or fails.
            TplFileUtil.deleteFiles(new File(curWorkPath));
        }
    }

    /**
     * 写入多语言模板数据
     */
    protected abstract void writeMetadataL(String localPath, PrintMetadata metadata,
                                           AbstractDesignMetadataL langTpl) throws IOException, JAXBException;

    /**
     * 扫描全部图片控件，把图片ID写入集合
     */
    protected List<Long> scanResourceIds(AbstractDesignMetadata tplObj, PrintMetadata metadata) {
        // Collects ids only from image controls that have no data source and a non-blank bind
        // field, which is parsed as a long id. Example: dataSource empty and bindField 123 add
        // 123; a bind field that is not a number throws NumberFormatException, which doExport
        // catches for that template.
        List<Long> sourceIds = new ArrayList<>();
        List<List<Control>> pages = metadata.getPages();
        for (List<Control> page : pages) {
            for (Control control : page) {
                if (!(control instanceof Image)) {
                    continue;
                }
                Image image = (Image) control;
                String datasource = image.getDataSource();
                String bindField = image.getBindField();
                if (StringUtils.isBlank(datasource) && StringUtils.isNotBlank(bindField)) {
                    sourceIds.add(Long.parseLong(bindField));
                }
            }
        }
        return sourceIds;
    }

    /**
     * 重新保存模板的资源文件
     */
    protected final void saveTplResources(String tplId, List<TplResource> resources) {
        String insertSql = "insert into %s(fid,filename,filetype,ftype,filesize," +
                "fprinttplid,fpowerscope,fcreatorid,fcreatetime,furl,fdata) values(?,?,?,?,?,?,?,?,?,?,?)";
        // The resource table name depends on upgradeStrategy and appGroup, so both fields are set
        // before this method runs.
        String tableName = UpgradeHelper.getTableName("t_svc_printresource", upgradeStrategy, appGroup);
        insertSql = String.format(insertSql, tableName);
        List<Object[]> saveList = new ArrayList<>(10);
        long currUserId = RequestContext.get().getCurrUserId();
        // 先删除原来的数据
        String sql = "delete from %s where fprinttplid=?";
        sql = String.format(sql, tableName);
        kd.bos.db.SqlParameter[] parameters = new kd.bos.db.SqlParameter[1];
        parameters[0] = new kd.bos.db.SqlParameter("fprinttplid", Types.VARCHAR, tplId);
        // Rows linked to this template are deleted first, so after the insert below the template's
        // rows are exactly the resources passed in that were not already stored.
        DB.execute(DBRoute.basedata, sql, parameters);
        List<Object> ids = resources.stream()
                .map(TplResource::getRcId)
                .collect(Collectors.toList());
        // 查询已经存在的id，不再重复插入
        Set<Long> existIds = null;
        // With the template's own rows already deleted, any id still found belongs to another row,
        // and that resource is not inserted again.
        if (!ids.isEmpty()) {
            SqlBuilder selectSql = new SqlBuilder();
            selectSql.append(String.format("select fid from %s where ", tableName));
            selectSql.appendIn("fid", ids);
            existIds = DB.query(DBRoute.basedata, selectSql, rs -> {
                Set<Long> result = new HashSet<>(10);
                while (rs.next()) {
                    result.add(rs.getLong("fid"));
                }
                return result;
            });
        }
        for (TplResource resource : resources) {
            // 已存在的资源不再插入
            if (existIds != null && existIds.contains(resource.getRcId())) {
                continue;
            }
            // The eleven parameters follow the column order of the insert statement; the creator
            // is the current user and the creation time is the current date.
            kd.bos.db.SqlParameter[] sqlParameters = new kd.bos.db.SqlParameter[11];
            sqlParameters[0] = new kd.bos.db.SqlParameter("fid", Types.BIGINT, resource.getRcId());
            sqlParameters[1] = new kd.bos.db.SqlParameter("filename", Types.NVARCHAR, resource.getFilename());
            sqlParameters[2] = new kd.bos.db.SqlParameter("filetype", Types.VARCHAR, resource.getFiletype());
            sqlParameters[3] = new kd.bos.db.SqlParameter("ftype", Types.VARCHAR, resource.getType());
            sqlParameters[4] = new kd.bos.db.SqlParameter("filesize", Types.BIGINT, resource.getFilesize());
            sqlParameters[5] = new kd.bos.db.SqlParameter("fprinttplid", Types.VARCHAR, tplId);
            sqlParameters[6] = new kd.bos.db.SqlParameter("fpowerscope", Types.VARCHAR, resource.getPowerscope());
            sqlParameters[7] = new kd.bos.db.SqlParameter("fcreatorid", Types.BIGINT, currUserId);
            sqlParameters[8] = new kd.bos.db.SqlParameter("fcreatetime", Types.DATE, new Date());
            sqlParameters[9] = new kd.bos.db.SqlParameter("furl", Types.VARCHAR, resource.getUrl());
            sqlParameters[10] = new kd.bos.db.SqlParameter("fdata", Types.BLOB, resource.getData());
            saveList.add(sqlParameters);
        }
        // The batch insert runs inside a required transaction and is skipped when every resource
        // already existed or the list was empty.
        try (TXHandle ignored = TX.required()) {
            if (!saveList.isEmpty()) {
                DB.executeBatch(DBRoute.basedata, insertSql, saveList);
            }
        }
    }
}
