// Stand-in for the host platform: client application types.
package kd.bos.login.service.dto;

public enum AppType {
	DingTalk("dingtalk");

	private final String name;

	AppType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
