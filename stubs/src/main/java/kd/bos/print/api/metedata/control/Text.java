// Stand-in for the host platform: a text control.
package kd.bos.print.api.metedata.control;

public class Text extends BaseDsControl {
	public String getViewText() { return str("viewText"); }
}
