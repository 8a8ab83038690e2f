// Stand-in for the host platform: a row of the old layout grid.
package kd.bos.metadata.print.control;

public class LayoutRow extends BaseContainer<LayoutRow> {
	private boolean autoAdjustHeight;

	public boolean isAutoAdjustHeight() {
		return autoAdjustHeight;
	}

	public void setAutoAdjustHeight(boolean autoAdjustHeight) {
		this.autoAdjustHeight = autoAdjustHeight;
	}
}
