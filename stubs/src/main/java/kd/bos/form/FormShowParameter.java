// Stand-in for the host platform: what a plug-in asks to show (form id, caption, custom params, callback, style).
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

public class FormShowParameter {
	private String formId;
	private String caption;
	private boolean showTitle = true;
	private final OpenStyle openStyle = new OpenStyle();
	private CloseCallBack closeCallBack;
	private Map<String, Object> customParams = new HashMap<>();

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public boolean isShowTitle() {
		return showTitle;
	}

	public void setShowTitle(boolean showTitle) {
		this.showTitle = showTitle;
	}

	public OpenStyle getOpenStyle() {
		return openStyle;
	}

	public CloseCallBack getCloseCallBack() {
		return closeCallBack;
	}

	public void setCloseCallBack(CloseCallBack closeCallBack) {
		this.closeCallBack = closeCallBack;
	}

	public Object getCustomParam(String key) {
		return customParams.get(key);
	}

	public Map<String, Object> getCustomParams() {
		return customParams;
	}

	public void setCustomParam(String key, Object value) {
		customParams.put(key, value);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void setCustomParams(Map params) {
		customParams = params == null ? new HashMap<>() : new HashMap<>(params);
	}

	@Override
	public String toString() {
		return formId + (caption == null ? "" : " \"" + caption + "\"") + " " + customParams
				+ (closeCallBack == null ? "" : " callback=" + closeCallBack.getActionId());
	}
}
