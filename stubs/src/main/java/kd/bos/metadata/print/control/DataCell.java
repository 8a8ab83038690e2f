// Stand-in for the host platform: a cell of an old data grid row, bound to a field or holding controls.
package kd.bos.metadata.print.control;

public class DataCell extends LayoutCell {
	private String cellType;
	private String statType;
	private String statRange;
	private String preScript;
	private boolean divideModel;
	private int divideCharNums;
	private boolean showDivideLine;

	public String getCellType() {
		return cellType;
	}

	public void setCellType(String cellType) {
		this.cellType = cellType;
	}

	public String getStatType() {
		return statType;
	}

	public void setStatType(String statType) {
		this.statType = statType;
	}

	public String getStatRange() {
		return statRange;
	}

	public void setStatRange(String statRange) {
		this.statRange = statRange;
	}

	public String getPreScript() {
		return preScript;
	}

	public void setPreScript(String preScript) {
		this.preScript = preScript;
	}

	public boolean isDivideModel() {
		return divideModel;
	}

	public void setDivideModel(boolean divideModel) {
		this.divideModel = divideModel;
	}

	public int getDivideCharNums() {
		return divideCharNums;
	}

	public void setDivideCharNums(int divideCharNums) {
		this.divideCharNums = divideCharNums;
	}

	public boolean isShowDivideLine() {
		return showDivideLine;
	}

	public void setShowDivideLine(boolean showDivideLine) {
		this.showDivideLine = showDivideLine;
	}
}
