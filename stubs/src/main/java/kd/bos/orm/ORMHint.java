// Stand-in for the host platform: query hints (multi-language texts are always loaded by the stand-in).
package kd.bos.orm;

public class ORMHint {
	private boolean loadMultiLang = true;

	public void setLoadMultiLang(boolean loadMultiLang) {
		this.loadMultiLang = loadMultiLang;
	}

	public boolean isLoadMultiLang() {
		return loadMultiLang;
	}
}
