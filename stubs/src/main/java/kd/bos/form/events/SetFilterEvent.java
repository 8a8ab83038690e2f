// Stand-in for the host platform: raised before a list queries; the added filters are ANDed into the query.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final List<QFilter> customQFilters = new ArrayList<>();

	public SetFilterEvent(Object source) {
		super(source);
	}

	public void addCustomQFilter(QFilter filter) {
		customQFilters.add(filter);
	}

	public List<QFilter> getCustomQFilters() {
		return customQFilters;
	}
}
