// Stand-in for the host platform: an enabled language (number = locale id, name).
package kd.bos.inte.api;

public class EnabledLang {
	private String number;
	private String name;

	public EnabledLang() {
	}

	public EnabledLang(String number, String name) {
		this.number = number;
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
