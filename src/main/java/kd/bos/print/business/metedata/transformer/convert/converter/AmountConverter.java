/*
 * Converts an old amount control into a plain text control with the same text properties. It
 * records a manual note because amount formats such as uppercase and digit grouping must be set
 * again by hand.
 */
package kd.bos.print.business.metedata.transformer.convert.converter;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.metadata.print.control.BaseControl;
import kd.bos.print.api.metedata.control.Control;
import kd.bos.print.business.metedata.transformer.convert.ConversionException;

/**
 * 金额 → 文本（金额格式需在新模板中设置）
 */
public class AmountConverter extends TextConverter {

	@Override
	public ConvertResult<Control> convert(BaseControl<?> source, Map<String, Object> context) {
		ConvertResult<Control> result = result(textProps(source, context));
		// Every amount conversion adds one manual entry of weight 1, even when no special format
		// was set; source.toString() identifies the control.
		result.getErrors().add(new ConversionException(source.toString(),
				ResManager.loadKDString("金额控件", "AmountConverter_0", "bos-print-business"), "manual",
				ResManager.loadKDString("需自行调整", "AmountConverter_1", "bos-print-business"),
				ResManager.loadKDString("金额控件转换为文本控件，金额大写、分位等格式需自行设置", "AmountConverter_2", "bos-print-business"), 1));
		return result;
	}
}
