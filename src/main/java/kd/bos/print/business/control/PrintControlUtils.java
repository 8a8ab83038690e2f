/*
 * Produces the print-designer model as a JSON string and caches it in a per-account local memory
 * cache. The model extension comes from a numeric business type code or, failing that, the
 * SENIOR_ENCODING system parameter, and the cache key combines that extension with the request
 * language. On a miss, PrintDesignModelReader builds the model, custom font mappings are appended
 * to FontMapping, and the "${{FontName}}" placeholder is replaced with a font list. Each cached
 * entry records the print languages at caching time, and a periodic check treats a changed
 * language set as a miss. removeCache empties the whole cache group.
 */
package kd.bos.print.business.control;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.param.CustomParam;
import kd.bos.exception.KDBizException;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.print.api.utils.SerializeUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 模板模型工具类
 *
 */
public class PrintControlUtils {

/**
 * The position in this list is the numeric code callers pass as bizType. Every type except NORMAL
 * maps to the "esc" extension.
 */
enum BizType {
    NORMAL(null),
    ESC_POS("esc"),
    CPCL("esc"),
    ESCP("esc");

    private final String ext;

    BizType(String ext) {
        this.ext = ext;
    }

    /**
     * For example, "2" gives CPCL and so "esc", and "0" gives null. Negative or out-of-range
     * numbers, non-numeric text and null all return null; Integer.parseInt rejects null with
     * NumberFormatException.
     */
    public static String getExtByBizType(String bizType) {
        try {
            int i = Integer.parseInt(bizType);
            BizType[] values = BizType.values();
            if (i < 0 || i >= values.length) {
                return null;
            }
            return values[i].ext;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}

    private static final Log log = LogFactory.getLog(PrintControlUtils.class);
    // 模型缓存KEY
    private static final String MODEL_CACHE_KEY = "modeKey";

    /**
     * Counts cache lookups across all callers. It is reset to 0 on a miss and whenever the
     * language check runs.
     */
    private static int visitCache = 1;

    /**
     * 获取模型缓存对象
     *
     * @return
     */
    private static LocalMemoryCache getModelLocalCache() {
        // A fresh config is built on every call; the cache itself is fetched or created by account
        // id and the group name "modelCacheGroup".
        CacheConfigInfo info = new CacheConfigInfo();
        info.setTimeout(432000); // 5天过期
        info.setMaxMemSize(1000); // 最多缓存的条数上限
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(CacheKeyUtil.getAcctId(), "modelCacheGroup", info);
    }

    /**
     * 获取打印设计模板模型
     *
     * @return
     */
    public static String getControlModel() {
        return getControlModel(null);
    }

    /**
     * 获取打印设计模板模型
     *
     * @return
     */
    public static String getControlModel(String bizType) {
        String ext = BizType.getExtByBizType(bizType);
        Map<String, String> customParam = SystemParamServiceHelper.loadCustomParameterFromCache(new CustomParam());
        String seniorEncoding = customParam.get("SENIOR_ENCODING");
        // An extension from the business type takes precedence; "up" is used only when the type
        // gave none.
        if ("true".equals(seniorEncoding) && ext == null) {
            ext = "up";
        }
        ModelInfo modelInfo = getModelFromCache(ext);
        if (modelInfo == null) {
            // Resetting the counter means the next language check happens on the fifth lookup
            // after this rebuild.
            visitCache = 0;
            String modelFromDb = getModelFromDb(ext);
            cacheModel(modelFromDb, ext);
            return modelFromDb;
        }
        return modelInfo.getData();
    }

    /**
     * 清除模型缓存。
     */
    public static void removeCache() {
        getModelLocalCache().clear();
    }

    /**
     * 获取模型缓存key
     *
     * @return
     */
    private static String getModelCacheKey(String ext) {
        // Keys look like "modeKeyzh_CN" without an extension, or "modeKeyesczh_CN" with one.
        if (ext == null) {
            return MODEL_CACHE_KEY + RequestContext.get().getLang().toString();
        } else {
            return MODEL_CACHE_KEY + ext + RequestContext.get().getLang().toString();
        }
    }

    /**
     * 获取本地语言列表
     *
     * @return
     */
    private static List<String> getPrintLangs() {
        IInteService inteService = ServiceFactory.getService(IInteService.class);
        List<EnabledLang> languages = inteService.getLocalLangForPrint("1");
        List<String> langs = new ArrayList<>(languages.size());
        for (EnabledLang lang : languages) {
            langs.add(lang.getNumber());
        }
        return langs;
    }

    /**
     * 从缓存中获取模型
     *
     * @return
     */
    private static ModelInfo getModelFromCache(String ext) {
        // The counter is incremented before the lookup, so misses also count toward the
        // every-fifth check.
        visitCache++;
        Object cachedObj = getModelLocalCache().get(getModelCacheKey(ext));
        if (cachedObj == null) {
            return null;
        }
        ModelInfo modelInfo = (ModelInfo) cachedObj;
        boolean isChange = false;
        // 防止修改语种后模板还处在缓存中，每5次判断一次
        if (visitCache % 5 == 0) {
            visitCache = 0;
            List<String> printLangs = getPrintLangs();
            List<String> cacheLangs = modelInfo.getLangs();
            // Order is ignored: the lists match when their sizes are equal and every current
            // language appears in the cached list.
            if (printLangs.size() != cacheLangs.size()) {
                isChange = true;
            } else {
                for (String lang : printLangs) {
                    if (!cacheLangs.contains(lang)) {
                        isChange = true;
                        break;
                    }
                }
            }
        }
        if (isChange) {
            modelInfo = null;
        }
        return modelInfo;
    }

    /**
     * 设置模型缓存
     *
     * @param model
     */
    private static void cacheModel(String model, String ext) {
        // The language list is captured now so later lookups can detect changes. EnableRich is
        // always stored as "true".
        ModelInfo modelInfo = new ModelInfo();
        modelInfo.setData(model);
        modelInfo.setLangs(getPrintLangs());
        modelInfo.setEnableRich("true");
        getModelLocalCache().put(getModelCacheKey(ext), modelInfo);
    }
    /**
     * 从数据库中加载模型
     *
     * @return
     */
    public static String getModelFromDb() {
        return getModelFromDb(null);
    }

    /**
     * 从数据库中加载模型
     *
     * @return
     */
    public static String getModelFromDb(String ext) {

        // 初始化打印设计模型读取器
        PrintDesignModelReader reader = new PrintDesignModelReader();

        Map printModel = null;
        try {
            // Any reader failure is logged and rethrown as a KDBizException with a localized
            // message.
            printModel = (Map) reader.read(ext);
        } catch (Exception e) {
            log.error(e);

            throw new KDBizException(ResManager.loadKDString("模型数据获取失败。", "PrintControlUtils_0", "bos-print-business"));
        }

        // 字体配置
        List<Map<String, String>> fontNameList;

        // All three "esc" types get one fixed, non-custom font entry and skip the database. Their
        // FontMapping is left unchanged.
        if (BizType.ESC_POS.ext.equals(ext)) {
            fontNameList = new ArrayList<>(1);
            Map<String, String> fontMap = new HashMap<>(3);
            fontMap.put("Value", "思源宋体 CN");
            fontMap.put("Name", "思源宋体 CN");
            fontMap.put("IsCustom", "false");
            fontNameList.add(fontMap);
        } else {
            fontNameList = getFontFromDb(printModel);
        }
        // Only the quoted placeholder is replaced, so "${{FontName}}" must appear in the model as
        // a whole JSON string value.
        String modelStr = JSONObject.toJSONString(printModel);
        // 回写字体列表
        modelStr = modelStr.replace("\"${{FontName}}\"", SerializeUtils.toJsonString(fontNameList));
        return modelStr;
    }

    private static List<Map<String, String>> getFontFromDb(Map printModel) {
        List<Map<String, String>> fontNameList = new ArrayList<>(10);
        List<Map<String, String>> fontMappingList = new ArrayList<>(10);
        // The filters in the array are combined with AND: the current tenant's fonts or system
        // fonts (source "1"), four fixed ids excluded, one system font number excluded, and
        // billstatus "B" required.
        QFilter tenantFilter = new QFilter("tenantid", "=", RequestContext.get().getTenantId());
        tenantFilter.or(new QFilter("source", "=", "1"));
        Object[] ids = new Object[]{1186818181369438208L, 1186818041472623616L, 1189126456966392832L, 1189125939531885568L};
        QFilter excludedIdFilter = new QFilter("id", "not in", ids);
        QFilter excludedNumberFilter = new QFilter("number", "!=", "Microsoft YaHei").or(new QFilter("source", "!=", "1"));
        QFilter[] filters = new QFilter[]{excludedNumberFilter, excludedIdFilter, tenantFilter, new QFilter("billstatus", "=", "B")};
        ORM orm = ORM.create();
        orm.hint().setLoadMultiLang(true);
        // Default fonts come first, then ordernum, then creation time. This order decides which
        // duplicate is kept below.
        DynamicObjectCollection fonts =
                orm.query("bos_prt_font", "id,number,name,source,alias,rcId", filters, "isdefault desc,ordernum asc,createtime asc");
        Set<String> fontSet = new HashSet<>();
        Set<String> cusFontSet = new HashSet<>();

        for (DynamicObject item : fonts) {
            String fontName = item.getString("name");
            String fontNum = item.getString("number");
            String alias = item.getString("alias");
            String source = item.getString("source");
            // 重复的字体只保留第一个
            if (StringUtils.equals("1", source) && fontSet.contains(fontName) || !StringUtils.equals("1", source) && cusFontSet.contains(fontName)) {
                continue;
            }
            if (StringUtils.equals("1", source)) {
                fontSet.add(fontName);
            } else {
                cusFontSet.add(fontName);
            }

            Map map = new HashMap();
            // Name shows the alias when it is not blank; Value is always the font name; IsCustom
            // is a Boolean that is true for non-system fonts.
            map.put("Name", StringUtils.isNotBlank(alias) ? alias : fontName);
            map.put("Value", fontName);
            map.put("IsCustom", !StringUtils.equals("1", source));
            fontNameList.add(map);
            // Only custom fonts get a mapping entry, with the font number as Code and rcId
            // converted to a string.
            if (!StringUtils.equals("1", source)) {
                Map mapper = new HashMap();
                mapper.put("Name", fontName);
                mapper.put("Code", fontNum);
                long rcId = item.getLong("rcId");
                mapper.put("RcId", rcId + "");
                fontMappingList.add(mapper);
            }
        }

        // The mappings are appended in place to the model's existing FontMapping list, which the
        // model must already contain.
        List fontMapping = (List) printModel.get("FontMapping");
        fontMapping.addAll(fontMappingList);

        return fontNameList;
    }

}
