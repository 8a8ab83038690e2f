// Stand-in for the host platform: loads, parses, serialises and translates print templates.
package kd.bos.print.api.metedata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.Tuple;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.print.api.metedata.control.Control;
import kd.bos.print.api.metedata.control.Paper;
import kd.bos.print.api.utils.SerializeUtils;

/**
 * Localised properties hold a LocaleValue (language -> value). Their keys in locale-value maps and in the
 * per-language locale data ({key: text}, the fdata of a t_svc_printmeta_l row) are "name" for the template
 * name, "<controlId>.<prop>" for a control and "<paperId>.<prop>" for the paper.
 */
public class MetadataUtil {
	/** Properties whose plain texts are localised when a designer language is given. */
	private static final Set<String> LOCALISED = Set.of("name", "bindText", "viewText", "text");
	/** Top-level properties that are never localised. */
	private static final Set<String> PLAIN_TOP = Set.of("id", "key", "entityId", "formId", "bizType", "fixedLang",
			"oriLang", "stplId", "refDs", "customDs", "plugins", "wfParam", "version", "type");
	/** What the designer client does not carry (the page adds it back from its cache). */
	private static final Set<String> NOT_TO_CLIENT = Set.of("refDs", "customDs", "plugins", "wfParam");
	private static final Pattern LANG = Pattern.compile("[a-z]{2,3}_[A-Z]{2}");

	public static PrintMetadata getMetadata(String tplId) {
		String data = DB.query(DBRoute.basedata, "select fdata from t_svc_printmeta where fid=?", new Object[]{tplId},
				rs -> rs.next() ? rs.getString(1) : null);
		if (data == null || data.isBlank()) {
			return null;
		}
		PrintMetadata meta = parseMetadata(data, null);
		Map<String, Map<String, Object>> localeData = DB.query(DBRoute.basedata,
				"select flocaleid, fdata from t_svc_printmeta_l where fid=?", new Object[]{tplId}, rs -> {
					Map<String, Map<String, Object>> m = new LinkedHashMap<>();
					while (rs.next()) {
						String d = rs.getString(2);
						if (d != null && !d.isBlank()) {
							m.put(rs.getString(1), SerializeUtils.fromJsonString(d, Map.class));
						}
					}
					return m;
				});
		mergeLocaleDataMap(meta, localeData);
		return meta;
	}

	public static PrintMetadata parseMetadata(String json, String lang) {
		Map<?, ?> map = SerializeUtils.fromJsonString(json, Map.class);
		return map == null ? null : parseMetadata(map, lang);
	}

	/**
	 * With a language (designer content) plain texts of localised properties become {lang: text}.
	 * paper.key and paper.name, when given, are the template's key and name; paper.fixedLangMode/fixedLang its
	 * fixed language.
	 */
	public static PrintMetadata parseMetadata(Map map, String lang) {
		String l = lang == null || lang.isBlank() ? null : lang;
		PrintMetadata meta = new PrintMetadata();
		Map<?, ?> paperMap = null;
		List<?> pages = null;
		for (Object o : map.entrySet()) {
			Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
			String k = String.valueOf(e.getKey());
			Object v = e.getValue();
			if ("paper".equals(k)) {
				paperMap = (Map<?, ?>) v;
			} else if ("pages".equals(k)) {
				pages = (List<?>) v;
			} else if (v != null) {
				if (("refDs".equals(k) || "customDs".equals(k) || "plugins".equals(k)) && !(v instanceof String)) {
					v = SerializeUtils.toJsonString(v);
				} else if ("wfParam".equals(k) && v instanceof String) {
					v = SerializeUtils.fromJsonString((String) v, Map.class);
				}
				if (v != null) {
					meta.data.put(k, value(k, v, l));
				}
			}
		}
		if (paperMap != null) {
			Paper paper = new Paper();
			paper.properties().putAll(properties(paperMap, l));
			String key = paper.getKey();
			if (key != null) {
				meta.setKey(key);
			}
			if (paper.get("name") != null) {
				meta.data.put("name", paper.get("name"));
			}
			// the designer's paper settings carry the fixed language
			if (paper.get("fixedLangMode") != null) {
				Object fixed = paper.get("fixedLang");
				meta.setFixedLang(Boolean.parseBoolean(String.valueOf(paper.get("fixedLangMode"))) && fixed != null
						? fixed.toString() : "");
			}
			meta.setPaper(paper);
		}
		List<List<Control>> list = new ArrayList<>();
		if (pages != null) {
			for (Object page : pages) {
				List<Control> controls = new ArrayList<>();
				for (Object c : (List<?>) page) {
					controls.add(Control.create(properties((Map<?, ?>) c, l)));
				}
				list.add(controls);
			}
		}
		meta.setPages(list);
		return meta;
	}

	private static Map<String, Object> properties(Map<?, ?> map, String lang) {
		Map<String, Object> props = new LinkedHashMap<>();
		map.forEach((k, v) -> props.put(String.valueOf(k), value(String.valueOf(k), v, lang)));
		return props;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static Object value(String prop, Object v, String lang) {
		if (v instanceof Map && (LOCALISED.contains(prop) || isLocaleMap((Map<?, ?>) v))) {
			return new LocaleValue((Map) v);
		}
		if (lang != null && v instanceof String && LOCALISED.contains(prop)) {
			LocaleValue<Object> lv = new LocaleValue<>();
			lv.put(lang, v);
			return lv;
		}
		return v;
	}

	private static boolean isLocaleMap(Map<?, ?> map) {
		if (map instanceof LocaleValue) {
			return true;
		}
		if (map.isEmpty()) {
			return false;
		}
		for (Object k : map.keySet()) {
			if (!(k instanceof String) || !LANG.matcher((String) k).matches()) {
				return false;
			}
		}
		return true;
	}

	/** The template as a map; with a language every LocaleValue is reduced to that language (client form). */
	static Map<String, Object> toMap(PrintMetadata meta, String lang) {
		Map<String, Object> out = new LinkedHashMap<>();
		meta.data.forEach((k, v) -> {
			if (lang == null || !NOT_TO_CLIENT.contains(k)) {
				out.put(k, copy(v, lang));
			}
		});
		if (meta.getPaper() != null || lang != null) {
			Map<String, Object> paper = meta.getPaper() == null ? new LinkedHashMap<>()
					: (Map<String, Object>) copy(meta.getPaper().properties(), lang);
			if (meta.getKey() != null) {
				paper.put("key", meta.getKey());
			}
			if (meta.data.get("name") != null) {
				paper.put("name", copy(meta.data.get("name"), lang));
			}
			out.put("paper", paper);
		}
		List<Object> pages = new ArrayList<>();
		if (meta.getPages() != null) {
			for (List<Control> page : meta.getPages()) {
				pages.add(copy(page, lang));
			}
		}
		out.put("pages", pages);
		return out;
	}

	/** A mutable deep copy; with a language LocaleValues become that language's value (else the default). */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private static Object copy(Object v, String lang) {
		if (v instanceof LocaleValue) {
			return lang == null ? new LocaleValue((LocaleValue) v) : ((LocaleValue<?>) v).getValue(lang);
		}
		if (v instanceof Control) {
			return copy(((Control) v).properties(), lang);
		}
		if (v instanceof Map) {
			Map<String, Object> m = new LinkedHashMap<>();
			((Map<?, ?>) v).forEach((k, x) -> m.put(String.valueOf(k), copy(x, lang)));
			return m;
		}
		if (v instanceof List) {
			List<Object> l = new ArrayList<>();
			for (Object x : (List<?>) v) {
				l.add(copy(x, lang));
			}
			return l;
		}
		return v;
	}

	public static DesignerMetadata toDesignerMetadata(PrintMetadata meta, String lang) {
		String l = lang == null || lang.isBlank() ? LocaleValue.currentLang() : lang;
		return new DesignerMetadata(toMap(meta, l), collect(meta, plainLang(meta, null)));
	}

	/** Owner maps by key prefix: "" the template, the paper's id, each control's id (or key). */
	private static Map<String, Map<String, Object>> owners(PrintMetadata meta) {
		Map<String, Map<String, Object>> owners = new LinkedHashMap<>();
		owners.put("", meta.data);
		if (meta.getPaper() != null) {
			String id = meta.getPaper().getId();
			owners.put(id == null ? "paper" : id, meta.getPaper().properties());
		}
		if (meta.getPages() != null) {
			for (List<Control> page : meta.getPages()) {
				for (Control c : page) {
					String id = c.getId() != null ? c.getId() : c.getKey();
					if (id != null) {
						owners.put(id, c.properties());
					}
				}
			}
		}
		return owners;
	}

	private static Map<String, Object> ownerOf(Map<String, Map<String, Object>> owners, String key) {
		int i = key.lastIndexOf('.');
		Map<String, Object> owner = owners.get(i < 0 ? "" : key.substring(0, i));
		return i < 0 && PLAIN_TOP.contains(key) ? null : owner;
	}

	private static String prop(String key) {
		return key.substring(key.lastIndexOf('.') + 1);
	}

	/**
	 * The live LocaleValues of the template by key (the paper's name/key mirror the template's); with plainLang,
	 * copies of them plus each plain text of a localised property as {plainLang: text}.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private static Map<String, LocaleValue> collect(PrintMetadata meta, String plainLang) {
		Map<String, LocaleValue> out = new LinkedHashMap<>();
		Map<String, Object> paper = meta.getPaper() == null ? null : meta.getPaper().properties();
		owners(meta).forEach((prefix, owner) -> owner.forEach((prop, v) -> {
			String key = prefix.isEmpty() ? prop : prefix + "." + prop;
			if (owner == paper && ("name".equals(prop) || "key".equals(prop))) {
				return;
			}
			if (v instanceof LocaleValue) {
				out.put(key, plainLang == null ? (LocaleValue) v : new LocaleValue((LocaleValue) v));
			} else if (plainLang != null && v instanceof String && LOCALISED.contains(prop)) {
				LocaleValue<Object> lv = new LocaleValue<>();
				lv.put(plainLang, v);
				out.put(key, lv);
			}
		}));
		return out;
	}

	/**
	 * Merges the curLang values of the (designer-parsed) template into the cached locale-value map, sets the
	 * merged values into the template and gives (locale -> JSON locale data, merged locale-value map).
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static Tuple<Map<String, String>, Map<String, LocaleValue>> mergeBuildDataMap(PrintMetadata meta,
			Map<String, Map<String, Object>> cachedLocaleValueMap, String curLang) {
		String lang = curLang == null ? LocaleValue.currentLang() : curLang;
		Map<String, Map<String, Object>> owners = owners(meta);
		Set<String> keys = new LinkedHashSet<>(collect(meta, null).keySet());
		if (cachedLocaleValueMap != null) {
			for (String k : cachedLocaleValueMap.keySet()) {
				Map<String, Object> owner = ownerOf(owners, k);
				if (owner != null && owner.get(prop(k)) != null) {
					keys.add(k);
				}
			}
		}
		Map<String, LocaleValue> merged = new LinkedHashMap<>();
		for (String key : keys) {
			Map<String, Object> owner = ownerOf(owners, key);
			Object cur = owner.get(prop(key));
			Map<String, Object> old = cachedLocaleValueMap == null ? null : cachedLocaleValueMap.get(key);
			LocaleValue<Object> lv = old == null ? new LocaleValue<>() : new LocaleValue<>(old);
			if (cur instanceof Map) {
				((Map<String, Object>) cur).forEach((l, text) -> {
					if (l.equals(lang) || !lv.containsKey(l)) {
						lv.put(l, text);
					}
				});
			} else {
				lv.put(lang, cur);
			}
			owner.put(prop(key), lv);
			merged.put(key, lv);
		}
		Map<String, Map<String, Object>> byLang = new LinkedHashMap<>();
		merged.forEach((key, lv) -> ((Map<String, Object>) lv).forEach(
				(l, text) -> byLang.computeIfAbsent(l, x -> new LinkedHashMap<>()).put(key, text)));
		Map<String, String> localeData = new LinkedHashMap<>();
		byLang.forEach((l, data) -> localeData.put(l, SerializeUtils.toJsonString(data)));
		return new Tuple<>(localeData, merged);
	}

	/** Lays each language's locale data ({key: text}) into the template's LocaleValues. */
	public static void mergeLocaleDataMap(PrintMetadata meta, Map<String, Map<String, Object>> localeDataMap) {
		apply(meta, localeDataMap, null, false, plainLang(meta, null));
	}

	/**
	 * Also lays each non-blank text over the baseLang value, so the template shows it in baseLang; with
	 * cover false only where baseLang has no text yet.
	 */
	public static void mergeLocaleDataMap(PrintMetadata meta, Map<String, Map<String, Object>> localeDataMap,
			String baseLang, boolean cover) {
		apply(meta, localeDataMap, baseLang, cover, plainLang(meta, null));
	}

	/** Merges the locale data (plain values count as lang's) and gives the template's locale-value map. */
	@SuppressWarnings("rawtypes")
	public static Map<String, LocaleValue> mergeMetedata(PrintMetadata meta,
			Map<String, Map<String, Object>> localeDataMap, String lang) {
		String plainLang = plainLang(meta, lang);
		apply(meta, localeDataMap, null, false, plainLang);
		return collect(meta, plainLang);
	}

	private static String plainLang(PrintMetadata meta, String lang) {
		if (lang != null && !lang.isBlank()) {
			return lang;
		}
		String ori = meta == null ? null : meta.getOriLang();
		return ori == null || ori.isBlank() ? LocaleValue.currentLang() : ori;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static void apply(PrintMetadata meta, Map<String, Map<String, Object>> localeDataMap, String baseLang,
			boolean cover, String plainLang) {
		if (meta == null || localeDataMap == null) {
			return;
		}
		Map<String, Map<String, Object>> owners = owners(meta);
		localeDataMap.forEach((lang, data) -> {
			if (data == null) {
				return;
			}
			data.forEach((key, text) -> {
				Map<String, Object> owner = ownerOf(owners, key);
				if (owner == null) {
					return;
				}
				Object v = owner.get(prop(key));
				LocaleValue<Object> lv;
				if (v instanceof LocaleValue) {
					lv = (LocaleValue<Object>) v;
				} else {
					lv = v instanceof Map ? new LocaleValue<>((Map) v) : new LocaleValue<>();
					if (v != null && !(v instanceof Map)) {
						lv.put(plainLang, v);
					}
				}
				lv.put(lang, text);
				if (baseLang != null && !LocaleValue.isBlank(text) && (cover || LocaleValue.isBlank(lv.get(baseLang)))) {
					lv.put(baseLang, text);
				}
				owner.put(prop(key), lv);
			});
		});
	}
}
