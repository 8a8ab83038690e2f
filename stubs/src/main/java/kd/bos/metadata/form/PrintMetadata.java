// Stand-in for the host platform: an old-style print template, read from its JSON (nested "items", "type" = control class).
package kd.bos.metadata.form;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.print.control.BaseContainer;
import kd.bos.metadata.print.control.BaseControl;

public class PrintMetadata {
	private String id;
	private String key;
	private String entityId;
	private LocaleString name;
	private PrintAp rootAp;
	// 所有层级的控件，按读入顺序（父在子前）
	private final List<BaseControl<?>> items = new ArrayList<>();
	// 控件id → 控件
	private final Map<String, BaseControl<?>> mapItems = new HashMap<>();

	/**
	 * 读取旧模板：{id, key, entityId, name, rootAp:{...}, items:[{type, id, key, ..., items:[...]}]}。
	 * 顶层控件的parentId为rootAp的id，子控件的parentId为所在容器的id。
	 */
	public static PrintMetadata fromJson(String json) {
		JSONObject obj = JSON.parseObject(json);
		PrintMetadata meta = new PrintMetadata();
		fill(meta, obj);
		meta.rootAp = new PrintAp();
		fill(meta.rootAp, obj.getJSONObject("rootAp"));
		meta.readItems(obj.getJSONArray("items"), meta.rootAp.getId(), null);
		return meta;
	}

	private void readItems(JSONArray array, String parentId, BaseContainer<?> parent) {
		if (array == null) {
			return;
		}
		for (int i = 0; i < array.size(); i++) {
			JSONObject obj = array.getJSONObject(i);
			BaseControl<?> control;
			try {
				control = (BaseControl<?>) Class.forName(BaseControl.class.getPackage().getName() + "." + obj.getString("type"))
						.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalArgumentException("unknown control type " + obj.getString("type"), e);
			}
			control.setParentId(parentId);
			fill(control, obj);
			items.add(control);
			mapItems.put(control.getId(), control);
			if (parent != null) {
				parent.get().add(control);
			}
			if (control instanceof BaseContainer) {
				readItems(obj.getJSONArray("items"), control.getId(), (BaseContainer<?>) control);
			}
		}
	}

	// 按setter参数类型赋值：多语言文本可写成字符串，字符串属性可写成JSON
	private static void fill(Object bean, JSONObject obj) {
		for (Method m : bean.getClass().getMethods()) {
			String n = m.getName();
			if (!n.startsWith("set") || n.length() < 4 || m.getParameterCount() != 1) {
				continue;
			}
			String prop = Character.toLowerCase(n.charAt(3)) + n.substring(4);
			if (!obj.containsKey(prop)) {
				continue;
			}
			Object v = obj.get(prop);
			Class<?> t = m.getParameterTypes()[0];
			Object arg;
			if (t == LocaleString.class) {
				arg = v instanceof Map ? LocaleString.fromMap((Map<String, String>) v) : new LocaleString(String.valueOf(v));
			} else if (t == String.class) {
				arg = v == null || v instanceof String ? v : JSON.toJSONString(v);
			} else {
				arg = JSON.parseObject(JSON.toJSONString(v), t);
			}
			try {
				m.invoke(bean, arg);
			} catch (ReflectiveOperationException e) {
				throw new IllegalArgumentException(prop, e);
			}
		}
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	public LocaleString getName() {
		return name;
	}

	public void setName(LocaleString name) {
		this.name = name;
	}

	public PrintAp getRootAp() {
		return rootAp;
	}

	public List<BaseControl<?>> getItems() {
		return items;
	}

	public BaseControl<?> getItem(String id) {
		return mapItems.get(id);
	}
}
