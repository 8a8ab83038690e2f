/*
 * Converts text and label controls into a new Text control. textProps builds the property map, and
 * the amount converter reuses it before adding its note.
 */
package kd.bos.print.business.metedata.transformer.convert.converter;

import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.print.control.BaseControl;
import kd.bos.metadata.print.control.Label;
import kd.bos.metadata.print.control.Text;
import kd.bos.print.api.metedata.control.Control;

/**
 * 文本、标签 → 文本
 */
public class TextConverter extends AbstractConverter {

	@Override
	public ConvertResult<Control> convert(BaseControl<?> source, Map<String, Object> context) {
		return result(textProps(source, context));
	}

	protected Map<String, Object> textProps(BaseControl<?> source, Map<String, Object> context) {
		Map<String, Object> props = base("Text", source);
		position(props, source);
		font(props, source);
		bind(props, source, context);
		// 标签只显示固定文本
		if (source instanceof Label && StringUtils.isBlank(source.getBindType())) {
			props.put("bindType", "text");
		}
		Text text = (Text) source;
		// The divide keys are added only when divide mode is on.
		if (text.isDivideModel()) {
			props.put("divideModel", true);
			props.put("divideCharNums", text.getDivideCharNums());
			props.put("showDivideLine", text.isShowDivideLine());
		}
		return props;
	}
}
