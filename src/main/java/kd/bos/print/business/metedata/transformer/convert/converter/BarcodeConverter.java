/*
 * Converts an old barcode into a new Barcode control with id, position and binding, plus its code
 * type and format when these are set; it adds no errors.
 */
package kd.bos.print.business.metedata.transformer.convert.converter;

import java.util.Map;

import kd.bos.metadata.print.control.Barcode;
import kd.bos.metadata.print.control.BaseControl;
import kd.bos.print.api.metedata.control.Control;

/**
 * 条码 → 条码（保留码制）
 */
public class BarcodeConverter extends AbstractConverter {

	@Override
	public ConvertResult<Control> convert(BaseControl<?> source, Map<String, Object> context) {
		Map<String, Object> props = base("Barcode", source);
		position(props, source);
		bind(props, source, context);
		// The cast relies on this converter being registered only for Barcode.
		putIfSet(props, "codeType", ((Barcode) source).getCodeType());
		putIfSet(props, "format", source.getFormat());
		return result(props);
	}
}
