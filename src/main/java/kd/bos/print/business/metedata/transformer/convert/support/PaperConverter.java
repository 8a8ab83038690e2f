/*
 * Builds a Paper from the root node of an old-format template. It copies the node's id, key and
 * localized name, and puts paper type, width, height, four margins and orientation as map entries.
 * A blank or null type, width, height or orientation falls back to "A4", 210, 297 or "portrait".
 * Margins have no fallback and are passed straight to ConversionUtils.getNumByString.
 */
package kd.bos.print.business.metedata.transformer.convert.support;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.form.PrintAp;
import kd.bos.print.api.metedata.control.Paper;
import kd.bos.print.business.metedata.transformer.convert.ConversionUtils;
import kd.bos.print.business.metedata.transformer.convert.converter.ConvertResult;

/**
 * 旧模板根节点 → 纸张（单位mm，未设置尺寸时按A4）
 */
public class PaperConverter {

	public ConvertResult<Paper> convert(PrintAp rootAp) {
		Paper paper = new Paper();
		paper.setId(rootAp.getId());
		paper.setKey(rootAp.getKey());
		paper.setName(ConversionUtils.getNameByLocaleString(rootAp.getName()));
		// A node with nothing set therefore yields a complete A4 portrait page: type "A4", 210
		// wide and 297 high.
		paper.put("paperType", StringUtils.isBlank(rootAp.getPaperType()) ? "A4" : rootAp.getPaperType());
		paper.put("width", StringUtils.isBlank(rootAp.getWidth()) ? 210f : ConversionUtils.getNumByString(rootAp.getWidth()));
		paper.put("height", StringUtils.isBlank(rootAp.getHeight()) ? 297f : ConversionUtils.getNumByString(rootAp.getHeight()));
		paper.put("marginTop", ConversionUtils.getNumByString(rootAp.getMarginTop()));
		paper.put("marginBottom", ConversionUtils.getNumByString(rootAp.getMarginBottom()));
		paper.put("marginLeft", ConversionUtils.getNumByString(rootAp.getMarginLeft()));
		paper.put("marginRight", ConversionUtils.getNumByString(rootAp.getMarginRight()));
		paper.put("orientation", StringUtils.isBlank(rootAp.getOrientation()) ? "portrait" : rootAp.getOrientation());
		return new ConvertResult<>(paper);
	}
}
