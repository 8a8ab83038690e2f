// Stand-in for the host platform: input of the secure-URL builder.
package kd.bos.login.service.dto;

public class BuildSecureUrlParam {
	private String url;
	private String paramName;
	private String paramValue;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getParamName() {
		return paramName;
	}

	public void setParamName(String paramName) {
		this.paramName = paramName;
	}

	public String getParamValue() {
		return paramValue;
	}

	public void setParamValue(String paramValue) {
		this.paramValue = paramValue;
	}
}
