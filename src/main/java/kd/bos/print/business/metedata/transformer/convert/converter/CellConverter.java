/*
 * Converts table cells into one of two new cell types. A cell that is not a DataCell becomes a
 * LayoutGridCell that keeps only its index, background colour and border. A DataCell becomes a
 * DataGridCell with font, binding, border, statistics and divide settings. Child controls of a
 * data cell are not converted here; instead the result records a manual note when they cannot be
 * merged.
 */
package kd.bos.print.business.metedata.transformer.convert.converter;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.metadata.print.control.Barcode;
import kd.bos.metadata.print.control.BaseControl;
import kd.bos.metadata.print.control.DataCell;
import kd.bos.metadata.print.control.Image;
import kd.bos.print.api.metedata.control.Control;
import kd.bos.print.business.metedata.transformer.convert.ConversionException;

/**
 * 布局单元格 → 布局表格单元格；数据单元格 → 数据表格单元格（单元格内的单个文本转换前已并入单元格）
 */
public class CellConverter extends AbstractConverter {

	@Override
	public ConvertResult<Control> convert(BaseControl<?> source, Map<String, Object> context) {
		if (!(source instanceof DataCell)) {
			// Layout cells skip font and binding, so neither is carried over for them.
			Map<String, Object> props = base("LayoutGridCell", source);
			props.put("index", source.getIndex());
			putIfSet(props, "backColor", source.getBackColor());
			border(props, source);
			return result(props);
		}
		DataCell cell = (DataCell) source;
		Map<String, Object> props = base("DataGridCell", source);
		props.put("index", source.getIndex());
		font(props, source);
		bind(props, source, context);
		border(props, source);
		putIfSet(props, "cellType", cell.getCellType());
		putIfSet(props, "statType", cell.getStatType());
		putIfSet(props, "statRange", cell.getStatRange());
		putIfSet(props, "preScript", cell.getPreScript());
		// Divide settings are written only when divide mode is on; otherwise none of the three
		// keys appear.
		if (cell.isDivideModel()) {
			props.put("divideModel", true);
			props.put("divideCharNums", cell.getDivideCharNums());
			props.put("showDivideLine", cell.isShowDivideLine());
		}
		ConvertResult<Control> result = result(props);
		// 多个控件或图片、条码不能并入数据单元格，不再转换
		List<BaseControl<?>> children = cell.get();
		// && binds tighter than ||, so this reads as more than one child, or exactly one child
		// that is an Image or Barcode. Zero children or a single text child adds no error.
		if (children.size() > 1 || children.size() == 1 && (children.get(0) instanceof Image || children.get(0) instanceof Barcode)) {
			// The entry has type manual and weight 1, the same as the amount converter's entry.
			result.getErrors().add(new ConversionException(source.toString(),
					ResManager.loadKDString("单元格内控件", "CellConverter_0", "bos-print-business"), "manual",
					ResManager.loadKDString("需自行调整", "CellConverter_1", "bos-print-business"),
					ResManager.loadKDString("数据单元格内的多个控件或图片、条码未转换，需在新模板中重新添加", "CellConverter_2", "bos-print-business"), 1));
		}
		return result;
	}
}
