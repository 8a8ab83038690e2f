/*
 * Chooses a converter for each old control by its exact runtime class and returns that converter's
 * ConvertResult. One instance of each converter is created up front and shared between related
 * types: text and label share one, the three grid types share one, both row types share one, and
 * both cell types share one. A class with no entry, including a subclass of a registered type, is
 * not converted and gives null.
 */
package kd.bos.print.business.metedata.transformer.convert.support;

import java.util.HashMap;
import java.util.Map;

import kd.bos.metadata.print.control.Amount;
import kd.bos.metadata.print.control.Barcode;
import kd.bos.metadata.print.control.BaseControl;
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
import kd.bos.print.business.metedata.transformer.convert.converter.AbstractConverter;
import kd.bos.print.business.metedata.transformer.convert.converter.AmountConverter;
import kd.bos.print.business.metedata.transformer.convert.converter.BarcodeConverter;
import kd.bos.print.business.metedata.transformer.convert.converter.CellConverter;
import kd.bos.print.business.metedata.transformer.convert.converter.ColumnConverter;
import kd.bos.print.business.metedata.transformer.convert.converter.GridConverter;
import kd.bos.print.business.metedata.transformer.convert.converter.ImageConverter;
import kd.bos.print.business.metedata.transformer.convert.converter.RowConverter;
import kd.bos.print.business.metedata.transformer.convert.converter.TextConverter;

/**
 * 按旧控件类型分派到各控件转换器
 */
public class GenericConversionService {
	/**
	 * Keys are exact control classes. The constructor registers 13 of them, fewer than the initial
	 * capacity of 32.
	 */
	private final Map<Class<?>, AbstractConverter> converters = new HashMap<>(32);

	public GenericConversionService() {
		TextConverter textConverter = new TextConverter();
		converters.put(Text.class, textConverter);
		converters.put(Label.class, textConverter);
		converters.put(Amount.class, new AmountConverter());
		converters.put(Image.class, new ImageConverter());
		converters.put(Barcode.class, new BarcodeConverter());
		GridConverter gridConverter = new GridConverter();
		converters.put(DataGrid.class, gridConverter);
		converters.put(SubDataGrid.class, gridConverter);
		converters.put(LayoutGrid.class, gridConverter);
		RowConverter rowConverter = new RowConverter();
		converters.put(DataRow.class, rowConverter);
		converters.put(LayoutRow.class, rowConverter);
		// Only LayoutColumn is registered for columns; the column converter itself picks the data
		// or layout type from the parent grid.
		converters.put(LayoutColumn.class, new ColumnConverter());
		CellConverter cellConverter = new CellConverter();
		converters.put(LayoutCell.class, cellConverter);
		converters.put(DataCell.class, cellConverter);
	}

	/**
	 * @return ConvertResult，不支持的控件返回null
	 */
	public Object convert(Object sourceControl, Map<String, Object> context) {
		// getClass is matched exactly, so inheritance is not considered; sourceControl must not be
		// null.
		AbstractConverter converter = converters.get(sourceControl.getClass());
		// Callers must check for null before casting the returned Object to ConvertResult.
		return converter == null ? null : converter.convert((BaseControl<?>) sourceControl, context);
	}
}
