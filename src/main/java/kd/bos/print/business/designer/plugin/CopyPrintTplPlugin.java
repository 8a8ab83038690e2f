/*
 * Drives the form that copies an existing print template into a new one. When opened with an
 * "oriTplId" custom parameter, afterCreateNewData fills in the source template, its business
 * entity and its fixed language, and setModelValue suggests a number by appending "_copy" and
 * adding or stripping the "kdprint_" prefix according to NumberCheckUtils.isKingdeeISV. On OK,
 * newPrintTpl validates the number and create-org permission, lets a TplCopyFactory builder
 * produce the metadata map, and passes it with the localized rows from t_svc_printmeta_l to
 * createPrintTemplate. It then logs the copy and returns the result to the parent view.
 */
package kd.bos.print.business.designer.plugin;

import java.sql.Types;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.print.api.metedata.PrintMetadata;
import kd.bos.print.business.designer.tplcopy.builder.ITplCopyBuilder;
import kd.bos.print.business.designer.tplcopy.factory.TplCopyFactory;
import kd.bos.print.business.metedata.PrintMetadataUtil;
import kd.bos.print.business.utils.PrintOpLogMsgEnum;
import kd.bos.print.business.utils.PrintOpLogUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.svc.util.TreeNodeFilter;

/**
 * 复制模板
 */
public class CopyPrintTplPlugin extends AbstractNewPrintTplPlugin
{

    private static final Log logger = LogFactory.getLog(CopyPrintTplPlugin.class);

    /**
     * Key of the source-template basedata control, also used as the model property that holds the
     * selected source template.
     */
    private static final String KEY_ORI_TPL = "oritpl";
    private static final String BIZ_ENTITY = "bizentity";

    private static final String ID = "id";
    private static final String FORM_ID = "formId";
    private static final String ENTITY_ID = "entityId";

    /**
     * Per-locale metadata table read by queryLocalValueMap, keyed by fid and holding one fdata
     * value per flocaleid.
     */
    private static final String TABLE_METADATA_L = "t_svc_printmeta_l";

    /**
     * Both lookups route their F7 event to beforeF7Select below, so both get the same admin tree
     * filter.
     */
    @Override
    public void registerListener(EventObject e)
    {

        super.registerListener(e);
        BasedataEdit bsdPrintTpl = this.getView().getControl(KEY_ORI_TPL);
        bsdPrintTpl.addBeforeF7SelectListener(this);

        BasedataEdit bizE = this.getView().getControl(BIZ_ENTITY);
        bizE.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e)
    {
        // With no custom parameters the form opens empty and the user must pick the source
        // template by hand.
        Map configinfo =  this.getView().getFormShowParameter().getCustomParams();
        if (configinfo != null)
        {
            String oriTplId = (String) configinfo.get("oriTplId");
            this.getModel().setValue(KEY_ORI_TPL, oriTplId);

            PrintMetadata oriPrintMetadata = PrintMetadataUtil.getPrintMetadata(oriTplId);
            // If the metadata cannot be loaded, the source template stays selected but the entity,
            // number and fixed language are left unset; this is only logged at debug level.
            if (null == oriPrintMetadata)
            {
                logger.debug("CopyPrintTplPlugin afterCreateNewData error, oriPrintMetadata is null, oriTplId:{}", oriTplId);
                return;
            }
            this.getModel().setValue(BIZ_ENTITY, oriPrintMetadata.getFormId());
            // Must run after the source template is set above, because setModelValue reads it back
            // from the model.
            setModelValue();
            // The fixed language is copied only when the source has one; otherwise the field keeps
            // its default.
            if (StringUtils.isNotEmpty(oriPrintMetadata.getFixedLang())) {
                getModel().setValue("fixedlang", oriPrintMetadata.getFixedLang());
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after the base binding so the fixed-language combo gets its items once the view
        // controls exist.
        initFixedLangCombo();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e)
    {
        String property = e.getProperty().getName();
        // 选择好源模板自动带出复制模板编码
        if (KEY_ORI_TPL.equals(property)) {
            setModelValue();
        }
        // 自开发环境下保证模板编码带前缀
        else if ("number".equals(property)) {
            // Re-setting the number with the prefix fires this handler again, but the new value
            // already starts with "kdprint_", so it does not loop.
            Object value = getModel().getValue("number");
            if (StringUtils.isNotBlank(value)) {
                String tplNum = String.valueOf(value);
                if (NumberCheckUtils.isKingdeeISV() && !tplNum.startsWith("kdprint_")) {
                    tplNum = "kdprint_" + tplNum;
                    getModel().setValue("number", tplNum);
                }
            }
        }
    }

    /**
     * Example: source number "invoice" becomes "invoice_copy"; in an ISV environment it becomes
     * "kdprint_invoice_copy". Outside it, a source number "kdprint_a" gives "kdprint_a_copy",
     * which is reduced to "a_copy".
     */
    private void setModelValue() {
        DynamicObject oriTplObj = (DynamicObject)this.getModel().getValue(KEY_ORI_TPL);
        // No source template selected means the number field is left as it is.
        if (ObjectUtils.isEmpty(oriTplObj))
        {
            return;
        }

        String number = (String) oriTplObj.get("number");
        String tplNum = genTplNumber(number);
        boolean withKdPrefix = tplNum.startsWith("kdprint_");
        if (NumberCheckUtils.isKingdeeISV()) {
            // 自开发环境，如无前缀，加上前缀；
            if (!withKdPrefix) {
                tplNum = "kdprint_" + tplNum;
            }
        } else {
            // 非自开发环境，如有前缀，强制去掉；
            if (withKdPrefix) {
                // The literal has no regex metacharacters and the string starts with it, so only
                // the leading prefix is removed.
                tplNum = tplNum.replaceFirst("kdprint_", "");
            }
        }
        this.getModel().setValue("number", tplNum);
    }

    @Override
    protected String genTplNumber(String number) {
        return number + "_copy";
    }

    @Override
    public void click(EventObject evt)
    {
        Control c = (Control) evt.getSource();
        // Lower-casing lets the control key match the lower-case case labels whatever its declared
        // casing.
        String key = c.getKey().toLowerCase();
        switch (key)
        {
            case "btncancel":
                this.getView().close();
                break;
            case "btnok":
                newPrintTpl();
                break;
            default:
                break;
        }
    }

    public void beforeF7Select(BeforeF7SelectEvent event)
    {
        // Applied to both the source-template and business-entity lookups registered in
        // registerListener.
        TreeNodeFilter.addF7AdminFilter(event.getFormShowParameter());
    }

    /**
     * 根据原模板复制构建一个新模板
     */
    private void newPrintTpl()
    {
        Map result;
        // Any exception from validation, building or saving is shown as a tip and the form stays
        // open; the result is returned and the form closed only when every step succeeds.
        try
        {
            // 获取基本信息
            ILocaleString name = (ILocaleString) this.getModel().getValue("name");
            String number = (String) this.getModel().getValue("number");

            // 校验模板编码
            Tuple<Boolean, String> checkResult = NumberCheckUtils.validateIsv(number);
            if (!checkResult.item1)
            {
                getView().showTipNotification(checkResult.item2);
                return;
            }
            checkResult = NumberCheckUtils.validate(number);
            if (!checkResult.item1)
            {
                getView().showTipNotification(checkResult.item2);
                return;
            }

            //校验权限
            DynamicObject orgObj = getModel().getDataEntity().getDynamicObject("createOrg");
            // The check is skipped when no create org is chosen; the same permission item id is
            // used to look up the item name for the error text.
            if(orgObj != null && !NewPrintTplGuidePlugin.checkTplPermission(orgObj.getLong("id"), "47156aff000000ac"))
            {
                String permItemName = String.valueOf(PermissionServiceHelper.getPermItemNameById("47156aff000000ac"));
                String formName = String.valueOf(FormMetadataCache.getFormConfig("bos_manageprinttpl").getCaption());
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("无“%1$s”的“%2$s”权限，请联系管理员。", "PrintDesignerPlugin_15", "bos-print-business", new Object[0]), formName, permItemName));
                return;
            }

            // 构建新模板，设置数据
            ITplCopyBuilder tplCopyBuilder = TplCopyFactory.getBuilder(this.getModel(), this.getView());
            if (null == tplCopyBuilder)
            {
                // Caught by the surrounding handler and shown to the user as a tip.
                throw new KDBizException("create tplCopyBuilder error, tplCopyBuilder is null");
            }
            Map resultMetedata = tplCopyBuilder.build();
            // The builder's map supplies entityId and formId; the localized map is null when the
            // map carries no id.
            result = createPrintTemplate(number, name, (String) resultMetedata.get(ENTITY_ID), (String) resultMetedata.get(FORM_ID), resultMetedata, queryLocalValueMap(resultMetedata), (String)getModel().getValue("fixedlang"));
            PrintOpLogUtils.addLog(this.getView().getParentView(), number, PrintOpLogMsgEnum.TPL_COPY);
        }
        catch (Exception e)
        {
            getView().showTipNotification(e.getMessage());
            return;
        }
        getView().returnDataToParent(result);
        this.getView().close();
    }

    /**
     * Returns null when the metadata map has no "id"; otherwise an empty map when no rows match.
     * Rows with a null locale or null data are skipped, and a repeated locale keeps the last row
     * read.
     */
    private Map<String, String> queryLocalValueMap(Map resultMetadata) {
        Object id;
        if ((id = resultMetadata.get(ID)) == null) {
            return null;
        }
        String select = String.format("select flocaleid,fdata from %s where fid = ?", TABLE_METADATA_L);
        SqlParameter param = new SqlParameter("fid", Types.VARCHAR, id.toString());
        return DB.query(DBRoute.basedata, select, new SqlParameter[]{param}, res -> {
            Map<String, String> localValueMap = new HashMap<>(8);
            while (res.next()) {
                String localId;
                String localData;
                if ((localId = res.getString(1)) != null && (localData = res.getString(2)) != null) {
                    localValueMap.put(localId, localData);
                }
            }
            return localValueMap;
        });
    }

    private void initFixedLangCombo() {
        ComboEdit fixedLangCombo = (ComboEdit) getView().getControl("fixedlang");
        if (fixedLangCombo == null) {
            return;
        }
        IInteService inteService = ServiceFactory.getService(IInteService.class);
        // Only languages enabled for printing are offered; the argument "1" is passed through
        // unchanged.
        List<EnabledLang> languages = inteService.getLocalLangForPrint("1");
        List<ComboItem> comboItems = new ArrayList<>(languages.size() + 1);
        // The blank first item lets the user choose no fixed language.
        ComboItem emptyItem = new ComboItem();
        emptyItem.setValue("");
        emptyItem.setCaption(new LocaleString(""));
        comboItems.add(emptyItem);
        for (EnabledLang lang : languages) {
            ComboItem item = new ComboItem();
            // The stored value is the language number, and its name is shown as the caption.
            item.setValue(lang.getNumber());
            item.setCaption(new LocaleString(lang.getName()));
            comboItems.add(item);
        }
        fixedLangCombo.setComboItems(comboItems);
    }
}
