// Stand-in for the host platform: secure URLs; the parameter value is kept under a token that the URL carries.
package kd.bos.servicehelper.login;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.login.service.dto.BuildSecureUrlParam;

public class LoginServiceHelper {
	private static final Map<String, String> SECURED = new ConcurrentHashMap<>();

	public static String buildSecureAccessUrl(BuildSecureUrlParam param) {
		String token = UUID.randomUUID().toString().replace("-", "");
		SECURED.put(token, param.getParamValue());
		String url = param.getUrl();
		String plain = param.getParamName() + "=" + param.getParamValue();
		// the plain parameter is replaced by its token, or the token is added
		if (url.contains(plain)) {
			return url.replace(plain, param.getParamName() + "=" + token);
		}
		return url + (url.contains("?") ? "&" : "?") + param.getParamName() + "=" + token;
	}

	/** The value secured under a token of a built URL (null when unknown). */
	public static String getSecuredValue(String token) {
		return SECURED.get(token);
	}

	public static void clear() {
		SECURED.clear();
	}
}
