// Stand-in for the host platform: secure URLs; the URL carries a token in place of the parameter value.
package kd.bos.servicehelper.login;

import java.util.UUID;

import kd.bos.login.service.dto.BuildSecureUrlParam;

public class LoginServiceHelper {

	public static String buildSecureAccessUrl(BuildSecureUrlParam param) {
		String token = UUID.randomUUID().toString().replace("-", "");
		String url = param.getUrl();
		String plain = param.getParamName() + "=" + param.getParamValue();
		// the plain parameter is replaced by its token, or the token is added
		if (url.contains(plain)) {
			return url.replace(plain, param.getParamName() + "=" + token);
		}
		return url + (url.contains("?") ? "&" : "?") + param.getParamName() + "=" + token;
	}
}
