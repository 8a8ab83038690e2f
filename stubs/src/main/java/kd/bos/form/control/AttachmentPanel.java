// Stand-in for the host platform: an attachment panel; keeps the uploaded files' info and its upload listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
	private final List<UploadListener> uploadListeners = new ArrayList<>();
	private final List<Map<String, Object>> data = new ArrayList<>();

	public void addUploadListener(UploadListener listener) {
		if (!uploadListeners.contains(listener)) {
			uploadListeners.add(listener);
		}
	}

	public List<UploadListener> getUploadListeners() {
		return uploadListeners;
	}

	/** Each file: name, url, size, relativeUrl (path in the attachment file service). */
	public List<Map<String, Object>> getAttachmentData() {
		return data;
	}
}
