// Stand-in for the host platform: language ids; the current one is the setting kd.lang.
package kd.bos.lang;

import kd.bos.context.RequestContext;

public enum Lang {
	zh_CN, zh_TW, en_US, ja_JP, ko_KR, de_DE, fr_FR, es_ES, pt_BR, ru_RU, it_IT, th_TH, vi_VN, ar_SA, he_IL;

	public static Lang get() {
		return RequestContext.get().getLang();
	}

	public static Lang from(String s) {
		if (s != null) {
			for (Lang l : values()) {
				if (l.name().equalsIgnoreCase(s.replace('-', '_'))) {
					return l;
				}
			}
		}
		return zh_CN;
	}
}
