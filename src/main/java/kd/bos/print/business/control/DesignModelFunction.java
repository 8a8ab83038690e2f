/*
 * Builds editor descriptor maps for property definitions whose DataType is Function. executeMethod
 * chooses the builder by method name. Date and time editors are select editors whose options come
 * from FormatModel. Language editors list the print-enabled languages from the
 * internationalization service as Value/Name pairs, either as a single select or a multi-select
 * capped at two.
 */
package kd.bos.print.business.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.print.business.control.model.FormatModel;
import kd.bos.service.ServiceFactory;

/**
 * 设计模型方法处理类
 */
public class DesignModelFunction {

    /**
     * 执行函数
     *
     * @param method 方法名称
     * @return
     */
    public static Object executeMethod(String method) {
        // Comparing the literal first makes a null name fall through safely; an unknown or null
        // name yields an empty string rather than a map.
        if ("buildDateFormatEidtor".equals(method)) {
            return buildDateFormatEidtor();
        } else if ("buildTimeFormatEidtor".equals(method)) {
            return buildTimeFormatEidtor();
        } else if ("buildPrintLang".equals(method)) {
            return buildPrintLang();
        } else if ("buildMutiLangSelect".equals(method)) {
            return buildMutiLangSelect();
        }
        return "";
    }

    /**
     * 构建日期格式编辑器
     *
     * @return
     */
    private static Map buildDateFormatEidtor() {
        Map res = new HashMap();
        res.put("Type", "Select");
        res.put("DataType", "String");
        List<Map<String, String>> dateFormats = FormatModel.getDateFormats();
        res.put("Enum", dateFormats);
        return res;
    }

    /**
     * 构建时间格式编辑器
     *
     * @return
     */
    private static Map buildTimeFormatEidtor() {
        Map res = new HashMap();
        res.put("Type", "Select");
        res.put("DataType", "String");
        List<Map<String, String>> timeFormat = FormatModel.getTimeFormats();
        res.put("Enum", timeFormat);
        return res;
    }

    /**
     * 打印语言选择
     * @return
     */
    private static Map buildPrintLang() {
        // Single-language select preselecting "zh_CN".
        return buildLangMap("Select", "String", "zh_CN");
    }

    /**
     * 多语言选择
     * @return
     */
    private static Map buildMutiLangSelect() {
        // No default value. MaxSelected appears both as the numeric limit 2 and, inside Tips, as
        // the localized message shown for that limit.
        Map map = buildLangMap("MultiLangSelect", "String", "");
        Map<String, Object> tipsMap = new HashMap<>(1);
        // 最多支持2个语种。
        tipsMap.put("MaxSelected", ResManager.loadKDString("最多支持2个语种。", "DesignModelFunction_0", "bos-print-business"));
        map.put("Tips", tipsMap);
        map.put("MaxSelected", 2);
        return map;
    }

    /**
     * 构建语言属性编辑器
     * @param type
     * @param dataType
     * @return
     */
    private static Map buildLangMap(String type, String dataType, Object defaultValue) {
        Map res = new HashMap(8);
        res.put("Type", type);
        res.put("DataType", dataType);
        res.put("Default", defaultValue);
        // 获取打印可用的语种
        IInteService inteService = ServiceFactory.getService(IInteService.class);
        // Each enabled language becomes one option, with its number as Value and its display name
        // as Name.
        List<EnabledLang> languages = inteService.getLocalLangForPrint("1");

        List<Map<String, String>> langs = new ArrayList<>(10);
        for (EnabledLang lang : languages) {
            Map map = new HashMap(2);
            map.put("Value", lang.getNumber());
            map.put("Name", lang.getName());
            langs.add(map);
        }

        res.put("Enum", langs);
        return res;
    }

}
