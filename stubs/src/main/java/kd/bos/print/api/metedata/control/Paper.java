// Stand-in for the host platform: the paper of a template (size and margins in mm, background image).
package kd.bos.print.api.metedata.control;

public class Paper extends Control {
	public Number getHeight() { return toNumber(get("height")); }
	public Number getMarginTop() { return toNumber(get("marginTop")); }
	public Number getMarginBottom() { return toNumber(get("marginBottom")); }
	public String getBgImgRcId() { return str("bgImgRcId"); }
}
