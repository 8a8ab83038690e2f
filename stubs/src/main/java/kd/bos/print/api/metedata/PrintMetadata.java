// Stand-in for the host platform: a print template (top-level properties, paper, pages of controls).
package kd.bos.print.api.metedata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.beanutils.Converter;

import com.alibaba.fastjson2.annotation.JSONType;

import kd.bos.print.api.metedata.control.Control;
import kd.bos.print.api.metedata.control.Paper;
import kd.bos.print.api.utils.SerializeUtils;

@JSONType(serializer = SerializeUtils.ModelWriter.class)
public class PrintMetadata {
	static {
		// BeanUtils.copyProperties(new, old) copies name from a LocaleString (a Map) through this.
		ConvertUtils.register(new Converter() {
			@Override
			public <T> T convert(Class<T> type, Object value) {
				if (value == null) {
					return null;
				}
				return type.cast(value instanceof Map ? new LocaleValue<Object>((Map<String, ?>) value) : new LocaleValue<Object>(value));
			}
		}, LocaleValue.class);
	}

	/** Top-level properties in their stored order, including those without a typed accessor. */
	final Map<String, Object> data = new LinkedHashMap<>();
	private Paper paper;
	private List<List<Control>> pages = new ArrayList<>();

	private String str(String p) {
		Object v = data.get(p);
		return v == null ? null : v.toString();
	}

	private void set(String p, Object v) {
		if (v == null) {
			data.remove(p);
		} else {
			data.put(p, v);
		}
	}

	public String getId() { return str("id"); }
	public void setId(String id) { set("id", id); }
	public String getKey() { return str("key"); }
	public void setKey(String key) { set("key", key); }
	public String getEntityId() { return str("entityId"); }
	public void setEntityId(String entityId) { set("entityId", entityId); }
	public String getFormId() { return str("formId"); }
	public void setFormId(String formId) { set("formId", formId); }
	public String getBizType() { return str("bizType"); }
	public void setBizType(String bizType) { set("bizType", bizType); }
	public String getFixedLang() { return str("fixedLang"); }
	public void setFixedLang(String fixedLang) { set("fixedLang", fixedLang); }
	public String getOriLang() { return str("oriLang"); }
	public void setOriLang(String oriLang) { set("oriLang", oriLang); }
	public String getStplId() { return str("stplId"); }
	public void setStplId(String stplId) { set("stplId", stplId); }
	public String getRefDs() { return str("refDs"); }
	public void setRefDs(String refDs) { set("refDs", refDs); }
	public String getCustomDs() { return str("customDs"); }
	public void setCustomDs(String customDs) { set("customDs", customDs); }
	public String getPlugins() { return str("plugins"); }
	public void setPlugins(String plugins) { set("plugins", plugins); }
	public Object getWfParam() { return data.get("wfParam"); }
	public void setWfParam(Object wfParam) { set("wfParam", wfParam); }
	public void setVersion(String version) { set("version", version); }
	public String getType() { return str("type"); }
	public void setType(String type) { set("type", type); }

	/** The template name; an empty value when the template has none. */
	@SuppressWarnings("unchecked")
	public LocaleValue<String> getName() {
		Object v = data.get("name");
		if (v instanceof LocaleValue) {
			return (LocaleValue<String>) v;
		}
		return v == null ? new LocaleValue<>() : new LocaleValue<>(v.toString());
	}

	public void setName(LocaleValue<String> name) { set("name", name); }
	public Paper getPaper() { return paper; }
	public void setPaper(Paper paper) { this.paper = paper; }
	public List<List<Control>> getPages() { return pages; }
	public void setPages(List<List<Control>> pages) { this.pages = pages; }

	/** The stored JSON form as a map (the form parseMetadata reads). */
	public Map<String, Object> toMap() {
		return MetadataUtil.toMap(this, null);
	}

	@Override
	public String toString() {
		return SerializeUtils.toJsonString(this);
	}
}
