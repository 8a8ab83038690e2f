// Stand-in for the host platform: a control that shows a picture by url.
package kd.bos.mservice.svc.picture;

public interface IImage {
	void setUrl(String url);
}
