/*
 * Manages the form for one uploaded print font. An upload on the attachment panel reads the file
 * from the temporary file cache and parses it as a TrueType font. It rejects a name that is
 * already registered, fills name, alias and number, and keeps the file info in the page cache. On
 * save or submit, beforeDoOperation turns that cached info into a print resource row and links it
 * through rcid. afterDoOperation then fills a blank resource url from the first attachment and
 * deletes any file recorded by remove. Delete, submit and unsubmit clear the font caches, and
 * submit and unsubmit also write an operation log.
 */
package kd.bos.print.business.designer.plugin;

import java.awt.Font;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.print.api.utils.SerializeUtils;
import kd.bos.print.business.control.PrintControlUtils;
import kd.bos.print.business.metedata.bean.ResPowerScope;
import kd.bos.print.business.metedata.bean.TplResource;
import kd.bos.print.business.service.BosPrintBusinessServiceImpl;
import kd.bos.print.business.utils.PrintOpLogUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class PrtFontPlugin extends AbstractBillPlugIn implements UploadListener {

    // 打印资源标识id
    private static final String PRINT_RESOURCE_FORM_ID = "bos_print_resource";

    /**
     * Key under which the print resource query and getFileUrlInfo's result map both hold the
     * stored file url.
     */
    private static final String PRINT_RESOURCE_URL_PROP_KEY = "url";

    private static final Log _log = LogFactory.getLog(PrtFontPlugin.class);

    /**
     * Shared by every instance of the plugin; saves resource rows and deletes stored files by id.
     */
    private static BosPrintBusinessServiceImpl _printBusinessService = new BosPrintBusinessServiceImpl();

    // 自定义项目名，用于国际化
    private static final String PROJECT_NAME = "bos-print-business";

    /**
     * Page-cache key for the JSON of the last accepted upload's file info (name, url, size),
     * written by upload and read by beforeDoOperation.
     */
    private static final String CACHE_FONT_INFO = "fontinfo";

    /**
     * Page-cache key for the rcid captured by remove; it is consumed and cleared after a
     * successful save or submit.
     */
    private static final String CACHE_REMOVED_RCID = "removedrcid";

    @Override
    public void registerListener(EventObject e) {
        // Registering here makes upload and remove below receive the attachment panel's events.
        AttachmentPanel attachmentPanel = this.getView().getControl("attachmentpanel");
        attachmentPanel.addUploadListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getModel().setValue("tenantid", RequestContext.get().getTenantId());
        // Setting tenantid marks the model as changed, so the flag is reset to keep a freshly
        // opened bill from counting as edited.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        IFormView parentView = this.getView().getParentView();
        // Only a parent list of bos_prt_font bills is refreshed, and sendFormAction pushes that
        // refresh to the parent view.
        if (parentView instanceof ListView && "bos_prt_font".equals(((ListView) parentView).getBillFormId())) {
            parentView.invokeOperation("refresh");
            this.getView().sendFormAction(parentView);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        OperationResult operationResult = args.getOperationResult();
        // Failed operations and operations with no result skip all file and cache work.
        if (operationResult == null || !operationResult.isSuccess()) {
            return;
        }
        AbstractOperate source = (AbstractOperate) args.getSource();
        // The Simplified Chinese operation name becomes the log text; it is empty when the
        // operation has no name.
        String opName = source.getOperateName() == null ? "" : source.getOperateName().getLocaleValue_zh_CN();
        List<Object> successPkIds = operationResult.getSuccessPkIds();
        String operateKey = args.getOperateKey();

        if ("delete".equals(operateKey)) {
            IDataModel model = this.getModel();
            DynamicObject dataEntity = model.getDataEntity();
            // Delete passes the primary key of the bill shown in this form to deleteFile, not the
            // ids in successPkIds.
            Long pkId = (Long) dataEntity.getPkValue();
            _printBusinessService.deleteFile(pkId);
            notifyFontChange();
            return;
        }

        if ("submit".equals(operateKey) || "save".equals(operateKey)) {
            // A file removed from the attachment panel is deleted once the bill is saved without it.
            String removedRcId = getPageCache().get(CACHE_REMOVED_RCID);
            if (StringUtils.isNotBlank(removedRcId)) {
                _printBusinessService.deleteFile(Long.parseLong(removedRcId));
                // Clearing the key keeps a later save from deleting the same file again.
                getPageCache().remove(CACHE_REMOVED_RCID);
            }
            // rcid holds the resource id as a string; beforeDoOperation sets it when it creates a
            // new resource.
            String rcIdValue = (String) this.getModel().getValue("rcid");

            if (rcIdValue != null) {
                long rcId = Long.parseLong(rcIdValue);
                // 打印资源的url为空时，用附件地址更新打印资源表的url字段
                Map<String, Object> fileUrlInfo = getFileUrlInfo(rcId);
                String url = (String) fileUrlInfo.get(PRINT_RESOURCE_URL_PROP_KEY);

                // isBlank treats both "" and the single space stored in beforeDoOperation as
                // blank. In either case the first attachment's relativeUrl is written straight
                // into t_svc_printresource.furl.
                if (StringUtils.isBlank(url)) {
                    AttachmentPanel attachmentPanel = (AttachmentPanel) this.getView().getControl("attachmentpanel");
                    List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
                    // 取第一个附件
                    if (attachmentData != null && attachmentData.size() > 0) {
                        Map<String, Object> attachment = attachmentData.get(0);
                        if (attachment != null) {
                            String attUrl = (String) attachment.get("relativeUrl");
                            String update = "update t_svc_printresource set furl=? where fid=?";
                            SqlParameter[] params = new SqlParameter[2];
                            params[0] = new SqlParameter(":furl", java.sql.Types.VARCHAR, attUrl);
                            // The id is bound as BIGINT from the string value of rcid.
                            params[1] = new SqlParameter(":fid", java.sql.Types.BIGINT, rcIdValue);

                            // The update runs in a required transaction, which joins a current one
                            // or starts its own.
                            try (TXHandle tx = TX.required()) {
                                DB.execute(DBRoute.basedata, update, params);
                            }
                        }
                    }
                }
            }

            // A plain save neither clears caches nor logs; submit does both.
            if ("submit".equals(operateKey)) {
                notifyFontChange();
                writeLog(operateKey, opName, successPkIds);
            }
        } else if ("unsubmit".equals(operateKey)) {
            notifyFontChange();
            writeLog(operateKey, opName, successPkIds);
        }
    }

    /**
     * Loads the alias of every successfully processed font and joins them with a full-width comma;
     * for example, aliases A and B give "A，B". The result is logged against bos_prt_font.
     */
    private void writeLog(String operateKey, String opName,List<Object> successPkIds){
        // 记录操作日志
        QFilter filter = new QFilter("id","in",successPkIds);
        Map<Object, DynamicObject> fontMap = BusinessDataServiceHelper.loadFromCache("bos_prt_font", "id,alias", new QFilter[] { filter });
        String fontAlias = fontMap.values().stream().map(m->m.getString("alias")).collect(Collectors.joining("，"));
        PrintOpLogUtils.addLog("cts", "bos_prt_font", "web", operateKey, opName, fontAlias);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();

        // Save and submit need at least one attachment. All other operations go through the else
        // branch and never reach the resource creation below.
        if ("save".equals(operateKey) || "submit".equals(operateKey)) {
            // 判断是否已经上传文件
            if (!isUploadFontFile()) {
                args.setCancel(true);
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先上传“附件”。", "PrtFontPlugin_2", PROJECT_NAME, new Object[0]));
                return;
            }
        } else {
            if ("unsubmit".equals(operateKey)) {
                // isdefault is compared with the string "true"; the default font's unsubmit is
                // cancelled with a tip.
                boolean isDefault = "true".equals(this.getModel().getDataEntity().getString("isdefault"));
                if (isDefault) {
                    this.getView().showTipNotification(ResManager.loadKDString("默认字体不可以被撤销。", "PrtFontPlugin_9",
                            PROJECT_NAME, new Object[0]));
                    args.setCancel(true);
                }
            }
            return;
        }
        String cacheFile = getPageCache().get(CACHE_FONT_INFO);
        // With no accepted upload on this page there is nothing new to store, so the bill saves
        // with its current rcid.
        if (StringUtils.isBlank(cacheFile)) {
            return;
        }
        Map<String, Object> fileInfo = (Map<String, Object>) SerializationUtils.fromJsonString(cacheFile, Map.class);

        String source = (String) this.getModel().getValue("source");
        // A new bill has id 0, so an id is generated from the t_svc_prtfont sequence; billno is
        // then set to the same id.
        long pkId = (Long) this.getModel().getValue("id");
        if (pkId == 0) {
            pkId = DB.genLongId("t_svc_prtfont");
            this.getModel().setValue("id", pkId);
        }
        this.getModel().setValue("billno", pkId);
        long rcId;
        Object rcIdStr = this.getModel().getValue("rcid");
        // 没有上传过字体附件的字体保存打印资源表
        if (StringUtils.isBlank(rcIdStr)) {
            rcId = DB.genLongId("t_svc_printresource");
        } else {
            rcId = Long.parseLong((String) rcIdStr);
        }
        // A row is written only when no resource with this id exists yet, so re-saving a bill that
        // already has its resource stores nothing.
        boolean exists = QueryServiceHelper.exists(PRINT_RESOURCE_FORM_ID, rcId);
        if (!exists) {
            InputStream inputStream = null;
            try {

                String name = (String) fileInfo.get("name");
                String path = (String) fileInfo.get("url");
                // The size from the deserialized map is cast straight to int.
                int fileSize = (int) fileInfo.get("size");

                TplResource resource = new TplResource();
                resource.setRcId(rcId);
                TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
                inputStream = cache.getInputStream(path);

                // Source "1" stores the file bytes in the row with a single-space url. Other
                // sources store neither bytes nor url, and afterDoOperation fills the url from the
                // attachment.
                if ("1".equals(source)) {
                    byte[] bytes = readBytes(inputStream);
                    resource.setData(bytes);
                    resource.setUrl(" ");
                } else {
                    resource.setUrl("");
                    resource.setData(null);
                }
                resource.setFilename(name);
                resource.setPowerscope(ResPowerScope.POWER_TENANT.getCode());
                resource.setType("3");
                // The file type is the text after the last dot, so "simsun.ttf" gives "ttf". A
                // name without a dot yields the whole name, because lastIndexOf returns -1.
                resource.setFiletype(name.substring(name.lastIndexOf('.') + 1));
                resource.setPrinttplid(String.valueOf(pkId));
                resource.setCreatorid(RequestContext.get().getCurrUserId());
                resource.setCreatetime(new Date());
                resource.setFilesize(fileSize);

                // rcid is set before the resource is saved so that the bill saved afterwards
                // references it.
                this.getModel().setValue("rcid", rcId);

                _printBusinessService.saveTplResources(String.valueOf(pkId), Collections.singletonList(resource));

            } catch (Exception e) {
                // Any failure in this block cancels the operation with a save-failed message, so
                // the bill itself is not saved.
                args.setCancel(true);
                args.setCancelMessage(ResManager.loadKDString("字体保存失败。", "PrtFontPlugin_0", PROJECT_NAME, new Object[0]));
            } finally {
                if (null != inputStream) {
                    try {
                        inputStream.close();
                    } catch (IOException ex) {
                        // A failure to close the stream is only logged and does not cancel the
                        // operation.
                        _log.error(ex);
                    }
                }
            }

        }

    }

    @Override
    public void upload(UploadEvent evt) {
        evt.getSource();
        Object[] urls = evt.getUrls();
        // Only the first uploaded file is used. Its info is cached only after the duplicate check,
        // so beforeDoOperation reads the last font that was accepted.
        Map<String, Object> fileInfo = (Map<String, Object>) urls[0];
        String url = (String) fileInfo.get("url");

        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        try (InputStream inputStream = cache.getInputStream(url)) {
            /* 根据字体名称，查询字体是否存在 */
            java.awt.Font font = java.awt.Font.createFont(Font.TRUETYPE_FONT, inputStream);
            // The Simplified Chinese font name fills name and alias, and the English name fills
            // number.
            String fontName = font.getFontName(Locale.SIMPLIFIED_CHINESE);
            String fontCode = font.getFontName(Locale.ENGLISH);

            // 判断字体是否存在
            QFilter[] qFilters = {
                    new QFilter("name", "=", fontName),
                    new QFilter("tenantid", "=", RequestContext.get().getTenantId())
                            .or(new QFilter("source", "=", "1")) 
            };
            // Selects fonts with this name that either belong to the current tenant or have source
            // "1".
            Map<Object, DynamicObject> fontMap = BusinessDataServiceHelper.loadFromCache("bos_prt_font", "id,source", qFilters);
            boolean exists = false;

            for (Map.Entry<Object, DynamicObject> entry : fontMap.entrySet()) {
                DynamicObject value = entry.getValue();
                // Rows with source "1" are skipped, so only a match with any other source counts
                // as a duplicate.
                if (!"1".equals(value.getString("source"))) {
                    exists = true;
                }
            }

            if (exists) {
                getView().showErrorNotification(ResManager.loadKDString("当前字体已经上传，请勿重复上传。", "PrtFontPlugin_3", PROJECT_NAME, new Object[0]));
                // On a duplicate nothing is cached or set, so any earlier accepted upload stays in
                // the page cache.
                return;
            }

            getPageCache().put(CACHE_FONT_INFO, SerializeUtils.toJsonString(fileInfo));
            this.getModel().setValue("name", fontName);
            this.getModel().setValue("alias", fontName);
            this.getModel().setValue("number", fontCode);

        } catch (Exception e) {
            _log.error(e);
            // Every error, including a parse failure, is logged and shown with the exception
            // message.
            this.getView().showErrorNotification(e.getMessage());
        }

    }

    @Override
    public void remove(UploadEvent evt) {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        // rcid is read before the fields are cleared so that its stored file can be deleted once
        // the bill is saved without it. Until then the saved bill still uses that file.
        String rcId = dataEntity.getString("rcid");
        this.getModel().setValue("name", "");
        this.getModel().setValue("billno", "");
        // An empty rcid makes the next save with a new upload generate a fresh resource id.
        this.getModel().setValue("rcid", "");
        if (StringUtils.isNotBlank(rcId)) {
            getPageCache().put(CACHE_REMOVED_RCID, rcId);
        }

    }

    /**
     * Reads the stream into memory in 4096-byte chunks until read returns -1; it leaves closing
     * the stream to the caller.
     */
    private byte[] readBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = inputStream.read(buffer)) != -1) {
            output.write(buffer, 0, n);
        }
        return output.toByteArray();
    }

    /**
     * 判断是否上传文件
     */
    private boolean isUploadFontFile() {
        // 1.判断是否上传字体文件
        AttachmentPanel attachmentPanel = getView().getControl("attachmentpanel");
        // Returns true when the panel holds at least one attachment, without checking that it is a
        // font or that its info was cached.
        List<Map<String, Object>> data = attachmentPanel.getAttachmentData();
        if (data == null || data.isEmpty()) {
            return false;
        }

        return true;
    }

    /**
     * 通知打印字体变更，清除字体缓存
     */
    private void notifyFontChange() {
        // Font cache entries are keyed by tenant id, so the whole tenant's entry is dropped.
        String cacheKey = RequestContext.get().getTenantId();
        // 直接移除当前租户的字体缓存
        getFontCache().remove(cacheKey);

        PrintControlUtils.removeCache();

        String name = getModel().getDataEntity().getString("name");
        if (StringUtils.isNotBlank(name)) {
            // When the bill has a font name, the list plugin's cache is also cleared for that
            // name.
            PrtFontListPlugin.removeCache(name);
        }

    }
    
    /**
     * Returns the account's "FontCacheGroup" local memory cache, created on first use with a
     * timeout of 30*60 = 1800 and a max memory size of 1000. A new config object is built on every
     * call.
     */
    private static LocalMemoryCache getFontCache() {
        CacheConfigInfo info = new CacheConfigInfo();
        info.setTimeout(30 * 60);
        info.setMaxMemSize(1000);
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(CacheKeyUtil.getAcctId(),
            "FontCacheGroup", info);
    }
    
    private Map<String, Object> getFileUrlInfo(long pkId) {
        QFilter qFilter = new QFilter("id", "=", pkId);
        // Selects only the url column of the bos_print_resource row with this id and returns it in
        // a new map under "url".
        DynamicObject dyObj = QueryServiceHelper.queryOne(PRINT_RESOURCE_FORM_ID, "url", new QFilter[] { qFilter });

        Map<String, Object> urlInfoMap = new HashMap<String, Object>(16);
        urlInfoMap.put(PRINT_RESOURCE_URL_PROP_KEY, dyObj.getString(PRINT_RESOURCE_URL_PROP_KEY));

        return urlInfoMap;
    }

}
