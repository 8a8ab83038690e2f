// Stand-in for the host platform: borders of an old template cell, each side "width_style_color" such as "1px_solid_#000000".
package kd.bos.metadata.form;

public class Border {
	private String top;
	private String bottom;
	private String left;
	private String right;

	public String getTop() {
		return top;
	}

	public void setTop(String top) {
		this.top = top;
	}

	public String getBottom() {
		return bottom;
	}

	public void setBottom(String bottom) {
		this.bottom = bottom;
	}

	public String getLeft() {
		return left;
	}

	public void setLeft(String left) {
		this.left = left;
	}

	public String getRight() {
		return right;
	}

	public void setRight(String right) {
		this.right = right;
	}
}
