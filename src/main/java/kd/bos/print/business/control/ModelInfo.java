/*
 * Plain bean for a design model kept in cache: its JSON text, the print languages it was built
 * with, and an enable-rich flag held as a string.
 */
package kd.bos.print.business.control;

import java.util.List;

/**
 * 缓存中的设计模型：模型JSON及构建时的打印语言
 */
public class ModelInfo {

	private String data;

	private List<String> langs;

	private String enableRich;

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public List<String> getLangs() {
		return langs;
	}

	public void setLangs(List<String> langs) {
		this.langs = langs;
	}

	public void setEnableRich(String enableRich) {
		this.enableRich = enableRich;
	}
}
