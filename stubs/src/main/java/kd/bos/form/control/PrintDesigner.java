// Stand-in for the host platform: the print designer control; holds the content the client last posted.
package kd.bos.form.control;

import java.util.Map;

public class PrintDesigner extends Control {
	private Map<String, Object> content;

	public Map<String, Object> getContent() {
		return content;
	}

	/** The client posts the designer's content (HostView.postDesignerContent). */
	public void setContent(Map<String, Object> content) {
		this.content = content;
	}
}
