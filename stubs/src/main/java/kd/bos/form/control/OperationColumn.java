// Stand-in for the host platform: an operation column of an entry grid (view: "parent" grid key, "items" operation keys).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

public class OperationColumn extends Control {
	private String parent;
	private final List<String> items = new ArrayList<>();

	public String getParent() {
		return parent;
	}

	public void setParent(String parent) {
		this.parent = parent;
	}

	public List<String> getItems() {
		return items;
	}
}
