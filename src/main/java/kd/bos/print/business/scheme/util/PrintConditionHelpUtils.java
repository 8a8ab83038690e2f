/*
 * Checks a bill's advanced print conditions and the templates they point to. validateCondition
 * accepts a condition map, or loads one by bill number, and parses its "condition" JSON into
 * ComplexSettingItem objects. It returns either that list or a failure map with status -1, a
 * message and empty jobs. checkCondition takes such a list and looks up the referenced templates
 * through PrintConditionDao. It splits them into usable ids plus a text, built by buildTipMessage,
 * that names deleted and disabled ones. checkTemplatePerm narrows a list of template ids to those
 * the current user holds, by calling a template service through reflection.
 */
package kd.bos.print.business.scheme.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.print.business.scheme.dao.PrintConditionDao;
import kd.bos.print.business.scheme.entity.ComplexSettingItem;

import org.apache.commons.beanutils.MethodUtils;

public class PrintConditionHelpUtils {

    private static Log logger = LogFactory.getLog(PrintConditionHelpUtils.class);

    private PrintConditionHelpUtils() {
    }

    /**
     * 根据单据标识，获取高级打印设置，并进行校验
     *
     * @param billFormNumber 单据标识
     */
    public static Tuple<Boolean, Object> validateCondition(String billFormNumber) {
        // The map comes straight from the DAO by bill number; every check happens in the overload
        // below.
        Map<String, Object> conditionMap = PrintConditionDao.getPrintConditionByBillNumber(billFormNumber);
        return validateCondition(conditionMap);
    }


    /**
     * 根据传入的conditionMap，格式：
     * <pre>
     *     {
     *     "condition": [
     *         {
     *             "billProjectId": "ngz7fc8/=nvx",
     *             "enable": true,
     *             "filtertemplateid": "5bd871d9d8d5cd00014f0dc1",
     *             "id": "5b2099c6db5288000100030b",
     *             "temcpyfilterison": false,
     *             "tempprintfilterformula": "",
     *             "filterxdkey": "printSetUp"
     *         },
     *         {
     *             "billProjectId": "ngz7fc8/=nvx",
     *             "enable": true,
     *             "filtertemplateid": "5b0d2d57db52880001000004",
     *             "id": "5b20996adb52880001000309",
     *             "temcpyfilterison": true,
     *             "tempprintfilterformula": "#沙盒 == true",
     *             "filterxdkey": ""
     *         },
     *         ...
     *     ],
     *          "printsteptask": true,
     *          "istrueescape": false,
     *          }
     * </pre>
     * 根据传入的conditionMap，取出打印模板集合map，过滤请求条件中无效的值
     *
     * @param conditionMap
     * @return return
     * <pre>
     *     <code>
     *     Tuple<Boolean, Object> = (bool, object)
     *     bool: 是否有可用的打印模板
     *     object: 如果失败，object的格式为：
     *     {
     *         "message":"[失败原因]",
     *         "status":-1,
     *         "jobs": []
     *     }
     *     object: 如果成功，object为解析后的打印条件集合（List<ComplexSettingItem>）
     *     </code>
     * </pre>
     */
    public static Tuple<Boolean, Object> validateCondition(Map<String, Object> conditionMap) {
        int status = 0;
        Map<String, Object> result = new HashMap<>();
        StringBuilder messages = new StringBuilder();
        // Three checks run in order, and each returns at once with the same failure shape,
        // differing only in message: no condition text, condition text that parses to no items,
        // and items of which none is enabled.
        if (conditionMap.isEmpty() || StringUtils.isBlank(conditionMap.get("condition"))) {
            status = -1;
            messages.append(ResManager.loadKDString("未设置打印条件。", "PrintConditionHelpUtils_1", "bos-print-business"));
            result.put("status", status);
            result.put("message", messages.toString());
            result.put("jobs", Collections.emptyList());
            return new Tuple<>(false, result);
        }

        Object conditionObj = conditionMap.get("condition");
        // The condition value is parsed from its string form as a JSON array of
        // ComplexSettingItem.
        List<ComplexSettingItem> conditionItems = SerializationUtils.fromJsonStringToList(conditionObj.toString(), ComplexSettingItem.class);
        if (CollectionUtils.isEmpty(conditionItems)) {
            status = -1;
            messages.append(ResManager.loadKDString("当前设置打印条件为空。", "PrintConditionHelpUtils_2", "bos-print-business"));
            result.put("status", status);
            result.put("message", messages.toString());
            result.put("jobs", Collections.emptyList());
            return new Tuple<>(false, result);
        }

        // One enabled item is enough to pass, and disabled items stay in the returned list, so
        // callers such as checkCondition must still filter on isEnable.
        boolean hasEnableComplexSetting = conditionItems.stream().anyMatch(ComplexSettingItem::isEnable);
        if (!hasEnableComplexSetting) {
            status = -1;
            messages.append(ResManager.loadKDString("当前设置打印条件都未启用。", "PrintConditionHelpUtils_3", "bos-print-business"));
            result.put("status", status);
            result.put("message", messages.toString());
            result.put("jobs", Collections.emptyList());
            return new Tuple<>(false, result);
        }

        // On success the whole parsed list is returned, not just the enabled items.
        return new Tuple<>(true, conditionItems);
    }

    /**
     * 检查单据配置的打印模板是否有效
     *
     * @param setting 结构为：
     *                <pre>
     *     <code>
     *     [
     *         {
     *             "billProjectId": "ngz7fc8/=nvx",
     *             "enable": true,
     *             "filtertemplateid": "5bd871d9d8d5cd00014f0dc1",
     *             "id": "5b2099c6db5288000100030b",
     *             "temcpyfilterison": false,
     *             "tempprintfilterformula": "",
     *             "filterxdkey": "printSetUp"
     *         },
     *         ...
     *     </code>
     * </pre>
     * @return Tuple<StringBuilder, List<String>>
     * <pre>
     * <code>
     * 如果都正常，返回：
     * [0] = ""
     * [1] = [[模板标识1],[模板标识2]...]
     * 如果有异常，返回：
     * [0] = 模板①[名称①]...模板②[名称②]已被删除请重新选择。
     * [1] = [[模板标识1],[模板标识2]...](仅包含有效)
     * </code>
     *                </pre>
     */
    public static Tuple<StringBuilder, List<String>> checkCondition(List<ComplexSettingItem> setting) {
        StringBuilder messages = new StringBuilder();
        List<String> templateIds = new ArrayList<>(10);
        // Only enabled items with a non-blank template id are collected; an id used by several
        // items is added once per item, so a missing template is reported once per occurrence.
        setting.forEach(item -> {
            if (item.isEnable() && StringUtils.isNotBlank(item.getFiltertemplateid()))
                templateIds.add(item.getFiltertemplateid());
        });

        List<Map<String, Object>> templates = PrintConditionDao.getPrintTemplateById(templateIds);
        List<String> enableTemplateIds = new ArrayList<>(10);
        List<String> disableTemplateIds = new ArrayList<>(10);
        Map<String, String> templateNameMap = new HashMap<>(16);
        templates.forEach(template -> {
            Object id = template.get("metaId");
            if (id != null) {
                // The name map covers every returned template, enabled or not, so disabled ones
                // can be named; a null name is stored as empty text, and buildTipMessage then
                // shows the id.
                templateNameMap.put(id.toString(), template.get("name") != null ? template.get("name").toString() : "");
                Object enableObj = template.get("enable");
                // An enable value of "1" or empty text counts as enabled; anything else, including
                // null or a non-String object such as the number 1, counts as disabled, since
                // equals compares against String values.
                if ("1".equals(enableObj) || "".equals(enableObj)) {
                    enableTemplateIds.add(id.toString());
                } else {
                    disableTemplateIds.add(id.toString());
                }
                // Removing every copy of each found id leaves templateIds holding only ids with no
                // stored record. Those are then reported as deleted.
                templateIds.removeIf(id.toString()::equals);
            }
        });

        // Deleted tips come before disabled ones. Example: enabled items point to A, B and C, and
        // the DAO returns A with enable "1" and B, named Order, with enable "0". templateIds is
        // left as [C], so the text reads 模板"C"已被删除，模板"Order"已被禁用，请重新选择模板 and the returned ids are
        // [A].
        messages.append(buildTipMessage(templateIds, templateNameMap, true));
        messages.append(buildTipMessage(disableTemplateIds, templateNameMap, false));
        // The closing prompt is added only when at least one tip was written.
        if (StringUtils.isNotBlank(messages.toString())) {
            messages.append(ResManager.loadKDString("请重新选择模板", "PrintConditionHelpUtils_4", "bos-print-business"));
        }

        // The enabled ids follow the DAO's row order, not the order of the setting.
        return new Tuple<>(messages, enableTemplateIds);
    }

    /**
     * 打印模板有效性提示
     *
     * @param ids 模板标识
     * @param templateNameMap 模板标识与名称的映射
     * @param tipUnExist true提示已被删除，false提示已被禁用
     */
    private static String buildTipMessage(List<String> ids, Map<String, String> templateNameMap, boolean tipUnExist) {
        // Each id adds 模板, then the name or id in double quotes, then the deleted or disabled
        // phrase, then a full-width comma; an empty list gives empty text.
        StringBuilder message = new StringBuilder();
        if (!CollectionUtils.isEmpty(ids)) {
            for (String id : ids) {
                String templateName = templateNameMap.get(id);
                message.append(ResManager.loadKDString("模板", "PrintConditionHelpUtils_5", "bos-print-business")).append("\"");
                // A blank name falls back to the id, which is always the case for deleted ids,
                // since only returned templates are put in the name map.
                if (StringUtils.isNotBlank(templateName)) message.append(templateName);
                else message.append(id);
                if (tipUnExist)
                    message.append("\"").append(ResManager.loadKDString("已被删除", "PrintConditionHelpUtils_6", "bos-print-business"));
                else
                    message.append("\"").append(ResManager.loadKDString("已被禁用", "PrintConditionHelpUtils_7", "bos-print-business"));
                message.append("，");
            }
        }
        return message.toString();
    }

    /**
     * 校验该用户在该单据下（新模版），合法的模板(有权限的)
     *
     * @param billFormNumber 单据标识
     * @param templateIds    需校验的模板标识
     */
    public static List<String> checkTemplatePerm(String billFormNumber, List<String> templateIds) {
        // 新模版服务类的全限定类名
        String className = "kd.bos.template.orgctrl.service.PrintTemplateServiceImpl";
        try {
            // The service class is resolved by name at run time, and a fresh instance is made with
            // its no-arg constructor on each call; getUserPermPrintTemplateMap gets the bill
            // number, and its keys are matched against template ids.
            Class<?> serviceClass = TypesContainer.getOrRegister(className);
            Object[] params = new Object[]{billFormNumber};
            Map<String, String> permTemplates = (Map<String, String>) MethodUtils.invokeMethod(serviceClass.newInstance(), "getUserPermPrintTemplateMap", params);
            Set<String> permTplIds = permTemplates.keySet();
            List<String> result = new ArrayList<>(10);
            // Input order and duplicates are kept; ids that are not keys of the permission map are
            // dropped.
            for (String templateId : templateIds) {
                if (permTplIds.contains(templateId)) {
                    result.add(templateId);
                }
            }
            return result;
        } catch (Exception e) {
            // Any failure, including an unresolvable class, a failed call or a null map, is logged
            // and yields an empty list, so callers then see no permitted template.
            logger.error("反射调用服务方法获取有权的新旧模版出现异常", e);
        }
        return Collections.emptyList();
    }
}
