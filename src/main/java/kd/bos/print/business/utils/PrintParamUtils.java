/*
 * Reads print-related settings, mostly custom system parameters fetched through
 * SystemParamServiceHelper's cache, each with a fixed fallback when the value is missing or
 * unusable. A static block also loads printurl.properties from the classpath once, for designer
 * URL lookups. isOpenBizTypeExt keeps the last value it saw in a static field and clears the
 * cached print-template entity metadata whenever that value changes.
 */
package kd.bos.print.business.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.param.CustomParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.print.business.designer.PrintDesignerPlugin;
import kd.bos.print.business.designer.datasource.simple.SimpleDsBuilder;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

import org.apache.commons.lang.ObjectUtils;

public class PrintParamUtils {
    private static final Log log = LogFactory.getLog(SimpleDsBuilder.class);

    // 批量打印，回传编码创建文件夹时，可接受的最大张数
    private static final int MAX_BILLNO_CREATE_FILE_NUM = 100;
    // 设置是否开启扩展业务类型参数
    private static boolean BOS_PRINT_BIZTYPE_EXT = false;
    private static final Properties property = new Properties();
    static {
        // If the resource is absent, the properties stay empty; the file is read as UTF-8 so that
        // non-ASCII values load intact, and an IO error is only logged, so the class still loads.
        try (InputStream resourceAsStream = PrintDesignerPlugin.class.getResourceAsStream("/printurl.properties");) {
            if (resourceAsStream != null) {
                try (InputStreamReader isr = new InputStreamReader(resourceAsStream, StandardCharsets.UTF_8);) {
                    property.load(isr);
                }
            }
        } catch (IOException exp) {
            log.error(exp);
        }

    }

    /**
     * 打印模板是否按组织隔离，默认为false
     */
    public static boolean isTemplateOrgIsolated(){
        // The custom parameter wins when set: only the exact text "true" gives true, and any other
        // non-blank value, such as "TRUE", gives false.
        String customValue = getCustomValue("printtpl_org_enable");
        if (StringUtils.isNotBlank(customValue)){
            if ("true".equals(customValue))
                return true;
            else return false;
        }
        String paramKey = "printtpl.org.enable";
        String tenantId = RequestContext.get().getTenantId();
        // With no custom value, a JVM system property prefixed by the tenant id is read, for
        // example "t1_printtpl.org.enable" for tenant t1; parseBoolean ignores case, and the
        // default is false.
        String value =  System.getProperty(tenantId + "_" + paramKey, "false");
        return Boolean.parseBoolean(value);
    }

    public static int getMaxBillNoCreateFileNum(){
        String maxFileNumValue = getCustomValue("MAX_BILLNO_CREATE_FILE_NUM");
        // A missing or non-numeric value gives 100, as does a value that passes the check but
        // fails to parse, such as one past int range.
        if (kd.bos.util.StringUtils.isNumeric(maxFileNumValue)) {
            try{
                return Integer.parseInt(maxFileNumValue);
            }catch (Exception e){
                return MAX_BILLNO_CREATE_FILE_NUM;
            }
        }
        return MAX_BILLNO_CREATE_FILE_NUM;
    }
    private static final String RESULT_PAGE_THRESHOLD_KEY = "bos_PRINT_RESULT_PAGE_THRESHOLD";
    private static final int DEFAULT_RESULT_PAGE_THRESHOLD = 3;
    // 阈值最小值
    private static final int MIN_RESULT_PAGE_THRESHOLD = 1;
    // 阈值最大值
    private static final int MAX_RESULT_PAGE_THRESHOLD = 5;

    /**
     * 获取结果页模式的阈值，限定在最小值与最大值之间，默认3
     */
    public static int getResultPageThreshold(){
        String value = getCustomValue(RESULT_PAGE_THRESHOLD_KEY);
        if (kd.bos.util.StringUtils.isNumeric(value)) {
            try{
                int threshold = Integer.parseInt(value);
                // The parsed value is clamped to 1..5: 9 becomes min(5, 9) = 5, and 0 becomes
                // max(1, 0) = 1.
                return Math.max(MIN_RESULT_PAGE_THRESHOLD, Math.min(MAX_RESULT_PAGE_THRESHOLD, threshold));
            }catch (Exception e){
                return DEFAULT_RESULT_PAGE_THRESHOLD;
            }
        }
        return DEFAULT_RESULT_PAGE_THRESHOLD;
    }

    /**
     * 获取自定义参数值
     * @param paramKey 参数键
     * @return 参数值
     */
    private static String getCustomValue(String paramKey) {
        CustomParam param = new CustomParam();
        param.getSearchKeySet().add(paramKey);
        Map<String, String> customParam = SystemParamServiceHelper.loadCustomParameterFromCache(param);
        return customParam.get(paramKey);
    }

    /**
     * 设置-是否开启扩展业务类型参数true-开启 false-不开启
     *
     * @return boolean
     */
    public static boolean isOpenBizTypeExt() {
        CustomParam customParam = new CustomParam();
        // Unlike getCustomValue, this lookup also sets the group kd_svc_customerparam; a missing
        // key reads as "false".
        customParam.setGroupNumber("kd_svc_customerparam");
        Set<String> set = new HashSet<>();
        set.add("BOS_PRINT_BIZTYPE_EXT");
        customParam.setSearchKeySet(set);
        Map<String, String> parameterMap = SystemParamServiceHelper.loadCustomParameterFromCache(customParam);
        // 获取参数值
        String bizTypeExt = parameterMap.getOrDefault("BOS_PRINT_BIZTYPE_EXT", "false");
        // 若参数值发生变化，清除打印模板实体头字段缓存，打印模板如果是下一次获取才会重新加载实体
        if (!ObjectUtils.equals(Boolean.valueOf(bizTypeExt), BOS_PRINT_BIZTYPE_EXT)) {
            EntityMetadataCache.removeDataEntityTypeLocalCache("bos_manageprinttpl");
        }
        // The value is stored for comparison on the next call; since the field starts false, the
        // first call that reads true also clears the cache.
        BOS_PRINT_BIZTYPE_EXT = Boolean.parseBoolean(bizTypeExt);
        return BOS_PRINT_BIZTYPE_EXT;
    }

    /**
     * 获取单个业务字段选择的flex最大个数，默认50个
     */
    public static int getFlexPropMaxCount(){
        try
        {
            CustomParam param = new CustomParam();
            String key = "PrintFlexPropMaxCount";
            param.getSearchKeySet().add(key);
            Map<String, String> parameter = SystemParamServiceHelper.loadCustomParameterFromCache(param);
            // A missing key gives 50, and a present value that is not an integer throws, is logged
            // and also gives 50.
            if (!parameter.containsKey(key)){
                return 50;
            }
            String printFlexPropMaxCount = parameter.get(key);
            // Any int is returned as parsed, including zero or negative values.
            return Integer.parseInt(printFlexPropMaxCount);
        }
        catch (Exception e){
            log.error(e);
            return 50;

        }
    }

    /**
     * 获取设计器端请求的url接口
     * @param key urlkey
     * @return String
     */
    public static String getPrintUrlProperty(String key) {
        // A missing key gives the text "null", since String.valueOf turns a null Object into that
        // string.
        return String.valueOf(property.get(key));
    }}
