// Stand-in for the host platform: internationalisation service.
package kd.bos.inte.api;

import java.util.List;

public interface IInteService {
	List<EnabledLang> getLocalLangForPrint(String type);

	String queryDirectionByLang(String lang);
}
