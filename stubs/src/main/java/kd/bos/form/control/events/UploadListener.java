// Stand-in for the host platform: receives uploads and removals of an attachment panel.
package kd.bos.form.control.events;

public interface UploadListener {
	default void upload(UploadEvent evt) {
	}

	default void remove(UploadEvent evt) {
	}
}
