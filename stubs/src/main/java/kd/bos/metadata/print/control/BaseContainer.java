// Stand-in for the host platform: an old template control holding child controls (children agree with their parentId).
package kd.bos.metadata.print.control;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseContainer<T> extends BaseControl<T> {
	private final List<BaseControl<?>> items = new ArrayList<>();

	public List<BaseControl<?>> get() {
		return items;
	}
}
