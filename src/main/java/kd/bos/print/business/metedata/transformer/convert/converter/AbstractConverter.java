/*
 * Base for converters that turn one old print control into a new Control. A subclass gathers
 * properties into an ordered map through the helpers base, position, font, bind and border, then
 * passes the map to result, which builds the control with Control.create. The helpers read the
 * refDS entries and dataSourceInfo from the context map. Positions and sizes are in millimetres
 * and become 0 when unset.
 */
package kd.bos.print.business.metedata.transformer.convert.converter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.print.control.BaseControl;
import kd.bos.print.api.metedata.control.Control;
import kd.bos.print.business.designer.datasource.DataSourceInfo;
import kd.bos.print.business.designer.datasource.DsType;
import kd.bos.print.business.metedata.transformer.convert.ConversionUtils;

/**
 * 旧模板控件转换器：按新控件类型组装属性后创建新控件（位置单位mm）
 */
public abstract class AbstractConverter {

	/**
	 * Each subclass returns a ConvertResult whose error list holds issues that must be fixed by
	 * hand; context carries lookups such as the data source tree.
	 */
	public abstract ConvertResult<Control> convert(BaseControl<?> source, Map<String, Object> context);

	protected ConvertResult<Control> result(Map<String, Object> props) {
		return new ConvertResult<>(Control.create(props));
	}

	// 基本信息：类型、id、标识、上级、名称
	protected Map<String, Object> base(String type, BaseControl<?> source) {
		// LinkedHashMap keeps insertion order, so type, id, key and parentId come first in the map
		// given to Control.create.
		Map<String, Object> props = new LinkedHashMap<>();
		props.put("type", type);
		props.put("id", source.getId());
		props.put("key", source.getKey());
		props.put("parentId", source.getParentId());
		// id, key and parentId are stored even when null, but a missing name is left out of the
		// map.
		if (source.getName() != null) {
			props.put("name", ConversionUtils.getNameByLocaleString(source.getName()));
		}
		return props;
	}

	// 位置与大小
	protected void position(Map<String, Object> props, BaseControl<?> source) {
		// Each value is read in the current language and has its unit stripped; width "30mm" gives
		// 30.0 and an unset height gives 0.
		props.put("x", ConversionUtils.getNumByLocaleString(source.getX()));
		props.put("y", ConversionUtils.getNumByLocaleString(source.getY()));
		props.put("width", ConversionUtils.getNumByLocaleString(source.getWidth()));
		props.put("height", ConversionUtils.getNumByLocaleString(source.getHeight()));
	}

	// 字体、对齐、颜色、格式、文本溢出方式
	protected void font(Map<String, Object> props, BaseControl<?> source) {
		putIfSet(props, "fontName", source.getFontName());
		putIfSet(props, "fontSize", source.getFontSize());
		// Bold, italic and underline are always written; the optional font properties are added
		// only when they are set.
		props.put("bold", source.isBold());
		props.put("italic", source.isItalic());
		props.put("underLine", source.isUnderLine());
		putIfSet(props, "horAlignment", source.getHorAlignment());
		putIfSet(props, "verAlignment", source.getVerAlignment());
		putIfSet(props, "foreColor", source.getForeColor());
		putIfSet(props, "backColor", source.getBackColor());
		putIfSet(props, "format", source.getFormat());
		// 自动行高的行内控件由转换前标记为 WrapLine
		if ("WrapLine".equals(source.getScript()) || source.isWrapText()) {
			props.put("textOverflow", "WrapLine");
		} else if (source.isShrink()) {
			props.put("textOverflow", "Shrink");
		}
	}

	// 绑定信息：字段绑定给出数据源及其类型，文本绑定给出文本
	protected void bind(Map<String, Object> props, BaseControl<?> source, Map<String, Object> context) {
		putIfSet(props, "bindType", source.getBindType());
		// The data source goes between bindType and bindField, and dsType is set only when there
		// is a non-blank data source.
		dataSource(props, source, context);
		putIfSet(props, "bindField", source.getBindField());
		if (source.getBindText() != null) {
			props.put("bindText", ConversionUtils.getNameByLocaleString(source.getBindText()));
		}
	}

	// 数据源及其类型（有数据源时）
	protected void dataSource(Map<String, Object> props, BaseControl<?> source, Map<String, Object> context) {
		String dataSource = getDS(source.getDataSource());
		// Blank sources are skipped, so getDsType is never called with an empty path.
		if (StringUtils.isNotBlank(dataSource)) {
			props.put("dataSource", dataSource);
			props.put("dsType", getDsType(dataSource, context));
		}
	}

	// 边框（如补齐的单元格）
	protected void border(Map<String, Object> props, BaseControl<?> source) {
		// A control with no style or no border gets no border key; otherwise the four sides are
		// copied into a nested map.
		Border border = source.getStyle() == null ? null : source.getStyle().getBorder();
		if (border != null) {
			Map<String, Object> map = new LinkedHashMap<>(4);
			map.put("top", border.getTop());
			map.put("bottom", border.getBottom());
			map.put("left", border.getLeft());
			map.put("right", border.getRight());
			props.put("border", map);
		}
	}

	protected static void putIfSet(Map<String, Object> props, String name, Object value) {
		if (value != null) {
			props.put(name, value);
		}
	}

	/**
	 * 数据源为JSON时取其key
	 */
	private static String getDS(String ds) {
		// A JSON object source such as {"key":"bill"} yields its key field, or null if that field
		// is absent; any other text is used as it is.
		return ConversionUtils.isJSONValid(ds) ? JSON.parseObject(ds).getString("key") : ds;
	}

	/**
	 * 按数据源路径（如 单据.单据体.子单据体）在主数据源中查找节点类型；
	 * 关联数据源为 Ref，其余（自定义数据源）为 Custom
	 */
	private static String getDsType(String dataSource, Map<String, Object> context) {
		// Example: "bill.entry" splits into bill and entry, and a non-null context entry named
		// refDSbill makes the type Ref before the tree is searched.
		String[] path = dataSource.split("\\.");
		if (context.get("refDS" + path[0]) != null) {
			return DsType.Ref.getCode();
		}
		// The walk starts at the top list of the data source info. With no info the list is null,
		// so the first lookup fails and the result is Custom.
		DataSourceInfo info = (DataSourceInfo) context.get("dataSourceInfo");
		List<?> nodes = info == null ? null : info.getDataSource();
		Map<?, ?> node = null;
		// Each segment must match a node Key at the current level before the search moves into
		// that node's Items. For bill.entry the result is entry's DsType; a missing segment at any
		// depth gives Custom.
		for (String key : path) {
			node = findNode(nodes, key);
			if (node == null) {
				return DsType.Custom.getCode();
			}
			nodes = (List<?>) node.get("Items");
		}
		// String.valueOf turns a missing DsType into the text "null", not a null reference.
		return String.valueOf(node.get("DsType"));
	}

	private static Map<?, ?> findNode(List<?> nodes, String key) {
		if (nodes != null) {
			for (Object node : nodes) {
				// Elements that are not maps are skipped, and the first node whose Key matches
				// wins, so duplicate keys resolve to the earliest one.
				if (node instanceof Map && key.equals(((Map<?, ?>) node).get("Key"))) {
					return (Map<?, ?>) node;
				}
			}
		}
		return null;
	}
}
