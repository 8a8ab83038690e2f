// Stand-in for the host platform: the grid of an entry (its key is the entry key): selection, row clicks, data packing.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.PackageDataListener;
import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends Control {
	private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
	private final List<PackageDataListener> packageDataListeners = new ArrayList<>();
	private int[] selectRows = new int[0];

	public void addRowClickListener(RowClickEventListener listener) {
		rowClickListeners.add(listener);
	}

	public List<RowClickEventListener> getRowClickListeners() {
		return rowClickListeners;
	}

	public void addPackageDataListener(PackageDataListener listener) {
		packageDataListeners.add(listener);
	}

	public List<PackageDataListener> getPackageDataListeners() {
		return packageDataListeners;
	}

	public int[] getSelectRows() {
		return selectRows.clone();
	}

	public void selectRows(int... rows) {
		selectRows = rows == null ? new int[0] : rows.clone();
	}
}
