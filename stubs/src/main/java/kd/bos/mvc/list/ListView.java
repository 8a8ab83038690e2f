// Stand-in for the host platform: an open list form; its BillList shows the listed entity filtered by the plug-ins' setFilter.
package kd.bos.mvc.list;

import java.util.EventObject;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.HostView;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ListView extends HostView implements BillList.RowSource {
	public ListView(FormShowParameter p, JSONObject v, HostView parent) {
		super(p, v, parent);
	}

	/** The listed entity. */
	public String getBillFormId() {
		return entity();
	}

	public BillList getBillList() {
		for (Control c : controls.values()) {
			if (c instanceof BillList) {
				return (BillList) c;
			}
		}
		throw new IllegalStateException("list " + getFormId() + " has no BillList control");
	}

	/** The listed entity's rows (by id) with every plug-in's setFilter filters ANDed. */
	@Override
	public DynamicObjectCollection queryRows() {
		SetFilterEvent e = new SetFilterEvent(this);
		for (AbstractFormPlugin p : plugins) {
			if (p instanceof AbstractListPlugin) {
				((AbstractListPlugin) p).setFilter(e);
			}
		}
		return QueryServiceHelper.query(entity(), "*", e.getCustomQFilters().toArray(new QFilter[0]), "id");
	}

	@Override
	protected void createData(EventObject e) {
		getBillList().refresh();
	}

	@Override
	protected ListSelectedRowCollection selectedRows() {
		return getBillList().getSelectedRows();
	}

	/** new opens the bill form; refresh re-queries; save / submit / unsubmit / delete run on each selected row. */
	@Override
	protected OperationResult runOperation(String opKey, ListSelectedRowCollection selected) {
		OperationResult r = new OperationResult();
		switch (opKey) {
		case "new":
			FormShowParameter p = new FormShowParameter();
			p.setFormId(entity());
			showForm(p);
			break;
		case "refresh":
			getBillList().refresh();
			break;
		case "save":
		case "submit":
		case "unsubmit":
		case "delete":
			r.setBillCount(selected.size());
			for (ListSelectedRow row : selected) {
				DynamicObject d = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), entity());
				if (d == null) {
					r.getAllErrorOrValidateInfo().add(new OperateInfo("数据不存在。", row.getPrimaryKeyValue()));
				} else {
					entityOperation(opKey, entity(), d, r);
				}
			}
			break;
		default:
			break;
		}
		return r;
	}

	/** The list shows the new state after an entity operation. */
	@Override
	protected void afterOperation(String opKey) {
		if (!"new".equals(opKey) && !"refresh".equals(opKey)) {
			getBillList().refresh();
		}
	}
}
