// Stand-in for the host platform: an upload or removal on an attachment panel; urls are maps {url, name, size}.
package kd.bos.form.control.events;

import java.util.EventObject;

public class UploadEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final Object[] urls;

	public UploadEvent(Object source, Object[] urls) {
		super(source);
		this.urls = urls;
	}

	public Object[] getUrls() {
		return urls;
	}
}
