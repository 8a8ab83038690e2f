// Stand-in for the host platform: a toolbar; its item clicks go to the registered listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {
	private final List<ItemClickListener> itemListeners = new ArrayList<>();

	public void addItemClickListener(ItemClickListener listener) {
		if (!itemListeners.contains(listener)) {
			itemListeners.add(listener);
		}
	}

	public List<ItemClickListener> getItemClickListeners() {
		return itemListeners;
	}
}
