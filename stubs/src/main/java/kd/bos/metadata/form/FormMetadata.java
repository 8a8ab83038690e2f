// Stand-in for the host platform: a business form's metadata, one field control per field of the header, entries and sub-entries.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.form.control.FieldAp;

public class FormMetadata extends AbstractMetadata {
	private final JSONObject doc;
	private List<ControlAp<?>> items;

	public FormMetadata(JSONObject doc) {
		super(doc);
		this.doc = doc;
	}

	/** Builds the control list from the form's fields. */
	public void createIndex() {
		List<ControlAp<?>> list = new ArrayList<>();
		addFieldAps(list, doc.getJSONArray("fields"), doc.getJSONArray("entries"));
		this.items = list;
	}

	public List<ControlAp<?>> getItems() {
		if (items == null) {
			createIndex();
		}
		return items;
	}

	private static void addFieldAps(List<ControlAp<?>> list, JSONArray fields, JSONArray entries) {
		if (fields != null) {
			for (int i = 0; i < fields.size(); i++) {
				JSONObject f = fields.getJSONObject(i);
				list.add(new FieldAp(f.getString("key"), f.getBooleanValue("noDisplayScaleZero")));
			}
		}
		if (entries != null) {
			for (int i = 0; i < entries.size(); i++) {
				JSONObject e = entries.getJSONObject(i);
				addFieldAps(list, e.getJSONArray("fields"), e.getJSONArray("subentries"));
			}
		}
	}
}
