/*
 * Loads, parses, merges and converts print template metadata by delegating to MetadataUtil, and
 * adds a validation pass that runs only when the Map overload of parseMetadata gets a non-blank
 * language. Validation checks the template key and name, then walks each page's controls in order,
 * throwing KDBizException at the first problem. A key set is shared across all pages, while the
 * vertical extents and grid bookkeeping maps are rebuilt for each page. getDsSet supplies the data
 * source keys that controls and formula fields must refer to, and checkGridAndSubGrid compares
 * title and total rows between grids and their right-side sub grids.
 */
package kd.bos.print.business.metedata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.print.api.metedata.DesignerMetadata;
import kd.bos.print.api.metedata.LocaleValue;
import kd.bos.print.api.metedata.MetadataUtil;
import kd.bos.print.api.metedata.PrintMetadata;
import kd.bos.print.api.metedata.control.BaseControl;
import kd.bos.print.api.metedata.control.BaseDsControl;
import kd.bos.print.api.metedata.control.Control;
import kd.bos.print.api.metedata.control.HeaderFooter;
import kd.bos.print.api.metedata.control.Image;
import kd.bos.print.api.metedata.control.Paper;
import kd.bos.print.api.metedata.control.Text;
import kd.bos.print.api.metedata.control.grid.datagrid.DataGrid;
import kd.bos.print.api.metedata.control.grid.datagrid.DataGridRow;
import kd.bos.print.api.metedata.control.grid.datagrid.SubDataGrid;
import kd.bos.print.api.metedata.control.grid.layoutgrid.LayoutGridRow;
import kd.bos.print.business.designer.datasource.DsType;
import kd.bos.print.business.designer.plugin.NumberCheckUtils;

public class PrintMetadataUtil {

	private static final String PRINT_METEDATA = "bos_print_meta";
	/**
	 * Resource project passed with each ResManager.loadKDString call in this class.
	 */
	private static final String PROJECT_NAME = "bos-print-business";

	public static PrintMetadata getPrintMetadata(String tplid) {
		return MetadataUtil.getMetadata(tplid);
	}

	public static PrintMetadata parseMetadata(String metadataStr, String lang) {
		return MetadataUtil.parseMetadata(metadataStr, lang);
	}

	/**
	 * Both String overloads hand over to MetadataUtil without calling validate.
	 */
	public static PrintMetadata parseMetadata(String metadataStr) {
		return parseMetadata(metadataStr, null);
	}

	/*
	 * 根据语言解析元数据
	 * @lang：语言，非空时校验元数据
	 */
	public static PrintMetadata parseMetadata(Map metadataMap, String lang) {
		// Parsing comes first; validate then throws on the first rule the parsed template breaks.
		PrintMetadata metadata = MetadataUtil.parseMetadata(metadataMap, lang);

		if (StringUtils.isNotBlank(lang)) {
			validate(metadata, lang);
		}
		return metadata;
	}

	public static void mergeLocaleDataMap(PrintMetadata metadata, Map<String, Map<String, Object>> localValueMap) {
		// An empty locale map returns early without calling MetadataUtil.
		if (CollectionUtils.isEmpty(localValueMap)) {
			return;
		}
		MetadataUtil.mergeLocaleDataMap(metadata, localValueMap);
	}

	private static void validate(PrintMetadata metadata, String lang) {
		Paper paper = metadata.getPaper();
		// 模板编码校验
		if (StringUtils.isBlank(metadata.getKey())) {
			throw new KDBizException(ResManager.loadKDString("模板编码不允许为空，请检查。", "PrintMetadataUtil_0", PROJECT_NAME));
		}
		Tuple<Boolean, String> checkResult = NumberCheckUtils.validate(metadata.getKey());
		if (!checkResult.item1) {
			// The message produced by NumberCheckUtils is used as the resource text itself.
			throw new KDBizException(ResManager.loadKDString(checkResult.item2, "PrintMetadataUtil_10", PROJECT_NAME));
		}
		// 模板名称校验
		if (StringUtils.isBlank((CharSequence) metadata.getName().get(lang))) {
			throw new KDBizException(ResManager.loadKDString("模板名称不允许为空，请检查。", "PrintMetadataUtil_1", PROJECT_NAME));
		}
		// 页眉页脚校验
		// 1.页眉页脚高度不能大于纸张高度
		// 2.内容区不能压页眉页脚
		String paperId = paper.getId();
		float printY1 = 0f;
		// The printable band runs from 0 to the paper height minus the top and bottom margins,
		// e.g. height 297, margins 10 and 10 give printY2 = 277.
		float printY2 = paper.getHeight().floatValue() - paper.getMarginTop().floatValue() - paper.getMarginBottom().floatValue();
		List<List<Control>> pages = metadata.getPages();
		Set<String> dsSet = getDsSet(metadata);
		// Created outside the page loop, so control keys must be unique across the whole template,
		// not just within one page.
		Set<String> keySet = new HashSet<String>();
		for (List<Control> page : pages) {
			// Per-page header and footer heights default to 0; minY1 and maxY2 stay null until a
			// non-header/footer control placed on the paper is seen.
			Float headHeight = Float.valueOf(0);
			Float footerHeight = Float.valueOf(0);
			Float minY1 = null;
			Float maxY2 = null;

			// dataGrid maps the id of a grid that has sub grids to a record of which row kinds it
			// holds; gridMap maps a right-side sub grid id to its parent grid id.
			Map<String, Object> dataGrid = new HashMap<>(16);
			Map<String, String> gridMap = new HashMap<>(16);
			for (Control control : page) {
				//控件标识唯一性校验，标识不允许为空
				String key = control.getKey();
				if (StringUtils.isBlank(key)) {
					throw new KDBizException(
							ResManager.loadKDString("标识不允许为空，请检查。", "PrintMetadataUtil_2", PROJECT_NAME));
				}
				if (keySet.contains(key)) {
					throw new KDBizException(String.format(
							ResManager.loadKDString("标识不允许重复【%s】，请检查。", "PrintMetadataUtil_3", PROJECT_NAME), key));
				}
				// Only controls placed directly on the paper are checked against the page bounds
				// and the header or footer. One without Y or height skips only this check.
				paperBounds:
				if (control instanceof BaseControl && paperId.equals(control.getParentId())) {
					BaseControl baseControl = (BaseControl) control;
					LocaleValue<Number> y = baseControl.getY();
					LocaleValue<Number> height = baseControl.getHeight();
					if (y == null || height == null) {
						break paperBounds;
					}
					Number yLocaleValue = y.getLocaleValue();
					Number heightLocaleValue = height.getLocaleValue();
					if (yLocaleValue == null || heightLocaleValue == null) {
						break paperBounds;
					}
					float cY1 = yLocaleValue.floatValue();
					float cY2 = cY1 + heightLocaleValue.floatValue();
					// 先校验是否有控件超出页面打印边界
					if (cY1 < printY1 || cY2 > printY2) {
						throw new KDBizException(ResManager.loadKDString("控件溢出画布可打印区域，请调整模板。",
								"PrintMetadataUtil_4", PROJECT_NAME));
					}
					if (baseControl instanceof HeaderFooter) {
						// Any HeaderFooter whose type is not "Header" counts as the footer; a
						// later one on the same page overwrites the earlier height.
						if ("Header".equals(baseControl.getType())) {
							headHeight = heightLocaleValue.floatValue();
						} else {
							footerHeight = heightLocaleValue.floatValue();
						}
					} else {
						// Track the topmost start and bottommost end of content controls for the
						// header/footer overlap check after the page.
						if (minY1 == null || cY1 < minY1) {
							minY1 = cY1;
						}
						if (maxY2 == null || cY2 > maxY2) {
							maxY2 = cY2;
						}
					}
				}
				// Because the branches below form an else-if chain, the SubDataGrid, DataGrid and
				// LayoutGridRow handling is reached only for controls that are not BaseDsControl.
				if (control instanceof BaseDsControl) {
					BaseDsControl dsControl = (BaseDsControl) control;
					String dataSource = dsControl.getDataSource();
					// 校验非空白数据源是否还存在
					if (StringUtils.isNotBlank(dataSource)) {
						if (!DsType.Sys.getCode().equals(dsControl.getDsType())) {
							// Only the part before the first dot names the data source, e.g.
							// "form.entry" gives "form", which must be in dsSet.
							String[] arr = dataSource.split("\\.");
							String dsKey = arr[0];
							if (!dsSet.contains(dsKey)) {
								// The error names the field by its bind text, falling back to a
								// Text control's view text when that is blank.
								String viewText = (String) dsControl.getBindText().getLocaleValue();
								if(StringUtils.isBlank(viewText) && dsControl instanceof Text){
									viewText = ((Text)dsControl).getViewText();
								}
								throw new KDBizException(String.format(
										ResManager.loadKDString("字段【%s】的数据源不存在，请检查。", "PrintMetadataUtil_5", PROJECT_NAME),
										viewText));
							}
						}
					}
					//公式中的字段校验【数据源存在，字段没有被删除】
					if (DsType.FORMULA.getCode().equals(dsControl.getDsType())) {
						List<Object> formulaData = dsControl.getFormulaData();
						// Each Map entry carries dataSource, bindField, dsType and formulaName;
						// entries that are not Maps are skipped.
						for (Object object : formulaData) {
							if (!(object instanceof Map)) {
								continue;
							}
							String ds = (String) ((Map) object).get("dataSource");
							String bf = (String) ((Map) object).get("bindField");
							String dt = (String) ((Map) object).get("dsType");
							String bfName = (String) ((Map) object).get("formulaName");
							// The system data source marker skips only the existence check; the
							// field check below still runs on the entry.
							if ("$DsKey=[System]".equals(ds)) {
								// 系统数据源不校验
							} else if (StringUtils.isNotBlank(ds)) {
								if (!dsSet.contains(ds.split("\\.")[0])) {
									throw new KDBizException(String.format(ResManager.loadKDString("公式中字段【%s】的数据源不存在，请检查。", "PrintMetadataUtil_12", PROJECT_NAME), bfName));
								}
							}
							// Only the first segment of the bind field is looked up, e.g.
							// "price.name" becomes "price".
							bf = bf.split("\\.")[0];
							if(DsType.Main.getCode().equals(dt)) {
								// Main fields are looked up on the entity type named by the whole
								// data source string.
								IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(ds);
								IDataEntityProperty findProperty = dataEntityType.findProperty(bf);
								if(null == findProperty) {
									throw new KDBizException(String.format(ResManager.loadKDString("公式中【%s】字段已被删除。", "PrintMetadataUtil_9", PROJECT_NAME), bfName));
								}
							}else if(DsType.Entry.getCode().equals(dt) || DsType.Subentry.getCode().equals(dt)) {
								// Entry and sub-entry fields are looked up on the entity named by
								// the first data source segment; the "seq" field is not looked up.
								String[] dsArray = ds.split("\\.");
								if(!bf.equals("seq")) {
									IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(dsArray[0]);
									IDataEntityProperty findProperty = dataEntityType.findProperty(bf);
									if(null == findProperty) {
										throw new KDBizException(String.format(ResManager.loadKDString("公式中【%s】字段已被删除。", "PrintMetadataUtil_9", PROJECT_NAME), bfName));
									}
								}	
							}
						}
					}
					// 按字段合并时查找所属数据表格
					if ((control instanceof DataGridRow)) {
						DataGrid dg = null;
						DataGridRow dataGridRow = (DataGridRow) control;
						// 校验表格
						String mergeByField = dataGridRow.getMergeByField();
						String mergeSummaryField = dataGridRow.getMergeSummaryField();
						if (StringUtils.isNotBlank(mergeByField)) {
							for (Control c : page) {
								if (dataGridRow.getParentId().equals(c.getId())) {
									dg = (DataGrid) c;
									break;
								}
							}
						}
					}
				} else if (control instanceof SubDataGrid) {
					// A right-side sub grid is registered only if its parent grid was already met
					// on this page, so the parent must come before it in the page list; a later
					// sub grid replaces the earlier subGrid record.
					String parentGridId = ((SubDataGrid) control).getParentGridId();
					String direction = ((SubDataGrid) control).getSubGridDirection();
					// 左侧子表不做 子表格合并
					if("right".equals(direction)) {
						if (dataGrid.containsKey(parentGridId)) {
							gridMap.put(control.getId(), parentGridId);
							Map<String, Object> value = (Map<String, Object>) dataGrid.get(parentGridId);
							Map<String, Object> subGird = new HashMap<>(16);
							subGird.put("subGirdId", control.getId());
							value.put("subGrid", subGird);
						}
					}
				} else if (control instanceof DataGrid) {
					// Only grids that have sub grids are tracked, so grids without them never
					// reach checkGridAndSubGrid.
					List<String> subGridId = ((DataGrid) control).getSubGridId();
					if (!CollectionUtils.isEmpty(subGridId)) {
						Map<String, Object> value = new HashMap<>(16);
						value.put("girdId", control.getId());
						dataGrid.put(control.getId(), value);
					}
				} else if (control instanceof LayoutGridRow) {
					// Normal rows mark a title row and Statistic rows a total row; other row types
					// are ignored.
					String rowType = null;
					if ("Normal".equals(((LayoutGridRow) control).getRowType())) {
						rowType = "normalRow";
					} else if ("Statistic".equals(((LayoutGridRow) control).getRowType())) {
						rowType = "statisticRow";
					}
					String parentId = control.getParentId();
					// A row directly under a tracked grid marks that grid; a row under a
					// registered sub grid marks the sub grid record inside its parent's entry.
					if (dataGrid.containsKey(parentId) && rowType != null) {
						Map<String, Object> value = (Map<String, Object>) dataGrid.get(parentId);
						value.put(rowType, true);
					} else if (gridMap.containsKey(parentId) && rowType != null) {
						String parentGridId = gridMap.get(parentId);
						if (dataGrid.containsKey(parentGridId)) {
							Map<String, Object> value = (Map<String, Object>) dataGrid.get(parentGridId);
							Map<String, Object> subGrid = (Map<String, Object>) value.get("subGrid");
							subGrid.put(rowType, true);
						}
					}
				}
				// The key is recorded only after all checks on this control pass.
				keySet.add(key);
			}
			// Grid and sub grid rows are compared once the whole page has been read, since rows
			// and grids can appear in any order after their parents.
			Tuple<Boolean, String> result = checkGridAndSubGrid(dataGrid);
			if (!result.item1) {
				throw new KDBizException(result.item2);
			}
			if (minY1 != null && maxY2 != null) {
				// Content must start at or below the header height and end by printY2 minus the
				// footer height, e.g. 277 - 20 = 257.
				if (minY1 < headHeight || maxY2 > printY2 - footerHeight) {
					throw new KDBizException(ResManager.loadKDString("内容区控件溢出至页眉或页脚，请调整模板。",
							"PrintMetadataUtil_6", PROJECT_NAME));
				}
			}
		}
	}

	/**
	 * Known data source keys are the form id, the formId of each entry in the refDs JSON list, and
	 * the key of each entry in the customDs JSON list.
	 */
	private static Set<String> getDsSet(PrintMetadata metadata) {
		Set<String> dsSets = new HashSet<>();
		dsSets.add(metadata.getFormId());

		Map<String, Map> refMap = null;
		// 关联数据源
		String refDs = metadata.getRefDs();
		if (StringUtils.isNotBlank(refDs)) {
			List<Map> resList = (List<Map>) SerializationUtils.fromJsonString(refDs, List.class);
			for (Map refItem : resList) {
				dsSets.add((String) refItem.get("formId"));
			}
		}
		// 自定义数据源
		String customDs = metadata.getCustomDs();
		if (StringUtils.isNotBlank(customDs)) {
			List<Map> customList = (List<Map>) SerializationUtils.fromJsonString(customDs, List.class);
			for (Map customItem : customList) {
				dsSets.add((String) customItem.get("key"));
			}
		}
		return dsSets;
	}

	public static PrintMetadata parseMetadata(Map metadataMap) {
		return MetadataUtil.parseMetadata(metadataMap, null);
	}

	public static Map<String, LocaleValue> mergeMetedata(PrintMetadata printMetadata,
			Map<String, Map<String, Object>> localeValueMap, String lang) {
		return MetadataUtil.mergeMetedata(printMetadata, localeValueMap, lang);
	}

	/**
	 * Collects the paper background image resource id and the bind field of each Image bound as
	 * "upload"; blank values are skipped and repeats are kept.
	 */
	public static List<String> getResIds(PrintMetadata metadata) {
		List<String> rcList = new ArrayList<>(4);

		Paper paper = metadata.getPaper();
		String bgImgRcId = paper.getBgImgRcId();
		if (StringUtils.isNotBlank(bgImgRcId)) {
			rcList.add(bgImgRcId);
		}
		List<List<Control>> pages = metadata.getPages();
		for (List<Control> page : pages) {
			for (Control control : page) {
				if (!(control instanceof Image)) {
					continue;
				}
				Image image = (Image) control;
				if (!"upload".equals(image.getBindType())) {
					continue;
				}
				String bindField = image.getBindField();
				if (StringUtils.isNotBlank(bindField)) {
					rcList.add(bindField);
				}
			}
		}
		return rcList;
	}

	/**
	 * After conversion the language is written into the designer's paper map, plus the
	 * fixed-language flag and value when the template has a fixed language.
	 */
	public static DesignerMetadata toDesignerMetadata(PrintMetadata printMetadata, String lang) {
		DesignerMetadata meta = MetadataUtil.toDesignerMetadata(printMetadata, lang);

		Map paper = (Map) meta.getMetadata().get("paper");
		paper.put("language", lang);
		if(StringUtils.isNotEmpty(printMetadata.getFixedLang())) {
			paper.put("fixedLangMode", true);
			paper.put("fixedLang", printMetadata.getFixedLang());
		}
		return meta;
	}

	/**
	 * Returns the first mismatch found: tipOne when the parent grid has a title or total row its
	 * sub grid lacks, tipTwo when the sub grid has one the parent lacks. Example: parent has
	 * normalRow, sub grid has none, giving tipOne. Entries without a subGrid are skipped, and
	 * HashMap order decides which mismatch is reported when there are several.
	 */
	private static Tuple<Boolean, String> checkGridAndSubGrid(Map<String, Object> data) {
		if (data.isEmpty()) {
			return new Tuple<>(true, "");
		}
		String tipOne = ResManager.loadKDString(
				"操作失败，数据表格添加标题行（或合计行）时，子数据表格也需添加标题行（或合计行）。", "PrintMetadataUtil_7", PROJECT_NAME);
		String tipTwo = ResManager.loadKDString(
				"操作失败，数据表格未添加标题行（或合计行）时，子数据表格标题行（或合计行）需删除。", "PrintMetadataUtil_8",
				PROJECT_NAME);
		for (Map.Entry<String, Object> entry : data.entrySet()) {
			Map<String, Object> value = (Map<String, Object>) entry.getValue();
			if (!value.containsKey("subGrid")) {
				continue;
			}
			boolean parentTitleExist = value.containsKey("normalRow");
			boolean parentTStatExist = value.containsKey("statisticRow");
			Map<String, Object> subGrid = (Map<String, Object>) value.get("subGrid");
			boolean subTitleExist = subGrid.containsKey("normalRow");
			boolean subStatExist = subGrid.containsKey("statisticRow");
			if ((parentTitleExist && !subTitleExist) || (parentTStatExist && !subStatExist)) {
				return new Tuple<>(false, tipOne);
			}
			if ((!parentTitleExist && subTitleExist) || (!parentTStatExist && subStatExist)) {
				return new Tuple<>(false, tipTwo);
			}
		}
		return new Tuple<>(true, "");
	}
}
