// Stand-in for the host platform: writes per-locale rows (fid, flocaleid, fname[, fdata]) of a _l table.
package kd.bos.svc.util.print;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.EntityStore;

public class UpdateLocalNameUtil {
	public static void updateLocaleName(Object id, int idSqlType, Map localeNames, String localeTable) {
		updateLocaleData(id, idSqlType, localeNames, null, localeTable);
	}

	public static void updateLocaleData(Object id, int idSqlType, Map<String, ?> localeNames, Map<String, ?> localeData, String localeTable) {
		Set<String> locales = new LinkedHashSet<>();
		if (localeNames != null) {
			locales.addAll(keys(localeNames));
		}
		if (localeData != null) {
			locales.addAll(keys(localeData));
		}
		try (TXHandle h = TX.required()) {
			for (String locale : locales) {
				Map<String, Object> values = new LinkedHashMap<>();
				if (localeNames != null && localeNames.get(locale) != null) {
					values.put("fname", localeNames.get(locale).toString());
				}
				if (localeData != null && localeData.get(locale) != null) {
					values.put("fdata", localeData.get(locale).toString());
				}
				if (!values.isEmpty()) {
					EntityStore.upsertLocale(localeTable, new SqlParameter("fid", idSqlType, id), locale, values);
				}
			}
		}
	}

	private static Set<String> keys(Map<?, ?> m) {
		Set<String> s = new LinkedHashSet<>();
		for (Object k : m.keySet()) {
			s.add(String.valueOf(k));
		}
		return s;
	}
}
