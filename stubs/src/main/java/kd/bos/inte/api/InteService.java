// Stand-in for the host platform: print languages from the setting kd.printLangs ("number=name;..."), right-to-left ones from kd.rtlLangs.
package kd.bos.inte.api;

import java.util.ArrayList;
import java.util.List;

public class InteService implements IInteService {
	@Override
	public List<EnabledLang> getLocalLangForPrint(String type) {
		List<EnabledLang> l = new ArrayList<>();
		for (String s : System.getProperty("kd.printLangs", "zh_CN=简体中文;en_US=English").split(";")) {
			int eq = s.indexOf('=');
			if (!s.trim().isEmpty()) {
				l.add(new EnabledLang(eq < 0 ? s.trim() : s.substring(0, eq).trim(), eq < 0 ? s.trim() : s.substring(eq + 1).trim()));
			}
		}
		return l;
	}

	@Override
	public String queryDirectionByLang(String lang) {
		for (String s : System.getProperty("kd.rtlLangs", "").split(",")) {
			if (!s.trim().isEmpty() && s.trim().equals(lang)) {
				return "rtl";
			}
		}
		return "ltr";
	}
}
