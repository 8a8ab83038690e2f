// Stand-in for the host platform: the client state of a list grid (its focus row).
package kd.bos.list;

public class EntryState {
	private int focusRow = -1;

	public int getFocusRow() {
		return focusRow;
	}

	public void setFocusRow(int focusRow) {
		this.focusRow = focusRow;
	}
}
