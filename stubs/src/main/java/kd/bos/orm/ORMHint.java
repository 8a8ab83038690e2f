// Stand-in for the host platform: query hints (multi-language texts are always loaded by the stand-in, so the hint has no effect).
package kd.bos.orm;

public class ORMHint {
	public void setLoadMultiLang(boolean loadMultiLang) {
		// the stand-in always loads multi-language texts
	}
}
