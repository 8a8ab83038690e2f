/*
 * Upgrades a legacy print template (kd.bos.metadata.form.PrintMetadata) into the print API
 * metadata model, then scores how well the upgrade went. transform calls transformControl first.
 * That method reads the source's control map by reflection and normalizes grids: it fills missing
 * cells, folds single controls into data cells, reclassifies data rows and renames duplicate keys.
 * It then converts each remaining control through GenericConversionService. initNewMeta then
 * copies base properties, flags plugins and rewrites related data sources; the paper is converted
 * and all controls go onto one page. A single context map carries the "error" list, the main
 * data-source number and other per-run values, so transformControl must run before initNewMeta and
 * setCompatibilityAndDesc.
 */
package kd.bos.print.business.metedata.transformer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.entity.plugin.support.util.ReflectionUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.print.control.Amount;
import kd.bos.metadata.print.control.Barcode;
import kd.bos.metadata.print.control.BaseContainer;
import kd.bos.metadata.print.control.BaseControl;
import kd.bos.metadata.print.control.BaseGrid;
import kd.bos.metadata.print.control.DataCell;
import kd.bos.metadata.print.control.DataGrid;
import kd.bos.metadata.print.control.DataRow;
import kd.bos.metadata.print.control.Image;
import kd.bos.metadata.print.control.Label;
import kd.bos.metadata.print.control.LayoutCell;
import kd.bos.metadata.print.control.LayoutColumn;
import kd.bos.metadata.print.control.LayoutGrid;
import kd.bos.metadata.print.control.LayoutRow;
import kd.bos.metadata.print.control.SubDataGrid;
import kd.bos.metadata.print.control.Text;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.print.api.facade.ITemplateUpgradeFacade;
import kd.bos.print.api.facade.PrtFacadeFactory;
import kd.bos.print.api.metedata.LocaleValue;
import kd.bos.print.api.metedata.control.Control;
import kd.bos.print.api.metedata.control.Paper;
import kd.bos.print.api.metedata.control.grid.layoutgrid.LayoutGridRow;
import kd.bos.print.api.utils.SerializeUtils;
import kd.bos.print.business.designer.datasource.DataSourceInfo;
import kd.bos.print.business.designer.datasource.PrtDataSourceUtil;
import kd.bos.print.business.metedata.bean.MetaUpdatReport;
import kd.bos.print.business.metedata.bean.MetaUpdateResult;
import kd.bos.print.business.metedata.transformer.convert.ConversionException;
import kd.bos.print.business.metedata.transformer.convert.ConversionUtils;
import kd.bos.print.business.metedata.transformer.convert.converter.ConvertResult;
import kd.bos.print.business.metedata.transformer.convert.support.GenericConversionService;
import kd.bos.print.business.metedata.transformer.convert.support.PaperConverter;
import kd.bos.print.business.service.BosPrintBusinessServiceImpl;

import org.apache.commons.beanutils.BeanUtils;

public class MetaTransformer
        extends
        Transformer<PrintMetadata, kd.bos.print.api.metedata.PrintMetadata> {
    private static final Log log = LogFactory
            .getLog(BosPrintBusinessServiceImpl.class);
    /**
     * Converts each source control into its API counterpart; every call in transformControl passes
     * the same shared context map, so converters can read the grid, data-source and statistic-row
     * entries stored there.
     */
    private GenericConversionService genericConversionService;

    /**
     * Declares the reflective exceptions InstantiationException and IllegalAccessException, so
     * creating a transformer must handle them even though the body only builds the conversion
     * service.
     */
    public MetaTransformer() throws InstantiationException,
            IllegalAccessException {
        this.genericConversionService = new GenericConversionService();
    }

    /**
     * 渲染模板最基础信息
     *
     * @param source
     * @param result
     * @param ctx
     */
    private void initNewMeta(PrintMetadata source,
                             kd.bos.print.api.metedata.PrintMetadata result,
                             Map ctx) {
        // Copies matching bean properties from the legacy template into the result (destination
        // first, source second). A failure is only logged, and the fields set below are still
        // written, so the result is partly filled rather than absent.
        try {
            BeanUtils.copyProperties(result, source);
        } catch (Exception e) {
            log.error(e);
        }

        // 转换异常报告
        MetaUpdatReport metaUpdatReport = new MetaUpdatReport();
        ctx.put("report", metaUpdatReport);
        // Marks the result as the second-generation template format regardless of what the copy
        // above brought across.
        result.setVersion("2");
        // This list is live inside the report: anything added here appears in the report's "error"
        // tips without a further put.
        List<ConversionException> conversionExceptionList = metaUpdatReport
                .getFixTips().get("error");
        // Three-state flag: null means no upgrade facade gave an answer, true means a facade found
        // a business plugin, and false means at least one facade answered and none found one. The
        // first true answer ends the loop.
        Boolean hasBizPlugin = null;
        for (ITemplateUpgradeFacade facade : PrtFacadeFactory
                .getAllTemplateUpgradeFacades()) {
            Boolean existBizPlugin = facade.notifyByPluginUpgrade(source.getId());
            if(existBizPlugin == null){
                continue;
            }
            if(existBizPlugin){
                hasBizPlugin = true;
                break;
            }
            hasBizPlugin = false;
        }

        // Reads as (no facade answered and the root has plugins) or (a facade reported a plugin);
        // a facade answer of false overrides the root's own plugin list.
        if (hasBizPlugin == null && (source.getRootAp().getPlugins() != null && source.getRootAp().getPlugins().size() > 0)
                || (hasBizPlugin != null && hasBizPlugin)) {
            ConversionException conversionException = new ConversionException(
                    source.getRootAp().toString(),
                    ResManager.loadKDString("存在插件", "MetaTransformer_3", "bos-print-business"), "error",
                    ResManager.loadKDString("不可调整", "MetaTransformer_1", "bos-print-business"),
                    ResManager.loadKDString("模板存在插件，目前暂不支持插件的转换", "MetaTransformer_4", "bos-print-business"), 5);
            conversionExceptionList.add(conversionException);
            setError(conversionException, ctx);
            // These counts mark the template as one failing control; setCompatibilityAndDesc later
            // overwrites both with the real totals.
            metaUpdatReport.setControlsNum(1);
            metaUpdatReport.setErrorControlsNum(1);
        }

        // Same related-data-source JSON that refDsProcess already read; here the list is rewritten
        // for the result rather than registered in the context.
        final String json = source.getRootAp().getRefQueryDataSource();
        List<Map> mapList = new ArrayList<>();

        // 处理关联数据源
        if (StringUtils.isNotBlank(json)) {
            mapList = (List<Map>) SerializeUtils.fromJsonString(json, List.class);
            Iterator<Map> iterator = mapList.iterator();
            while (iterator.hasNext()) {
                Map map = iterator.next();
                String number = (String) map.get("number");
                String entityId = MetadataDao.getIdByNumber(number, MetaCategory.Entity);
                map.put("entityId", entityId);
                map.put("formId", number);
                // Each kept entry gains "entityId" and "formId" (the number itself); the
                // entityId.equals call needs a non-null id, so a number with no entity fails here.
                DataSourceInfo dataSourceInfo = PrtDataSourceUtil.buildDataSource(entityId);

                // 去除与主数据源相同的关联数据源
                if (entityId.equals(source.getEntityId())
                        || StringUtils.equals(dataSourceInfo.getFormId(),
                        String.valueOf(ctx.get("dataBaseInfo")))) {

                    // Drops an entry whose entity is the template's own entity or whose form
                    // matches the main data-source number stored under "dataBaseInfo" by
                    // transformControl.
                    iterator.remove();
                    continue;
                }

                // Overwritten for each kept entry, so the context ends holding only the last kept
                // related data source under this single key.
                ctx.put("refDS", dataSourceInfo);
            }

        }

        // With a blank source string the list stays empty and the result gets "[]".
        String refJson = JSON.toJSONString(mapList);
        result.setRefDs(refJson);

        result.setName(ConversionUtils
                .getNameByLocaleString(source.getName()));
        // Depends on the entity id brought in by the bean copy at the top of the method.
        result.setFormId(MetadataDao.getNumberById(result.getEntityId()));
        result.setType("PrintMetadata");
    }

    /**
     * 将异常存储到ctx中
     *
     * @param conversionException
     * @param ctx
     */
    public static void setError(ConversionException conversionException,
                                Map ctx) {
        // Requires the context to hold a list under "error", which transformControl creates;
        // calling this with any other map throws a NullPointerException.
        List<ConversionException> conversionExceptions = (List<ConversionException>) ctx
                .get("error");
        conversionExceptions.add(conversionException);
    }

    /**
     * 转换纸张信息
     *
     * @param source
     * @param result
     * @return
     */
    private ConvertResult transformPaper(PrintMetadata source,
                                         kd.bos.print.api.metedata.PrintMetadata result) {
        // The paper is built from the root (paper) control alone; the result argument plays no
        // part.
        PaperConverter paperConverter = new PaperConverter();
        return paperConverter.convert(source.getRootAp());
    }

    private int findDeatilRowIndex(List<BaseControl<?>> controls) {
        // Returns the index of the first row whose legacy type is lowercase "detail"; with no such
        // row it returns 0, so the row at index 0 becomes the detail row.
        for (BaseControl baseControl : controls) {
            if (baseControl instanceof DataRow) {
                DataRow dataRow = (DataRow) baseControl;
                if ("detail".equals(dataRow.getRowType())) {
                    return dataRow.getIndex();
                }
            }
        }
        return 0;
    }

    /**
     * 按明细行位置修正数据表格的行类型，返回是否存在合计行
     *
     * @param dataGrid
     */
    private boolean fixDataGridByStat(DataGrid dataGrid, Map context) {
        // Classifies rows by their index relative to the detail row. Example: rows 0 (header), 1
        // (detail), 2 and 3 become Normal "标题行", Detail "数据行", then Statistic "合计行" twice, and the
        // method returns true.
        boolean hasStatRow = false;
        int deailRowIndex = findDeatilRowIndex(dataGrid.get());
        for (BaseControl baseControl : dataGrid.get()) {
            if (baseControl instanceof DataRow) {
                DataRow dataRow = (DataRow) baseControl;
                // 分组行不支持升级，记录异常
                if (dataRow.getRowType().contains("group")) {
                    // A group row is only reported with weight 1; it still falls through and is
                    // reclassified by index like any other row.
                    ConversionException conversionException = new ConversionException(baseControl.toString(),
                            ResManager.loadKDString("数据表格分组行", "MetaTransformer_5", "bos-print-business"), "manual",
                            ResManager.loadKDString("需在新模板中自行添加分组行", "MetaTransformer_6", "bos-print-business"),
                            ResManager.loadKDString("分组行不支持升级", "MetaTransformer_7", "bos-print-business"), 1);
                    setError(conversionException, context);
                }
                if (baseControl.getIndex() > deailRowIndex) {
                    hasStatRow = true;
                    baseControl.setName(new LocaleString(
                            ResManager.loadKDString("合计行", "MetaTransformer_8", "bos-print-business")));
                    dataRow.setRowType("Statistic");
                    List<BaseControl<?>> controls = ((DataRow) baseControl).get();
                    // Every cell of a statistic row becomes a "stat" cell. An empty text cell with
                    // a binding loses the binding and stat type; a cell holding exactly one
                    // control has its stat range and type cleared.
                    for (BaseControl cellControl : controls) {
                        if (cellControl instanceof DataCell) {
                            DataCell dataCell = (DataCell) cellControl;
                            if (CollectionUtils.isEmpty(dataCell.get()) && cellControl.getBindField() != null
                                    && "text".equals(dataCell.getCellType())) {
                                // 统计单元格 非cell

                                cellControl.setBindField(null);
                                dataCell.setStatType("");
                            } else if (dataCell.get() != null && dataCell.get().size() == 1) {
                                dataCell.setStatRange("");
                                dataCell.setStatType("");
                            }
                            dataCell.setCellType("stat");
                        }
                    }
                } else if (baseControl.getIndex() < deailRowIndex) {
                    // Rows above the detail row are headers; rows at the detail index fall to the
                    // else branch below.
                    baseControl.setName(new LocaleString(ResManager.loadKDString("标题行", "MetaTransformer_9", "bos-print-business")));
                    dataRow.setRowType("Normal");
                } else {
                    baseControl.setName(new LocaleString(ResManager.loadKDString("数据行", "MetaTransformer_10", "bos-print-business")));
                    dataRow.setRowType("Detail");
                }
            }
        }
        return hasStatRow;
    }

    /*
     把key加入集合，key已存在时返回true
     */
    private boolean duplicateEntry(String key, Set set) {
        // Works through the set's size: when add leaves the size unchanged the key was already
        // present. Example: keys "a","a" give false then true.
        int size = set.size();
        set.add(key);
        if (set.size() > size) {
            return false;
        }
        return true;
    }


    /**
     * Per-grid bookkeeping used only while filling missing cells: which rows the grid has, which
     * column indices each row already holds, and how many columns it declares.
     */
    static class FullGrid {
        /**
         * Row ids in the order the rows appear in the item list.
         */
        List<String> rowIds = new ArrayList<>(10);
        /**
         * Row id to the set of column indices already occupied by a cell in that row.
         */
        Map<String, Set<Integer>> cellsMap = new HashMap<>(10);
        /**
         * Counted up once per LayoutColumn child found, so it equals the grid's declared column
         * count.
         */
        int colSize = 0;
        String gridId;

    }

    /**
     * 转换控件
     *
     * @param source
     * @param result
     * @return
     */
    private Map transformControl(String newTplId, PrintMetadata source,
                                 kd.bos.print.api.metedata.PrintMetadata result) {
        // Prepares the legacy control tree and converts each control, returning the shared context
        // with the converted results under "pages". Preparation runs in a fixed order: cell
        // filling and merging, then key renaming, then grid fixes, because the later steps see the
        // cells added earlier.
        List<BaseControl<?>> items = source.getItems();
        List<String> undoIds = new ArrayList<>(16);
        Class metaClass = null;

        try {
            // Loaded by name so the private field below can be read reflectively; a missing class
            // stops the whole upgrade with a KDException.
            metaClass = Class.forName("kd.bos.metadata.form.PrintMetadata");
        } catch (ClassNotFoundException e) {
            throw new KDException(e, new ErrorCode("print-exception", "%s"), "MetaTransformer transformControl class forName kd.bos.metadata.form.PrintMetadata not found");
        }

        // 当前模板控件map信息
        Map<String, BaseControl<?>> mapItems = null;
        // Shared state handed to every converter. Keys set here include dataSourceInfo, error,
        // entityId, sourceKey, paperId, refDS plus a number, each grid id, hasStatRow plus a grid
        // key, mapItems, hasSub, dataBaseInfo and pages.
        Map<String, Object> context = new HashMap<>();

        DataSourceInfo dataSourceInfo = PrtDataSourceUtil.buildDataSource(source.getEntityId(), true);
        context.put("dataSourceInfo", dataSourceInfo);
        context.put("error", new ArrayList<>());
        context.put("entityId", source.getEntityId());
        context.put("sourceKey", source.getKey());
        String paperId = source.getRootAp().getId();
        context.put("paperId", paperId);
        // 处理多数据源
        refDsProcess(source, context, dataSourceInfo);

        // 处理自定义数据源
        customDsProcess(source, result);

        // One counter for the whole template, not per key: keys "a","a","b","b" become
        // "a","a@0","b","b@1".
        int duplicateKeySeq = 0;
        try {
            Field mapItemsField;
            // getDeclaredField throws NoSuchFieldException instead of returning null; that
            // exception lands in the catch below and skips all preparation.
            if ((mapItemsField = metaClass.getDeclaredField("mapItems")) != null) {
                // 赋值对象的可访问标志设置为true，从而避免反射时运行时的模式检查
                ReflectionUtils.makeAccessible(mapItemsField);
                Set<String> controlCodeSet = new HashSet<>();
                // Id-to-control map of the source template; fillCell adds new cells to it, so
                // later lookups find the filled cells too.
                mapItems = (Map<String, BaseControl<?>>) mapItemsField.get(source);
                // 填充grid里的空cell
                undoIds = fixDataGridCell(items, mapItems);

                // key重复的控件追加序号
                for (BaseControl baseControl : items) {
                    // Only the original keys enter the set; the renamed key is not added.
                    if (duplicateEntry(baseControl.getKey(), controlCodeSet)) {
                        String key = baseControl.getKey() + '@' + duplicateKeySeq + "";
                        baseControl.setKey(key);
                        duplicateKeySeq++;
                    }
                    // A text control inside a grid is lifted onto the paper with its position
                    // reset to 0mm, 0mm.
                    if (baseControl instanceof Text
                            && mapItems.get(baseControl.getParentId()) instanceof BaseGrid) {
                        baseControl.setParentId(paperId);
                        // 父级为grid时 清除坐标
                        baseControl.setX(new LocaleString("0mm"));
                        baseControl.setY(new LocaleString("0mm"));
                    }
                    // Sub data grids are still converted but always add a weight-5
                    // manual-adjustment error.
                    if (baseControl instanceof SubDataGrid) {
                        ConversionException conversionException = new ConversionException(baseControl.toString(),
                                ResManager.loadKDString("子数据表单转换异常", "MetaTransformer_11", "bos-print-business"), "manual",
                                ResManager.loadKDString("需自行调整", "MetaTransformer_12", "bos-print-business"),
                                ResManager.loadKDString("子数据表格升级存在差异，可在画布中重新调整", "MetaTransformer_13",
                                        "bos-print-business"),
                                5);
                        setError(conversionException, context);
                    }

                    if (baseControl instanceof BaseGrid) {
                        BaseGrid baseGrid = (BaseGrid) baseControl;
                        // Records the grid's last row under the grid id; a grid with no rows makes
                        // findLastRow throw IndexOutOfBoundsException, which this catch does not
                        // handle.
                        setGridInfo((BaseGrid) baseControl, context);
                        if (baseControl.getBackColor() != null) {
                            fixGridBackColor(baseGrid);
                        }
                        if (baseControl instanceof DataGrid) {
                            DataGrid dataGrid = (DataGrid) baseControl;
                            // The flag is stored per grid key so converters can tell whether that
                            // data grid produced statistic rows.
                            boolean hasStatRow = fixDataGridByStat(dataGrid, context);
                            context.put("hasStatRow" + dataGrid.getKey(), hasStatRow);
                        }
                    }
                    // Auto-height rows switch their children to wrapping text before conversion.
                    if (baseControl instanceof LayoutRow
                            || baseControl instanceof DataRow) {
                        setTranfromRow(baseControl);
                    }
                }
                // These three entries exist only when reflection succeeded; if it failed,
                // converters see no mapItems, hasSub or dataBaseInfo.
                context.put("mapItems", mapItems);
                context.put("hasSub", Boolean.FALSE);
                setDataBaseInfo(source, context);
            }
        } catch (NoSuchFieldException | IllegalAccessException | NullPointerException e) {
            // Only the message is logged; the conversion loop below still runs, with no ids
            // excluded.
            log.error(e.getMessage());
        }

        // 控件转换结果总列表
        List pages = new ArrayList<>();

        // Fetched once so each converted control can be passed to every upgrade facade.
        List<ITemplateUpgradeFacade> allPrtDataSourceFacades = PrtFacadeFactory.getAllTemplateUpgradeFacades();
        boolean hasInnerGird = false;
        for (BaseControl baseControl : items) {
            String bcPid = baseControl.getParentId();
            String apId = source.getRootAp().getId();
            List<ConversionException> conversionExceptions = new ArrayList<>();
            // A grid whose parent is not the paper is moved out to paper level at absolute
            // coordinates; only the first such grid adds a report entry, with weight 0.
            if (baseControl instanceof BaseGrid
                    && !bcPid.equals(apId)
                    && !(baseControl instanceof SubDataGrid)) {
                fixInnerGrid(source, (BaseGrid) baseControl);
                if (!hasInnerGird) {
                    ConversionException conversionException = new ConversionException(baseControl.toString(),
                            ResManager.loadKDString("网格嵌套", "MetaTransformer_14", "bos-print-business"), "manual",
                            ResManager.loadKDString("无影响", "MetaTransformer_15", "bos-print-business"),
                            ResManager.loadKDString("表格嵌套：所有表格容器提取到画布层作为独立控件", "MetaTransformer_16", "bos-print-business"),
                            0);
                    setError(conversionException, context);
                    hasInnerGird = true;
                }
            }
            // 图片控件记录新模板id
            if (baseControl instanceof Image) {
                // The image's script field carries the new template id into conversion.
                Image image = (Image) baseControl;
                image.setScript(newTplId);
            }

            try {
                // Controls merged into data cells, or dropped because a cell owns them, are listed
                // in undoIds and skipped here.
                if (isNeedUpdate(undoIds, baseControl.getId())) {
                    ConvertResult convertResult = (ConvertResult) genericConversionService
                            .convert(baseControl,
                                    context);
                    if (convertResult != null) {
                        // A null result means no converter produced a target; such a control is
                        // neither kept nor reported.
                        fixControl((Control) convertResult.getTarget());

                        convertResult.getErrors().addAll(conversionExceptions);
                        // Each facade receives the result, the shared context and the legacy
                        // control, and may alter the result before it is stored.
                        if (!CollectionUtils.isEmpty(allPrtDataSourceFacades)) {
                            Map<String, Object> params = new HashMap<>(4);
                            params.put("convertResult", convertResult);
                            params.put("context", context);
                            params.put("sourceControl", baseControl);
                            allPrtDataSourceFacades.stream().forEach(item -> item.afterCtrlConvert(params));
                        }
                        // Order of pages follows the item order, including cells appended by
                        // fillFullGrid.
                        pages.add(convertResult);
                    }
                }
            } catch (Exception e) {
                log.warn(e.getMessage());
                // The control is left out of the result, so it is reported and weighs like a failing
                // control.
                setError(new ConversionException(baseControl.toString(),
                        ResManager.loadKDString("控件转换失败", "MetaTransformer_19", "bos-print-business"), "manual",
                        ResManager.loadKDString("需自行调整", "MetaTransformer_12", "bos-print-business"),
                        ResManager.loadKDString("控件转换失败", "MetaTransformer_19", "bos-print-business"), 1), context);
            }
        }
        // transform reads this list back out of the returned context.
        context.put("pages", pages);
        return context;
    }

    /*
     * 处理多数据源信息
     */
    private void refDsProcess(PrintMetadata source, Map<String, Object> context, DataSourceInfo dataSourceInfo) {
        // Registers each related data source under "refDS" plus its number. One whose form equals
        // the main data source is reported with weight 5 and not registered.
        final String json = source.getRootAp().getRefQueryDataSource();
        if (StringUtils.isNotBlank(json)) {
            List<Map> mapList = (List<Map>) SerializeUtils.fromJsonString(json, List.class);
            for (Map map : mapList) {
                String number = (String) map.get("number");
                String entityId = MetadataDao.getIdByNumber(number, MetaCategory.Entity);

                DataSourceInfo refDataSource = PrtDataSourceUtil.buildDataSource(entityId);

                // Compares form ids, not entity ids, so two entities resolving to the same form
                // are also rejected.
                if (StringUtils.equals(dataSourceInfo.getFormId(), refDataSource.getFormId())) {
                    ConversionException conversionException = new ConversionException(source.getRootAp().toString(),
                            ResManager.loadKDString("关联数据源不支持与主数据源相同", "MetaTransformer_18", "bos-print-business"), "manual",
                            ResManager.loadKDString("需自行调整", "MetaTransformer_12", "bos-print-business"),
                            ResManager.loadKDString("关联数据源不支持与主数据源相同", "MetaTransformer_18", "bos-print-business"), 5);
                    setError(conversionException, context);
                    continue;
                }

                context.put("refDS" + number, refDataSource);
            }
        }
    }

    private void customDsProcess(PrintMetadata source,
                                 kd.bos.print.api.metedata.PrintMetadata result) {
        // A null custom data source leaves the result's custom data source unset. When present,
        // the JSON must contain a "dsentry" list whose items each hold a "dsdata" JSON string.
        String customDataSource = source.getRootAp().getCustomDataSource();
        if (customDataSource != null) {
            Map customMap = SerializeUtils.fromJsonString(customDataSource, Map.class);
            List<Map<String, Object>> oldCustoms = (List<Map<String, Object>>) customMap.get("dsentry");
            List<Map<String, Object>> newCustoms = new ArrayList<>(oldCustoms.size());

            int i = 1;
            for (Map<String, Object> oldCustom : oldCustoms) {
                // The entry's real content is the nested JSON under "dsdata"; the outer map is
                // replaced by that parsed content.
                oldCustom = (Map<String, Object>) SerializeUtils.fromJsonString(oldCustom.get("dsdata").toString(), Map.class);

                Map<String, Object> newCustom = new LinkedHashMap<>(5);
                newCustom.put("_Type_", "dslist");
                newCustom.put("name", oldCustom.get("name"));
                newCustom.put("seq", i++);
                newCustom.put("key", oldCustom.get("number"));

                List<Map<String, Object>> oldFiledItems = (List<Map<String, Object>>) oldCustom.get("queryfieldentry");
                // An entry without field items still produces a data source with an empty
                // "fielditems" list.
                if (oldFiledItems == null) {
                    oldFiledItems = new ArrayList<>(0);
                }
                List<Map<String, Object>> newFieldItems = new ArrayList<>(oldFiledItems.size());
                int j = 1;
                for (Map<String, Object> oldFiledItem : oldFiledItems) {
                    Map<String, Object> newFieldItem = new LinkedHashMap<>(5);
                    // The sequence number is taken before the null check, so items [a, null, b]
                    // get seq 1 and 3.
                    newFieldItem.put("seq", j++);
                    newFieldItem.put("_Type_", "fielditems");
                    if (oldFiledItem == null) {
                        continue;
                    }
                    // A missing datatype becomes "" and maps to Text. Example: "integer" or
                    // "decimal" gives Number, "date" gives Date, "time" gives Text.
                    String datatype = oldFiledItem.getOrDefault("datatype", "").toString();
                    // 字段类型，Text-文本、Number-数值、Date-日期、Time-时间。
                    String newDataType;
                    // 	integer、text、date、decimal
                    switch (datatype) {
                        case "integer":
                        case "decimal":
                            newDataType = "Number";
                            break;
                        case "date":
                            newDataType = "Date";
                            break;
                        default:
                            newDataType = "Text";
                    }

                    newFieldItem.put("fieldtype", newDataType);
                    // Old fieldname becomes the new key and old displayname becomes the new
                    // display name.
                    newFieldItem.put("fieldkey", oldFiledItem.get("fieldname"));
                    newFieldItem.put("fieldname", oldFiledItem.get("displayname"));
                    newFieldItems.add(newFieldItem);
                }

                newCustom.put("fielditems", newFieldItems);
                newCustoms.add(newCustom);
            }

            // Entries are written in source order with seq starting at 1.
            result.setCustomDs(SerializeUtils.toJsonString(newCustoms));
        }
    }

    private boolean isNeedUpdate(List<String> undoids, String id) {
        // Linear search: an id found in the list means the control is not converted on its own.
        for (String unid : undoids) {
            if (unid.equals(id)) {
                return false;
            }
        }
        return true;
    }

    private String getDS(String ds) {
        // A JSON data-source string yields its "key" value ({"key":"k1"} gives "k1"); any other
        // string is returned unchanged.
        if (ConversionUtils.isJSONValid(ds)) {
            JSONObject jsonObject = JSON.parseObject(ds);
            return jsonObject.getString("key");
        }
        return ds;
    }

    /*
     * 将数据表格单元格内的单个控件合并到单元格，并补齐空白单元格，
     * 返回不再单独转换的控件id
     */
    private List<String> fixDataGridCell(List<BaseControl<?>> items, Map<String, BaseControl<?>> mapItems) {
        // Returns ids that the conversion loop must skip. These are controls copied into their
        // cell or owned by a cell that will carry them. Missing cells are appended to items and
        // mapItems only after this loop, so the list is not changed while it is being iterated.
        List<String> ids = new ArrayList<>();

        Map<String, FullGrid> fullGridMap = new HashMap<>(8);

        for (BaseControl baseControl : items) {
            String id = baseControl.getId();
            String parentId = baseControl.getParentId();
            int index = baseControl.getIndex();
            // 生成fullGridMap填充空白
            buildFullGridMap(mapItems, fullGridMap, baseControl, id, parentId, index);
            // dataGrid数据补充，绑定信息也在此补充，此处区分绑定与非绑定
            if (baseControl instanceof DataCell) {
                // Only a cell that sits in a data row and holds at least one control is handled;
                // empty cells are left for fillFullGrid.
                DataCell dataCell = (DataCell) baseControl;
                BaseControl row = mapItems.get(dataCell.getParentId());
                // 判断单元格内是否含有控件信息,上级必须为datarow，下级控件必须大于>0
                if (row instanceof DataRow
                        && dataCell.get().size() > 0) {
                    // 需要对存有数据的单元格，为非文本情况下，进行数据源的判断，主要是过滤非合法的single-field_bind
                    if (dataCell.get().size() == 1) {
                        // Row types are tested in their legacy spelling, before fixDataGridByStat
                        // rewrites them, so "Detail" or "Normal" in any other casing skip the
                        // cell.
                        DataRow dataRow = (DataRow) row;
                        BaseControl dataGrid = mapItems.get(dataRow.getParentId());
                        boolean updateFlag = true;
                        // A skipped row type leaves the inner control out of the id list, so it is
                        // converted separately.
                        if (!"detail".equals(dataRow.getRowType())
                                && !"Statistic".equals(dataRow.getRowType())
                                && !"normal".equals(dataRow.getRowType())) {
                            continue;
                        }
                        String gridDs = null;
                        String childDs = null;
                        BaseControl innerControl = dataCell.get().get(0);

                        // A NullPointerException here, for example when the grid is not found in
                        // mapItems, blocks merging; the control then falls through to the
                        // non-container rule below.
                        try {
                            gridDs = getDS(dataGrid.getDataSource());
                            childDs = getDS(innerControl.getDataSource());
                        } catch (NullPointerException ex) {
                            updateFlag = false;
                        }


                        // In a normal row any single control counts as bound. Otherwise it must be
                        // field-bound to the same data-source key as its grid.
                        boolean controlBindField = "normal".equals(dataRow.getRowType())
                                || ("field".equals(innerControl.getBindType())
                                && StringUtils.equals(childDs, gridDs));
                        boolean controlBindText = "text".equals(innerControl.getBindType());

                        // An Amount or an eligible Text that is field- or text-bound is copied
                        // into the cell and skipped later; its properties then travel with the
                        // cell.
                        if (updateFlag && innerControl instanceof Amount) {
                            if (controlBindField || controlBindText) {
                                Amount amount = (Amount) innerControl;
                                resetDataGridCell(dataCell, amount);
                                ids.add(amount.getId());
                                continue;
                            }

                        } else if (updateFlag && innerControl instanceof Text) {
                            if (isUpdate(innerControl)) {

                                if (controlBindField || controlBindText) {
                                    Text text = (Text) innerControl;
                                    resetDataGridCell(dataCell, text);
                                    ids.add(text.getId());
                                    continue;
                                }
                            }
                        }

                        // A single non-container control that was not merged is still skipped, so
                        // it is dropped; a container stays in the list for separate conversion.
                        if (!(innerControl instanceof BaseContainer)) {// 非容器控件不再单独转换
                            ids.add(innerControl.getId());
                        }
                    } else {
                        // With several controls in one cell, all of them are skipped, each a
                        // direct child only.
                        List<BaseControl<?>> baseControls = dataCell.get();
                        for (BaseControl bc : baseControls) {
                            ids.add(bc.getId());
                        }
                    }

                }

            }
        }

        // 填充fullGrid空白单元格
        fillFullGrid(items, mapItems, fullGridMap);

        return ids;
    }

    // 填充fullGrid空白单元格
    private void fillFullGrid(List<BaseControl<?>> items, Map<String, BaseControl<?>> mapItems, Map<String, FullGrid> fullGridMap) {
        BaseControl grid;
        Set<Integer> cellSet;
        // A grid id not found in mapItems is ignored, which covers FullGrid entries keyed by a
        // row's parent that is no grid.
        for (FullGrid fullGrid : fullGridMap.values()) {
            if ((grid = mapItems.get(fullGrid.gridId)) == null) {
                continue;
            }
            for (String rowId : fullGrid.rowIds) {
                if ((cellSet = fullGrid.cellsMap.get(rowId)) != null) {
                    // 格子数目不一致，则需要调整
                    if (cellSet.size() == fullGrid.colSize) {
                        continue;
                    }
                    // An equal count is taken as complete without checking indices. Otherwise each
                    // missing index is filled: colSize 3 with cells {0,2} adds a cell at index 1.
                    for (int i = 0; i < fullGrid.colSize; i++) {
                        if (!cellSet.contains(i)) {
                            fillCell(items, mapItems, rowId, grid, i);
                        }
                    }
                } else {
                    // A row that owns no cells receives a full row of new cells, indices 0 to
                    // colSize minus 1.
                    for (int i = 0; i < fullGrid.colSize; i++) {
                        fillCell(items, mapItems, rowId, grid, i);
                    }
                }
            }
        }
        // Cleared because the map is a per-call working structure.
        fullGridMap.clear();
    }

    // 负责grid创建fullGrid和补冲cell与cellmap
    private void buildFullGridMap(Map<String, BaseControl<?>> mapItems, Map<String, FullGrid> fullGridMap, BaseControl baseControl, String id, String parentId, int index) {
        // Builds FullGrid entries on demand, so rows, columns and cells may arrive before their
        // grid in the item list.
        FullGrid fullGrid;
        BaseControl parentControl;
        if (baseControl instanceof LayoutCell
                && index >= 0) {
            if ((parentControl = mapItems.get(parentId)) == null) {
                return;
            }
            // A cell's grid is its row's parent; a cell with a negative index or an unknown row is
            // not counted.
            fullGrid = getFullGrid(fullGridMap, parentControl.getParentId());
            Set<Integer> cells;
            if ((cells = fullGrid.cellsMap.get(parentId)) == null) {
                cells = new HashSet<>();
            }
            cells.add(index);
            fullGrid.cellsMap.put(parentId, cells);

        } else if (baseControl instanceof LayoutColumn) {
            // Each column child adds one to its grid's column count.
            fullGrid = getFullGrid(fullGridMap, parentId);
            fullGrid.colSize++;
        } else if (baseControl instanceof DataRow
                || baseControl instanceof LayoutRow) {
            // A row is listed under its parent grid even when it owns no cells, which lets
            // fillFullGrid give it a full row.
            fullGrid = getFullGrid(fullGridMap, parentId);
            fullGrid.rowIds.add(id);
        } else if (baseControl instanceof DataGrid
                || baseControl instanceof LayoutGrid) {
            // Fixes the grid id on the entry, even if the entry was created earlier by a row or
            // column.
            fullGrid = getFullGrid(fullGridMap, id);
            fullGrid.gridId = id;
            fullGridMap.put(id, fullGrid);
        }
    }

    // 填充单元格
    private void fillCell(List<BaseControl<?>> items, Map<String, BaseControl<?>> mapItems, String rowId, BaseControl grid, int i) {
        // Every filled cell gets a 1px solid black border on all four sides.
        Style style = new Style();
        Border border = new Border();
        border.setTop("1px_solid_#000000");
        border.setBottom("1px_solid_#000000");
        border.setLeft("1px_solid_#000000");
        border.setRight("1px_solid_#000000");
        style.setBorder(border);
        LayoutCell cell = null;
        // The cell type follows the grid type; a grid that is neither a DataGrid nor a LayoutGrid
        // gets no cell.
        if (grid instanceof DataGrid) {
            cell = new DataCell();
            cell.setId(Uuid8.generateShortUuid());
            cell.setKey("datacell_" + i);
        } else if (grid instanceof LayoutGrid) {
            cell = new LayoutCell();
            cell.setKey("layoutcell_" + i);
        }
        // The id set here replaces any earlier one, and the cell is registered in both items and
        // mapItems so later steps and the conversion loop see it.
        if (cell != null) {
            cell.setId(Uuid8.generateShortUuid());
            cell.setParentId(rowId);
            cell.setIndex(i);
            cell.setStyle(style);
            items.add(cell);
            mapItems.put(cell.getId(), cell);
        }
    }

    /**
     * Returns the entry for the id, creating and storing an empty one on first use.
     */
    private FullGrid getFullGrid(Map<String, FullGrid> fullGridMap, String gridId) {
        FullGrid fullGrid;
        if ((fullGrid = fullGridMap.get(gridId)) == null) {
            fullGrid = new FullGrid();
            fullGrid.gridId = gridId;
            fullGridMap.put(fullGrid.gridId, fullGrid);
        }
        return fullGrid;
    }

    private boolean isUpdate(Object control) {
        // Barcode and Image controls are never folded into a data cell.
        if (control instanceof Barcode) {
            return false;
        }
        if (control instanceof Image) {
            return false;
        }
        if (control instanceof Label) {
        }
        return true;
    }

    /***
     重建datagrid类型的预置信息
     */
    private void resetDataGridCell(DataCell dataCell, BaseControl baseControl) {
        // Moves binding, font, alignment and format onto the cell so the cell alone renders the
        // content of the skipped inner control.
        dataCell.setDataSource(baseControl.getDataSource());
        dataCell.setBindField(baseControl.getBindField());
        dataCell.setBackColor(baseControl.getBackColor());
        dataCell.setBindType(baseControl.getBindType());
        dataCell.setBold(baseControl.isBold());
        dataCell.setFontName(baseControl.getFontName());
        dataCell.setName(baseControl.getName());
        dataCell.setFontSize(baseControl.getFontSize());
        dataCell.setBindText(baseControl.getBindText());
        dataCell.setShrink(baseControl.isShrink());
        dataCell.setUnderLine(baseControl.isUnderLine());
        dataCell.setWrapText(baseControl.isWrapText());
        dataCell.setItalic(baseControl.isItalic());
        dataCell.setHorAlignment(baseControl.getHorAlignment());
        dataCell.setVerAlignment(baseControl.getVerAlignment());
        // An Amount is kept whole as JSON in the cell's pre-script; a Text passes on its
        // character-division settings.
        if (baseControl instanceof Amount) {
            Amount amount = (Amount) baseControl;
            dataCell.setPreScript(JSONObject.toJSONString(amount));
        } else if (baseControl instanceof Text) {
            Text text = (Text) baseControl;
            dataCell.setDivideModel(text.isDivideModel());
            dataCell.setDivideCharNums(text.getDivideCharNums());
            dataCell.setShowDivideLine(text.isShowDivideLine());
        }
        dataCell.setFormat(baseControl.getFormat());
    }

    /**
     * grid背景颜色处理(子类的背景色未指定时设置为grid本身的背景色)
     *
     * @param baseGrid
     */
    private void fixGridBackColor(BaseGrid baseGrid) {
        // Only one level below each container child of the grid is filled, and only where no
        // colour is set. transformControl calls this only when the grid itself has a background
        // colour.
        List<BaseControl<?>> controls = baseGrid.get();
        for (BaseControl baseControl : controls) {
            if (baseControl instanceof BaseContainer) {
                BaseContainer baseContainer = (BaseContainer) baseControl;
                List<BaseControl<?>> baseControls = baseContainer.get();
                if (baseControls.size() > 0) {
                    for (BaseControl cellControl : baseControls) {
                        if (cellControl.getBackColor() == null) {
                            cellControl.setBackColor(baseGrid.getBackColor());
                        }
                    }
                }
            }
        }
    }

    /**
     * 根据需求对control属性进行再处理
     *
     * @param control
     */
    private void fixControl(Control control) {
        // Converted statistic rows of a layout grid get the localized "合计行" name.
        if (control instanceof LayoutGridRow) {
            LayoutGridRow layoutGridRow = (LayoutGridRow) control;
            if ("Statistic".equals(layoutGridRow.getRowType())) {
                layoutGridRow.setName(new LocaleValue(ResManager.loadKDString("合计行", "MetaTransformer_8", "bos-print-business")));
            }
        }

    }

    /**
     * 加载ctx
     *
     * @param source
     * @param ctx
     */
    private void setDataBaseInfo(PrintMetadata source, Map ctx) {
        // Stores the main entity's number; initNewMeta compares related data-source forms against
        // it.
        ctx.put("dataBaseInfo", loadMainDs(source.getEntityId()));
    }

    /**
     * 控件子项换行设置
     *
     * @param baseControl
     */
    private void setTranfromRow(BaseControl baseControl) {
        // The script field of each child is set to "WrapLine" for rows that adjust height
        // automatically.
        if (baseControl instanceof LayoutRow) {
            LayoutRow layoutRow = (LayoutRow) baseControl;
            LocaleString localeString = layoutRow.getHeight();
            Float h = ConversionUtils.getNumByLocaleString(localeString);
            if (h < 3.0F) {
            }
            if (layoutRow.isAutoAdjustHeight()) {
                setCellTextOverFlowByRow(layoutRow.get(), "WrapLine");
            }
        } else {
            // Callers pass only LayoutRow or DataRow, so this cast holds for the non-layout case.
            DataRow dataRow = (DataRow) baseControl;
            if (dataRow.isAutoAdjustHeight()) {
                setCellTextOverFlowByRow(dataRow.get(), "WrapLine");
            }
        }
    }

    private void setCellTextOverFlowByRow(List<BaseControl<?>> list,
                                          String textOverFlow) {
        // Applies the value to every direct child, whatever its type.
        for (BaseControl baseControl : list) {
            baseControl.setScript(textOverFlow);
        }
    }

    /**
     * 设置grid相关信息到ctx
     *
     * @param baseGrid
     * @param ctx
     */
    private void setGridInfo(BaseGrid baseGrid, Map ctx) {
        // Stored under the grid's own id, so converters can find the grid's last row by grid id.
        List<BaseControl<?>> baseControls = baseGrid.get();
        ctx.put(baseGrid.getId(), findLastRow(baseControls));
    }

    private BaseControl findLastRow(List<BaseControl<?>> baseControls) {
        // Keeps only row children, orders them with ConversionUtils.sortControls, and returns the
        // last one. An empty list throws IndexOutOfBoundsException.
        List<BaseControl<?>> rowList = baseControls.stream()
                .filter(s -> (s instanceof DataRow || s instanceof LayoutRow))
                .collect(Collectors.toList());
        ConversionUtils.sortControls(rowList);
        return rowList.get(rowList.size() - 1);
    }


    /**
     * 转换主入口
     *
     * @param source
     * @param result
     * @return
     */
    @Override
    public MetaUpdateResult transform(String newTplId, PrintMetadata source,
                                      kd.bos.print.api.metedata.PrintMetadata result) {
        // Must run first: it creates the context, its "error" list and "dataBaseInfo" that
        // initNewMeta relies on.
        Map ctx = transformControl(newTplId, source, result);
        initNewMeta(source, result, ctx);
        // The paper takes the key the result received from the bean copy in initNewMeta.
        Paper paper = (Paper) transformPaper(source, result).getTarget();
        paper.setKey(result.getKey());
        result.setPaper(paper);

        // Holds the converted controls in item order; all of them go onto a single page.
        List<ConvertResult<Control>> transformControls = (List<ConvertResult<Control>>) ctx
                .get("pages");
        List<List<Control>> pages = new ArrayList<>();
        List<Control> controlList = new ArrayList<>(
                transformControls.size());

        for (ConvertResult<Control> convertResult : transformControls) {
            Control control = convertResult.getTarget();
            controlList.add(control);
        }

        pages.add(controlList);
        result.setPages(pages);

        return metaUpdateResultHandler(source,
                transformControls, ctx);
    }

    private MetaUpdateResult metaUpdateResultHandler(PrintMetadata source,
                                                     List<ConvertResult<Control>> convertResults, Map ctx) {

        // Template id, code and name come from the legacy template; the score and analysis come
        // from setCompatibilityAndDesc.
        MetaUpdateResult metaUpdateResult = new MetaUpdateResult();

        metaUpdateResult.setTplId(source.getId());
        metaUpdateResult.setTplCode(source.getRootAp().getKey());
        metaUpdateResult.setTplName(source.getRootAp().getName());
        setCompatibilityAndDesc(metaUpdateResult, convertResults, ctx);
        return metaUpdateResult;
    }

    /**
     * 计算兼容度、转换率并生成差异说明
     *
     * @param metaUpdateResult
     * @param convertResults
     * @param ctx
     */
    private void setCompatibilityAndDesc(MetaUpdateResult metaUpdateResult, List<ConvertResult<Control>> convertResults,
                                         Map ctx) {
        // Collects template-wide errors from the context and per-control errors from the results
        // into the report, then derives the score. Example: weights 0 and 1 plus a plugin give 6;
        // 10 results with 2 failing give 100-6-2=92, score 0.92, rate 8/10=0.80.
        StringBuilder desc = new StringBuilder();
        MetaUpdatReport metaUpdatReport = (MetaUpdatReport) ctx.get("report");

        metaUpdateResult.setMetaUpdatReport(metaUpdatReport);
        double papaerError = 0;
        double tplError = 0;

        int controlError = 0;
        HashMap<String, List<ConversionException>> fixTips = metaUpdatReport.getFixTips();

        List<ConversionException> conversionExceptions = (List<ConversionException>) ctx.get("error");

        // 先对模板异常进行评级：自定义数据源或插件计5分，其余按权重累加
        for (ConversionException conversionException : conversionExceptions) {
            // Each message is appended to the difference text followed by ';'.
            desc.append(conversionException.getMessage()).append(';');
            // Errors named as custom data source or plugin are not summed by weight; any number of
            // them counts a flat 5 instead.
            if (!ResManager.loadKDString("自定义数据源", "MetaTransformer_0", "bos-print-business").equals(conversionException.getName()) && !ResManager.loadKDString("存在插件", "MetaTransformer_3", "bos-print-business").equals(conversionException.getName())) {

                papaerError = papaerError + conversionException.getWeight();
            } else {
                tplError = 5;
            }
        }

        papaerError += tplError;

        // A control with any errors counts once toward controlError, however many errors it has;
        // each error is filed under fixTips by its own type.
        for (ConvertResult<Control> convertResult : convertResults) {
            Control control = convertResult.getTarget();
            List<ConversionException> errors = convertResult.getErrors();
            if (errors.size() > 0) {
                desc.append(control).append(':');
                StringBuilder controlName = new StringBuilder();
                controlName.append(control.getName().getLocaleValue()).append('-').append(control.getKey()).append(':');
                controlError++;
                for (ConversionException conversionException : errors) {
                    // fixTips must already hold a list for each type used, such as "error" and
                    // "manual"; a missing type throws a NullPointerException at the add below.
                    List<ConversionException> list = fixTips.get(conversionException.getConversionExceptionType());
                    controlName.append(conversionException.getMessage()).append(';');
                    list.add(conversionException);
                    desc.append(conversionException.getName()).append(";");
                }
            }
        }
        // The plugin error is already in the report's error list, so it is not added twice.
        conversionExceptions.removeAll(fixTips.get("error"));
        // Template-wide errors all go under "error", whatever their own type.
        fixTips.get("error").addAll(conversionExceptions);

        BigDecimal oneH = new BigDecimal(100);

        // Each failing control takes one point off 100. The total is clamped at 0 and divided by
        // 100 to two decimals, HALF_UP, so 120 points lost gives 0.00.
        double totalValue = 100 - papaerError - controlError;
        BigDecimal total = BigDecimal.valueOf(totalValue < 0 ? 0 : totalValue);
        BigDecimal compatibility = total
                .divide(oneH, 2, RoundingMode.HALF_UP);
        BigDecimal rate;
        // With no converted controls the rate is 1; otherwise it is successful results over all
        // results, rounded to two decimals.
        if (convertResults.size() == 0) {
            rate = BigDecimal.ONE;
        } else {
            rate = (new BigDecimal(convertResults.size() - controlError))
                    .divide(new BigDecimal(convertResults.size()), 2,
                            RoundingMode.HALF_UP);
        }
        StringBuilder totals = new StringBuilder(ResManager.loadKDString("目前控件转换率为： ", "MetaTransformer_17", "bos-print-business"));

        //画布控件+主控件
        metaUpdatReport.setControlsNum(convertResults.size() + 1);
        // Replaces the counts initNewMeta set for a plugin; the total is the results plus one for
        // the paper.
        metaUpdatReport.setErrorControlsNum(controlError);
        // Text reads, for example, "8/10=0.80" after the localized prefix.
        totals.append(convertResults.size() - controlError).append('/').append(convertResults.size()).append('=')
                .append(rate);

        // The same difference text serves as both the analysis and the report's general remark.
        metaUpdatReport.setScore(compatibility.toString());
        metaUpdatReport.setConversionRate(totals.toString());
        metaUpdateResult.setCompatibility(compatibility);
        metaUpdateResult.setDifferenceAnalysis(desc.toString());
        metaUpdatReport.setGeneralRemark(desc.toString());

    }

    private String loadMainDs(String entityId) {
        // Resolves the entity id to its number through metadata lookup.
        return MetadataDao.getNumberById(entityId);
    }

    /**
     * 修补表格中包含表格的情况
     *
     * @param source
     * @param innerGrid
     */
    private void fixInnerGrid(PrintMetadata source, BaseGrid innerGrid) {
        String pid = innerGrid.getParentId();
        source.getItem(pid);
        // The parent's absolute position plus the grid's own offset gives its paper position:
        // parent at (20,30) and grid at (5,2) gives "25.0mm" and "32.0mm".
        Coordinate coordinate = findXY(source, innerGrid.getParentId(), 0);
        Float x = ConversionUtils.getNumByLocaleString(innerGrid.getX());
        Float y = ConversionUtils.getNumByLocaleString(innerGrid.getY());
        innerGrid.setX(new LocaleString((coordinate.getX() + x) + "mm"));
        innerGrid.setY(new LocaleString((coordinate.getY() + y) + "mm"));
        // subgrid 的情况
        if (!(innerGrid instanceof SubDataGrid)) {
            // transformControl never sends a SubDataGrid here, so from that caller the grid is
            // always moved onto the paper.
            innerGrid.setParentId(source.getRootAp().getId());
        }

    }

    /**
     * 获取控件绝对坐标
     *
     * @param pid
     * @return
     */
    private Coordinate findXY(PrintMetadata source, String pid, int depth) {

        // Depth guards the walk up the parent chain; beyond 200 steps the walk stops and returns
        // -1, -1.
        depth++;
        BaseControl baseControl = source.getItem(pid);
        String apId = source.getRootAp().getId();
        String x = baseControl.getX().getLocaleValue();
        String y = baseControl.getY().getLocaleValue();
        if (depth > 200) {
            Coordinate realCoordinate = new Coordinate();
            realCoordinate.setX(-1f);
            realCoordinate.setY(-1f);
            return realCoordinate;
        } else {
            // A control placed directly on the paper supplies its own x and y as the absolute
            // position.
            if (apId.equals(baseControl.getParentId())) {
                Coordinate realCoordinate = new Coordinate();
                realCoordinate.setX(ConversionUtils.getNumByString(x));
                realCoordinate.setY(ConversionUtils.getNumByString(y));
                return realCoordinate;
            }
        }

        // Other controls take their parent's absolute position. A grid or row below the paper adds
        // nothing of its own; a cell adds its offset inside its grid.
        Coordinate realCoordinate = findXY(source, baseControl.getParentId(), depth);
        Coordinate relativeCoordinate;
        // Example: grid at (10,10), columns 0 and 1 of widths 15 and 20, row 0 of height 8; the
        // cell at row 1, index 2 gets (10+35, 10+8) = (45,18).
        if (baseControl instanceof LayoutCell) {
            relativeCoordinate = findrelativeXY(source, source.getItem(baseControl.getParentId()),
                    baseControl.getIndex());
            realCoordinate.setX(realCoordinate.getX() + relativeCoordinate.getX());
            realCoordinate.setY(realCoordinate.getY() + relativeCoordinate.getY());
        }
        return realCoordinate;

    }

    /**
     * 计算单元格在表格内的相对坐标
     *
     * @param baseControl 单元格所在行
     * @param index 单元格列序号
     * @return
     */
    private Coordinate findrelativeXY(PrintMetadata source, BaseControl baseControl, int index) {
        // The row's parent is taken as the grid; any other parent type fails the cast.
        BaseGrid grid = (BaseGrid) source.getItem(baseControl.getParentId());
        List<BaseControl<?>> controls = grid.get();
        Coordinate coordinate = new Coordinate();
        Float relativeX = 0f;
        Float relativeY = 0f;
        LayoutColumn col;
        LayoutRow row;
        // Sums widths of columns whose index is below the cell index, and heights of layout and
        // data rows whose index is below the row's index.
        for (BaseControl control : controls) {
            if (control instanceof LayoutColumn) {
                col = (LayoutColumn) control;
                if (control.getIndex() < index) {
                    relativeX = relativeX + ConversionUtils.getNumByLocaleString(col.getWidth());
                }
            }
            if (control instanceof LayoutRow) {
                row = (LayoutRow) control;
                if (control.getIndex() < baseControl.getIndex()) {
                    relativeY = relativeY + ConversionUtils.getNumByLocaleString(row.getHeight());
                }
            }
            if (control instanceof DataRow) {
                DataRow dataRow = (DataRow) control;
                if (control.getIndex() < baseControl.getIndex()) {
                    relativeY = relativeY + ConversionUtils.getNumByLocaleString(dataRow.getHeight());
                }
            }
        }
        coordinate.setX(relativeX);
        coordinate.setY(relativeY);
        return coordinate;

    }

}
