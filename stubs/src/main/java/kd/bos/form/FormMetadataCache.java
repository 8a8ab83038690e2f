// Stand-in for the host platform: form configurations read from the view files.
package kd.bos.form;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.host.ViewRegistry;

public class FormMetadataCache {
	/** The form's config; the caption is the view's caption (or the id when there is no view). */
	public static FormConfig getFormConfig(String formId) {
		JSONObject view = ViewRegistry.get(formId);
		String caption = view == null ? null : view.getString("caption");
		return new FormConfig(new LocaleString(caption == null ? formId : caption));
	}
}
