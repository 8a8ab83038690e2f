/*
 * Converts data rows into DataGridRow and other rows into LayoutGridRow, each with its index,
 * height, auto height flag and background colour; data rows also keep their row type.
 */
package kd.bos.print.business.metedata.transformer.convert.converter;

import java.util.Map;

import kd.bos.metadata.print.control.BaseControl;
import kd.bos.metadata.print.control.DataRow;
import kd.bos.metadata.print.control.LayoutRow;
import kd.bos.print.api.metedata.control.Control;
import kd.bos.print.business.metedata.transformer.convert.ConversionUtils;

/**
 * 数据行 → 数据表格行（行类型转换前已改为 Normal、Detail、Statistic），布局行 → 布局表格行
 */
public class RowConverter extends AbstractConverter {

	@Override
	public ConvertResult<Control> convert(BaseControl<?> source, Map<String, Object> context) {
		Map<String, Object> props;
		if (source instanceof DataRow) {
			DataRow row = (DataRow) source;
			props = base("DataGridRow", source);
			props.put("rowType", row.getRowType());
			props.put("autoAdjustHeight", row.isAutoAdjustHeight());
		} else {
			props = base("LayoutGridRow", source);
			// Any row that is not a DataRow is cast to LayoutRow, so this converter must receive
			// only these two row types, which are the two the conversion service registers.
			props.put("autoAdjustHeight", ((LayoutRow) source).isAutoAdjustHeight());
		}
		props.put("index", source.getIndex());
		// A missing height becomes 0.
		props.put("height", ConversionUtils.getNumByLocaleString(source.getHeight()));
		putIfSet(props, "backColor", source.getBackColor());
		return result(props);
	}
}
