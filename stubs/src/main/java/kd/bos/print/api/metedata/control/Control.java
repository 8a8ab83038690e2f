// Stand-in for the host platform: a template control that keeps every property it was given.
package kd.bos.print.api.metedata.control;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson2.annotation.JSONType;

import kd.bos.print.api.metedata.LocaleValue;
import kd.bos.print.api.metedata.control.grid.datagrid.DataGrid;
import kd.bos.print.api.metedata.control.grid.datagrid.DataGridRow;
import kd.bos.print.api.metedata.control.grid.datagrid.SubDataGrid;
import kd.bos.print.api.metedata.control.grid.layoutgrid.LayoutGrid;
import kd.bos.print.api.metedata.control.grid.layoutgrid.LayoutGridRow;
import kd.bos.print.api.utils.SerializeUtils;

@JSONType(serializer = SerializeUtils.ModelWriter.class)
public abstract class Control {
	private final Map<String, Object> props = new LinkedHashMap<>();

	protected Control() {
		String n = getClass().getSimpleName();
		if (!(this instanceof Paper) && !n.startsWith("Base")) {
			props.put("type", n);
		}
	}

	/** Builds the control of the map's "type" with all its properties; unknown types become plain controls. */
	public static Control create(Map<String, ?> properties) {
		Object type = properties.get("type");
		Control c;
		switch (type == null ? "" : type.toString()) {
			case "Text": c = new Text(); break;
			case "Image": c = new Image(); break;
			case "DataGrid": c = new DataGrid(); break;
			case "SubDataGrid": c = new SubDataGrid(); break;
			case "DataGridRow": c = new DataGridRow(); break;
			case "LayoutGrid": c = new LayoutGrid(); break;
			case "LayoutGridRow": c = new LayoutGridRow(); break;
			case "Header": case "Footer": case "HeaderFooter": c = new HeaderFooter(); break;
			default:
				c = properties.containsKey("dataSource") || properties.containsKey("bindField") ? new BaseDsControl()
						: new BaseControl();
		}
		c.props.putAll(properties);
		return c;
	}

	/** The live property map (what the control is serialised as). */
	public Map<String, Object> properties() {
		return props;
	}

	public Object get(String prop) {
		return props.get(prop);
	}

	public void put(String prop, Object value) {
		props.put(prop, value);
	}

	protected String str(String prop) {
		Object v = props.get(prop);
		if (v instanceof LocaleValue) {
			v = ((LocaleValue<?>) v).getLocaleValue();
		}
		return v == null ? null : v.toString();
	}

	/** The property as a LocaleValue; a plain value is wrapped under the current language, none gives an empty one. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	protected LocaleValue locale(String prop) {
		Object v = props.get(prop);
		if (v instanceof LocaleValue) {
			return (LocaleValue) v;
		}
		if (v instanceof Map) {
			return new LocaleValue((Map) v);
		}
		return v == null ? new LocaleValue() : new LocaleValue(v);
	}

	/** A number from a Number, a LocaleValue or a text such as "12.5mm". */
	protected static Number toNumber(Object v) {
		if (v instanceof LocaleValue) {
			v = ((LocaleValue<?>) v).getLocaleValue();
		}
		if (v == null || v instanceof Number) {
			return (Number) v;
		}
		String s = v.toString().replaceAll("[^0-9.+-]", "");
		return s.isEmpty() ? null : Float.valueOf(s);
	}

	public String getId() { return str("id"); }
	public void setId(String id) { props.put("id", id); }
	public String getKey() { return str("key"); }
	public void setKey(String key) { props.put("key", key); }
	public String getParentId() { return str("parentId"); }
	public void setParentId(String parentId) { props.put("parentId", parentId); }
	public String getType() { return str("type"); }
	public LocaleValue getName() { return locale("name"); }
	public void setName(LocaleValue name) { props.put("name", name); }

	@Override
	public String toString() {
		return SerializeUtils.toJsonString(props);
	}
}
