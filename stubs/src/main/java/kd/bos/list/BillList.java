// Stand-in for the host platform: the list control of a list form; rows are the listed entity's query, selection by row index.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.QueryResult;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BillList extends Control {
	/** Gives the list's rows: the listed entity queried with the plug-ins' filters. */
	public interface RowSource {
		DynamicObjectCollection queryRows();

		String entity();
	}

	private final RowSource source;
	private final EntryState entryState = new EntryState();
	private DynamicObjectCollection rows = new DynamicObjectCollection();
	private final List<Integer> selected = new ArrayList<>();

	public BillList(RowSource source) {
		this.source = source;
	}

	/** Queries the rows again; the selection is cleared. */
	public void refresh() {
		rows = source.queryRows();
		selected.clear();
		entryState.setFocusRow(-1);
	}

	public DynamicObjectCollection getRows() {
		return rows;
	}

	/** Selects the rows at these positions (the last one gets the focus). */
	public void selectRows(int... rowIndexes) {
		selected.clear();
		for (int r : rowIndexes) {
			if (r >= 0 && r < rows.size()) {
				selected.add(r);
				entryState.setFocusRow(r);
			}
		}
	}

	public ListSelectedRowCollection getSelectedRows() {
		ListSelectedRowCollection c = new ListSelectedRowCollection();
		for (int r : selected) {
			c.add(new ListSelectedRow(rows.get(r).getPkValue()));
		}
		return c;
	}

	public EntryState getEntryState() {
		return entryState;
	}

	/** The listed entity's rows (all fields) of these selected rows. */
	public QueryResult queryDataBySelectedRows(ListSelectedRowCollection selectedRows) {
		List<Object> pks = new ArrayList<>();
		for (ListSelectedRow r : selectedRows) {
			pks.add(r.getPrimaryKeyValue());
		}
		if (pks.isEmpty()) {
			return new QueryResult(new DynamicObjectCollection());
		}
		DynamicObjectCollection c = QueryServiceHelper.query(source.entity(), "*", new QFilter[] { new QFilter("id", "in", pks) }, null);
		return new QueryResult(c);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < rows.size(); i++) {
			DynamicObject o = rows.get(i);
			sb.append(selected.contains(i) ? "*" : " ").append(i).append(' ').append(o).append('\n');
		}
		return sb.toString();
	}
}
