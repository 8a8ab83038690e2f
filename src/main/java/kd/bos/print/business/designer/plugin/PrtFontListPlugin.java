/*
 * Backs the print font list: it shows only rows with source "2" of the current tenant, steps into
 * list operations, and adds toolbar actions that mark one font as the default or clear that mark.
 * beforeDoOperation swaps "new" for a modal form, blocks withdrawing a default font, and drops
 * name-keyed cache entries of rows about to be deleted. afterDoOperation then reports errors,
 * clears font caches and logs successful rows. Default changes pass through setTblDefaultState,
 * which checks the selection and the row's state, takes a distributed lock, then calls
 * setDefaultFont or unsetDefaultFont. Three local memory regions keyed by account id are shared:
 * FontCacheGroup by tenant, KDFontCache by font name, and DefaultChineseFont with one "font"
 * entry.
 */
package kd.bos.print.business.designer.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.print.business.control.PrintControlUtils;
import kd.bos.print.business.utils.PrintOpLogUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PrtFontListPlugin extends AbstractListPlugin {
    private static final String BOS_PRT_FONT = "bos_prt_font";
    private static final String NUMBER = "number";
    private static final String BOS_PRINT_BUSINESS = "bos-print-business";
    private static final String BILLLISTAP = "billlistap";
    private static final String TABLENAME = "t_svc_printfont";
    /**
     * Name of the distributed lock taken around every default-flag change, so two sessions cannot
     * set or clear defaults at the same time.
     */
    private static final String LOCK_KEY = "bos_print_setdefaultfont";

    /**
     * Both filters are added to every list query; setDefaultFont reuses the same source and tenant
     * pair, so the rows it clears are exactly the rows this list shows, minus the chosen one.
     */
    @Override
    public void setFilter(SetFilterEvent e){
        e.addCustomQFilter(new QFilter("source", "=", "2"));
        e.addCustomQFilter(new QFilter("tenantid", "=", RequestContext.get().getTenantId()));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // No row is created here: a modal form opens with close callback key "fontDutyState" and
        // custom param type "new", and the operation is cancelled.
        if (StringUtils.equals("new", operateKey)) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bos_dutystate");
            CloseCallBack callBack = new CloseCallBack(this, "fontDutyState");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCloseCallBack(callBack);
            parameter.setCaption(ResManager.loadKDString("免责声明", "PrtFontListPlugin_0", BOS_PRINT_BUSINESS));
            parameter.setCustomParam("type", "new");
            // 打开界面
            this.getView().showForm(parameter);
            // 取消创建
            args.setCancel(true);
        } else if ("unsubmit".equals(operateKey)) {
            // If any selected key is a default font, the whole withdrawal is cancelled, not just
            // that row; an empty selection skips the query.
            ListSelectedRowCollection listSelectedData = args.getListSelectedData();
            List<Object> pkIds = new ArrayList<>(listSelectedData.size());
            for (ListSelectedRow row : listSelectedData) {
                pkIds.add(row.getPrimaryKeyValue());
            }
            if (pkIds.size() > 0) {
                if (QueryServiceHelper.exists(BOS_PRT_FONT, new QFilter[] {new QFilter("id", "in", pkIds),
                        new QFilter("isdefault", "=", "1")})) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("默认字体不可以被撤销。", "PrtFontPlugin_9", BOS_PRINT_BUSINESS));
                    args.setCancel(true);
                }
            }
        } else if ("delete".equals(operateKey)) {
            // Deleted rows no longer load afterwards, so their per-name font caches are removed now.
            BillList billList = this.getView().getControl(BILLLISTAP);
            // Names are read now, while the rows still exist; rows with a blank name have no entry
            // to remove.
            for (DynamicObject font : billList.queryDataBySelectedRows(args.getListSelectedData()).getCollection()) {
                if (StringUtils.isNotBlank(font.getString("name"))) {
                    removeCache(font.getString("name"));
                }
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Both toolbar items share one routine; only the target state differs.
        if ("tblsetdefault".equals(itemKey)) {
            setTblDefaultState(true);
        } else if ("tblsetundefault".equals(itemKey)) {
            setTblDefaultState(false);
        }
    }

    /**
     * Checks run in order: an empty selection returns silently, more than one row shows a tip, a
     * missing record returns, a row already in the target state shows a tip, and any billstatus
     * other than "B" is refused in both directions. Only after all of them is the lock taken.
     */
    private void setTblDefaultState(boolean setDefault) {
        BillList billList = this.getView().getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.isEmpty()) {
            return;
        }
        if (selectedRows.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选中一行。", "ManagePrintTplListPlugin_12", BOS_PRINT_BUSINESS));
            return;
        }
        // The focus row is read before the refresh so the same row can be selected again
        // afterwards.
        int focusRow = billList.getEntryState().getFocusRow();
        ListSelectedRow listSelectedRow = selectedRows.get(0);
        Object pkId = listSelectedRow.getPrimaryKeyValue();
        DynamicObject fontInfo = BusinessDataServiceHelper.loadSingle(pkId, BOS_PRT_FONT, "id,isdefault,name,billstatus");
        if (fontInfo == null) {
            return;
        }
        boolean isDefault = fontInfo.getBoolean("isdefault");
        if (isDefault && setDefault) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("已经为默认字体状态。", "PrtFontPlugin_4", BOS_PRINT_BUSINESS));
            return;
        }
        if (!isDefault && !setDefault) {
            this.getView().showTipNotification(ResManager.loadKDString("已经为非默认字体状态。", "PrtFontPlugin_5", BOS_PRINT_BUSINESS));
            return;
        }
        if (!"B".equals(fontInfo.get("billstatus"))) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("暂存状态的字体不可以被指定为默认字体。", "PrtFontPlugin_8", BOS_PRINT_BUSINESS));
            return;
        }
        DLock lock = null;
        boolean isLock = false;
        try {
            // tryLock waits a bounded time; if it fails, a busy message is shown and no flag
            // changes.
            lock = DLock.create(LOCK_KEY);
            lock.fastMode();
            isLock = lock.tryLock(1000);
            if (!isLock) {
                this.getView().showMessage(ResManager.loadKDString("系统繁忙，请稍后再试。", "PrtFontPlugin_10", BOS_PRINT_BUSINESS));
                return;
            }
            if (setDefault) {
                setDefaultFont(pkId, fontInfo);
            } else {
                unsetDefaultFont(fontInfo);
            }
        } finally {
            // unlock runs only when tryLock succeeded, so a failed or thrown acquire never
            // releases a lock it does not hold.
            if (lock != null && isLock) {
                lock.unlock();
            }
        }
        // Reached only when the lock was held and the update returned normally; the early return
        // after a failed lock skips the refresh and the success notice.
        billList.refresh();
        billList.selectRows(focusRow);
        if (setDefault) {
            this.getView().showSuccessNotification(ResManager.loadKDString("设为默认字体成功。", "PrtFontPlugin_6", BOS_PRINT_BUSINESS));
        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("撤销默认字体成功。", "PrtFontPlugin_7", BOS_PRINT_BUSINESS));
        }
    }

    /**
     * The chosen row is set to "1" in memory after the others are set to "0", and all rows are
     * saved together; cache work follows only once the save has completed.
     */
    private void setDefaultFont(Object id, DynamicObject defaultFont) {
        // Every other font of the list (source "2" of the current tenant) is cleared, so after the
        // save at most this one row of the list carries isdefault "1".
        DynamicObject[] otherFonts =
                BusinessDataServiceHelper.load(BOS_PRT_FONT, "id, isdefault", new QFilter[] {new QFilter("id", "!=", id),
                        new QFilter("source", "=", "2"), new QFilter("tenantid", "=", RequestContext.get().getTenantId())});
        for (DynamicObject otherFont : otherFonts) {
            otherFont.set("isdefault", "0");
        }
        defaultFont.set("isdefault", "1");
        // Both updates run under one TX.required handle, so the cleared flags and the new default
        // commit or roll back together.
        try (TXHandle h = TX.required();) {
            SaveServiceHelper.update(otherFonts);
            SaveServiceHelper.update(defaultFont);
        } catch (Throwable e) {
            // KDException and OrmException pass through unchanged; any other throwable is wrapped
            // as a KDException with the sQL error code and its message.
            if (e instanceof KDException) {
                throw ((KDException)e);
            }
            if (e instanceof OrmException) {
                throw ((OrmException)e);
            }
            throw new KDException(e, BosErrorCode.sQL, new Object[] {String.format("Error:%s.", e.getMessage())});
        }
        // The print control cache and the DefaultChineseFont region are cleared before the new
        // name is written under "font", so no stale name remains.
        PrintControlUtils.removeCache();
        removeDefaultChineseFontFromCache();
        putDefaultChineseFontToCache(defaultFont.getString("name"));
    }

    /**
     * A single row update with no transaction; the caches are cleared but not refilled, so
     * DefaultChineseFont stays empty until some font is made default again.
     */
    private void unsetDefaultFont(DynamicObject font) {
        font.set("isdefault", "0");
        SaveServiceHelper.update(font);
        PrintControlUtils.removeCache();
        removeDefaultChineseFontFromCache();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // The branch is chosen by the event's operate key, while opKey and opName from the source
        // go into the error display and the log; opName is the zh_CN text, or "" when the
        // operation has no name.
        String operateKey = args.getOperateKey();
        AbstractOperate source = (AbstractOperate)args.getSource();
        String opKey = source.getOperateKey();
        String opName = (source.getOperateName() == null) ? "" : source.getOperateName().getLocaleValue_zh_CN();
        // 获取操作结果
        OperationResult operationResult = args.getOperationResult();

        String errorFormId = "bos_operationresult";
        // 错误信息
        String titleKey = "title";
        String errorMsgKey = "errorMsg";
        // 错误标题
        String titleMsg = ResManager.loadKDString("共%1$s张单据，其中成功%2$s张，失败%3$s张。", "PrtFontListPlugin_1", BOS_PRINT_BUSINESS);
        if ("submit".equals(operateKey)) {
            if (operationResult != null) {
                List<Object> successPkIds = operationResult.getSuccessPkIds();
                errorMsgProcess(opKey, operationResult, errorFormId, titleKey, errorMsgKey, titleMsg,
                    operationResult.getAllErrorOrValidateInfo());
                // Errors are shown first, even when nothing succeeded; cache clearing and the log
                // happen only when at least one row succeeded.
                if (successPkIds == null || successPkIds.isEmpty()) {
                    return;
                }
                notifyFontChange();
                writeLog(opKey, opName, successPkIds);
            }
        } else if ("delete".equals(operateKey)) {
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            errorMsgProcess(opKey, operationResult, errorFormId, titleKey, errorMsgKey, titleMsg,
                operationResult.getAllErrorOrValidateInfo());
            // Successful ids become strings before filtering bos_print_resource by printtplid, and
            // matching resources are deleted along with the fonts; no log entry is written for
            // deletes.
            successPkIds = successPkIds.stream().map(String::valueOf).collect(Collectors.toList());
            if (!successPkIds.isEmpty()) {
                DeleteServiceHelper.delete("bos_print_resource",
                    new QFilter[] {new QFilter("printtplid", "in", successPkIds)});
                notifyFontChange();
            }
        } else if (operationResult != null && "unsubmit".equals(operateKey)) {
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            // The count is taken before errorMsgProcess runs, and only a positive count triggers
            // cache clearing and logging.
            int successCount = successPkIds.size();
            errorMsgProcess(opKey, operationResult, errorFormId, titleKey, errorMsgKey, titleMsg,
                operationResult.getAllErrorOrValidateInfo());
            if (successCount > 0) {
                notifyFontChange();
                writeLog(opKey, opName, successPkIds);
            }
        }
    }

    /**
     * Loads each successful font's alias and joins them with a full-width comma into one log entry
     * for the whole batch; ids that no longer load add nothing.
     */
    private void writeLog(String opKey, String opName, List<Object> successPkIds) {
        QFilter filter = new QFilter("id", "in", successPkIds);
        Map<Object, DynamicObject> fontMap = BusinessDataServiceHelper.loadFromCache(BOS_PRT_FONT, "id,alias", new QFilter[] {filter});
        String fontAlias = fontMap.values().stream().map(m -> m.getString("alias")).collect(Collectors.joining("，"));
        PrintOpLogUtils.addLog("cts", BOS_PRT_FONT, "web", opKey, opName, fontAlias);
    }

    /**
     * Does nothing when there are no errors; otherwise it turns off the framework's own message
     * and shows its own.
     */
    private void errorMsgProcess(String opKey, OperationResult operationResult, String errorFormId, String titleKey,
        String errorMsgKey, String titleMsg, List<IOperateInfo> allErrorInfoList) {
        if (!allErrorInfoList.isEmpty()) {
            operationResult.setShowMessage(false);
            List<String> errorTipList = new ArrayList<String>(10);
            List<Object> errorPkIds = new ArrayList<Object>(10);
            for (int i = 0, len = allErrorInfoList.size(); i < len; i++) {
                String msg = allErrorInfoList.get(i).getMessage();
                // Only the part after the first colon is kept, so "F01:name empty:x" gives "name
                // empty", and a message without a colon is kept whole.
                String[] msgArray = msg.split(":");
                // 提交字段错误原因
                errorPkIds.add(allErrorInfoList.get(i).getPkValue());
                if (msgArray.length > 1) {
                    errorTipList.add(msgArray[1]);
                } else {
                    errorTipList.add(msgArray[0]);
                }
            }
            // Each tip is prefixed with the number of the font of its own error. A font that no
            // longer loads leaves the tip alone.
            Map<Object, DynamicObject> errorDynamicObject =
                BusinessDataServiceHelper.loadFromCache(errorPkIds.toArray(), BOS_PRT_FONT);
            List<String> list = new ArrayList<>(10);
            for (int i = 0; i < errorTipList.size(); i++) {
                DynamicObject font = errorDynamicObject.get(errorPkIds.get(i));
                list.add(font == null ? errorTipList.get(i) : font.get(NUMBER) + ":" + errorTipList.get(i));
            }
            // Several errors open the result form with a title: for 5 bills with 3 succeeded, the
            // counts are 5, 3 and 2. A single error is shown as a tip.
            if (allErrorInfoList.size() > 1) {
                FormShowParameter parameters = new FormShowParameter();
                parameters.getOpenStyle().setShowType(ShowType.Modal);
                parameters.setFormId(errorFormId);
                parameters.setShowTitle(false);
                int successCount = operationResult.getSuccessPkIds().size();
                String title = String.format(titleMsg, operationResult.getBillCount(), successCount,
                    (operationResult.getBillCount() - successCount));
                parameters.setCustomParam(titleKey, title);
                parameters.setCustomParam(errorMsgKey, list);
                this.getView().showForm(parameters);
            } else {
                this.getView().showTipNotification(list.get(0));
            }
        }
    }

    private void notifyFontChange() {
        // Drops the tenant's entry in FontCacheGroup. The per-name KDFontCache entries are then
        // removed for the rows still selected in the list; deleted rows had theirs removed before
        // the delete.
        String cacheKey = RequestContext.get().getTenantId();
        LocalMemoryCache fontCache = getFontCache();
        fontCache.remove(new String[] {cacheKey});
        // 清除缓存
        PrintControlUtils.removeCache();

        BillList billList = (BillList)this.getView().getControl(BILLLISTAP);
        // 获取选中的行
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // 查询选中行数据
        QueryResult queryResult = billList.queryDataBySelectedRows(selectedRows);
        // 查询出选中行的集合
        DynamicObjectCollection collection = queryResult.getCollection();
        // 如果为空，返回
        if (CollectionUtils.isEmpty(collection)) {
            return;
        }
        for (DynamicObject dynamicObject : collection) {
            // 获取字体名称，清除对应字体缓存
            String name = dynamicObject.getString("name");
            if (StringUtils.isNotBlank(name)) {
                removeCache(name);
            }
        }
    }

    /**
     * A null name leaves the region as the caller cleared it; otherwise the name is stored under
     * the single key "font".
     */
    private static void putDefaultChineseFontToCache(String fontName){
        if(fontName == null){
            return;
        }
        CacheConfigInfo info = new CacheConfigInfo();
        info.setTimeout(432000);
        CacheFactory.getCommonCacheFactory()
                .$getOrCreateLocalMemoryCache(CacheKeyUtil.getAcctId(), "DefaultChineseFont", info).put("font", fontName);
    }

    /**
     * Uses the same region name and account id as the put, so clearing empties the region the put
     * writes to.
     */
    private static void removeDefaultChineseFontFromCache(){
        CacheConfigInfo info = new CacheConfigInfo();
        info.setTimeout(432000);
        CacheFactory.getCommonCacheFactory()
                .$getOrCreateLocalMemoryCache(CacheKeyUtil.getAcctId(), "DefaultChineseFont", info).clear();
    }

    /**
     * Entries in this region are removed by tenant id in notifyFontChange.
     */
    private static LocalMemoryCache getFontCache(){
        CacheConfigInfo info = new CacheConfigInfo();
        info.setTimeout(1800);
        info.setMaxMemSize(1000);
        return CacheFactory.getCommonCacheFactory()
                .$getOrCreateLocalMemoryCache(CacheKeyUtil.getAcctId(), "FontCacheGroup", info);
    }

    /**
     * 删除缓存
     */
    static void removeCache(String name) {
        // Package visible and static, so other classes in this package can remove an entry for a
        // font name without a plugin instance.
        LocalMemoryCache fontLocalCache = getKDFontCache();
        fontLocalCache.remove(new String[] {name});
    }

    /**
     * Region of entries keyed by font name; removeCache removes from it, and this class never
     * writes to it.
     */
    private static LocalMemoryCache getKDFontCache(){
        CacheConfigInfo info = new CacheConfigInfo();
        info.setTimeout(86400);
        info.setMaxMemSize(1000);
        return CacheFactory.getCommonCacheFactory()
                .$getOrCreateLocalMemoryCache(CacheKeyUtil.getAcctId(), "KDFontCache", info);
    }

}
