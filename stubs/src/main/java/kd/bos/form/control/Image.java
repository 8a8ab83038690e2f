// Stand-in for the host platform: an image control; the url set by a plug-in is kept.
package kd.bos.form.control;

import kd.bos.mservice.svc.picture.IImage;

public class Image extends Control implements IImage {
	private String url;

	@Override
	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}
}
