/*
 * Imports print templates or template-library templates from an uploaded file. upload stores the
 * first uploaded file's info as JSON in the page cache under "cachefile", and remove clears it. On
 * confirm, the cached entry is read back and the importer is picked from the "TplType" custom
 * parameter. The file is then streamed from the temp file cache into doImport, and the counts and
 * failure reasons are reported before the form closes. Confirm only works after an upload;
 * otherwise the user is asked to upload a file.
 */
package kd.bos.print.business.designer.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.print.business.designer.TplType;
import kd.bos.print.business.metedata.service.AbstractTplService;
import kd.bos.print.business.metedata.service.migrate.AbstractImpExp;
import kd.bos.print.business.metedata.service.migrate.LibraryTplImpExp;
import kd.bos.print.business.metedata.service.migrate.PrintTplImpExp;
import kd.bos.print.business.service.BosPrintBusinessServiceImpl;

public class ImportPrintTplPlugin extends AbstractFormPlugin implements UploadListener
{
    private static final Log logger = LogFactory.getLog(ImportPrintTplPlugin.class);
    private final static String PROJECT_NAME = "bos-print-business";
    private static AbstractTplService tplService = null;

    private static BosPrintBusinessServiceImpl printBusinessService = new BosPrintBusinessServiceImpl();
    /**
     * 5 × 1024 × 1024 = 5,242,880 bytes.
     */
    private long LIMITSIZ = 5 * 1024 * 1024L;

    @Override
    public void registerListener(EventObject e)
    {
        this.addClickListeners("confirm");
        AttachmentPanel attachmentPanel = this.getView().getControl("attachmentpanelap");
        attachmentPanel.addUploadListener(this);
    }

    @Override
    public void click(EventObject evt)
    {
        String key = ((Control) evt.getSource()).getKey();
        switch (key)
        {
            case "confirm":
                // The upload handler must have cached the file info first; a blank entry means no
                // file is pending.
                String cacheFile = getPageCache().get(CACHE_FILE);
                if (StringUtils.isBlank(cacheFile))
                {
                    getView().showTipNotification(ResManager.loadKDString("请上传文件。", "ImportPrintTplPlugin_5", PROJECT_NAME, new Object[0]), 3000);
                    return;
                }
                Map<String, Object> fileInfo = SerializationUtils.fromJsonString(cacheFile, Map.class);
                importTpl(fileInfo);
                break;
        }
    }

    private static final String CACHE_FILE = "cachefile";

    private void importTpl(Map<String, Object> fileInfo)
    {
        String tplType  = (String) getView().getFormShowParameter().getCustomParam("TplType");
        // Only the PrintTpl name selects the print importer, and any other enum value selects the
        // library importer; a missing or unknown name makes valueOf throw.
        boolean isPrintTpl = TplType.valueOf(tplType) == TplType.PrintTpl ? true : false;
        AbstractImpExp impExpService;
        if (isPrintTpl) {
            impExpService = new PrintTplImpExp();
        } else {
            impExpService = new LibraryTplImpExp();
        }
        String url = (String) fileInfo.get("url");
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // try-with-resources closes the temp-file stream even if reporting the result fails.
        try (InputStream inputStream = cache.getInputStream(url))
        {
            Map result = impExpService.doImport(inputStream);
            int success = (int) result.get("success");
            int count = (int) result.get("count");
            List errMsg = (List) result.get("message");
            // The duplicate flag is compared as the string "true", and when set, a note that
            // numbers were regenerated is added to the message.
            Object isDuplicateNumber = result.get("isDuplicateNumber");
            String duplicateNumberMsg = "";
            if (StringUtils.equals("true", (String) isDuplicateNumber)) {
                duplicateNumberMsg = ResManager.loadKDString("由于存在编码重复的模板，导入后模板编码已重新生成。", "ImportPrintTplPlugin_4", PROJECT_NAME, new Object[0]);
            }
            // Full success needs a non-zero count with every template imported; count 0, or for
            // example 3 of 5, takes the failure branch with reasons.
            if (count != 0 && success == count) {
                String showMsg1 = ResManager.loadKDString("导入完成，共%1$s个模板，导入成功%2$s个。%3$s", "ImportPrintTplPlugin_0", PROJECT_NAME, new Object[0]);
                showMsg1 = String.format(showMsg1, count, success, duplicateNumberMsg);
                this.getView().showMessage(showMsg1);
                this.getView().close();
            } else {
                // Null entries are dropped so the joined reasons contain no "null" lines.
                errMsg.removeIf(Objects::isNull);
                String showMsg1 = ResManager.loadKDString("导入完成，共%1$s个模板，导入成功%2$s个。失败原因：\n%3$s", "ImportPrintTplPlugin_1", PROJECT_NAME, new Object[0]);
                showMsg1 = String.format(showMsg1, count, success, StringUtils.join(errMsg.toArray(), "\n")) + duplicateNumberMsg;
                this.getView().showMessage(ResManager.loadKDString("温馨提示", "ImportPrintTplPlugin_2", PROJECT_NAME, new Object[0]), showMsg1, MessageTypes.Commit);
                this.getView().close();
            }
        }
        catch (IOException e)
        {
            logger.error(e);
            this.getView().showErrorNotification(e.getMessage());
        }
    }

    @Override
    public void upload(UploadEvent event)
    {
        if (event == null)
        {
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("文件上传失败，请确认文件服务器zk配置是否正确。", "ImportPrintTplPlugin_3", PROJECT_NAME, new Object[0]));
            return;
        }
        // A null URL array is treated like a failed upload and nothing is cached.
        Object[] urls = event.getUrls();
        if (urls == null)
        {
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("文件上传失败，请确认文件服务器zk配置是否正确。", "ImportPrintTplPlugin_3", PROJECT_NAME, new Object[0]));
            return;
        }
        // Only the first uploaded file is kept, and a later upload replaces the cached entry.
        Object fileInfo = urls[0];
        getPageCache().put(CACHE_FILE, SerializationUtils.toJsonString(fileInfo));
    }

    @Override
    public void remove(UploadEvent event)
    {
        // Clearing the entry makes confirm prompt for a file again.
        getPageCache().remove(CACHE_FILE);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e)
    {
    }
}
