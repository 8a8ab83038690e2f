/*
 * Converts a layout column into a DataGridColumn or a LayoutGridColumn, chosen by looking up the
 * column's parent in the context's mapItems, and keeps its index and width.
 */
package kd.bos.print.business.metedata.transformer.convert.converter;

import java.util.Map;

import kd.bos.metadata.print.control.BaseControl;
import kd.bos.metadata.print.control.DataGrid;
import kd.bos.print.api.metedata.control.Control;
import kd.bos.print.business.metedata.transformer.convert.ConversionUtils;

/**
 * 表格列 → 数据表格列或布局表格列（按所在表格）
 */
public class ColumnConverter extends AbstractConverter {

	@Override
	public ConvertResult<Control> convert(BaseControl<?> source, Map<String, Object> context) {
		Map<String, BaseControl<?>> mapItems = (Map<String, BaseControl<?>>) context.get("mapItems");
		// Without mapItems, or when the parent is missing or not a DataGrid, the column is treated
		// as a layout column.
		boolean inDataGrid = mapItems != null && mapItems.get(source.getParentId()) instanceof DataGrid;
		Map<String, Object> props = base(inDataGrid ? "DataGridColumn" : "LayoutGridColumn", source);
		props.put("index", source.getIndex());
		props.put("width", ConversionUtils.getNumByLocaleString(source.getWidth()));
		return result(props);
	}
}
