/*
 * Converts an image with its position, binding and background colour. For an uploaded image it
 * also moves the stored print resource to the new template through a database update.
 */
package kd.bos.print.business.metedata.transformer.convert.converter;

import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.metadata.print.control.BaseControl;
import kd.bos.print.api.metedata.control.Control;

/**
 * 图片 → 图片；上传的图片资源归属到新模板（转换前script记录了新模板id）
 */
public class ImageConverter extends AbstractConverter {

	@Override
	public ConvertResult<Control> convert(BaseControl<?> source, Map<String, Object> context) {
		Map<String, Object> props = base("Image", source);
		position(props, source);
		bind(props, source, context);
		putIfSet(props, "backColor", source.getBackColor());
		// The update runs only when the bind type is upload and both bindField and script are
		// non-blank. bindField is parsed as the resource's Long id, so non-numeric text throws
		// NumberFormatException, and the update repeats on every call.
		if ("upload".equals(source.getBindType()) && StringUtils.isNotBlank(source.getBindField())
				&& StringUtils.isNotBlank(source.getScript())) {
			DB.execute(DBRoute.basedata, "update t_svc_printresource set fprinttplid = ? where fid = ?",
					new Object[]{source.getScript(), Long.valueOf(source.getBindField())});
		}
		return result(props);
	}
}
