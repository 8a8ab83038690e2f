// Stand-in for the host platform: resource texts; there are no translation bundles, so the given text is returned.
package kd.bos.dataentity.resource;

public class ResManager {
	/** Formats the text with args when args are given (callers passing an empty array format it themselves). */
	public static String loadKDString(String text, String resKey, String project, Object... args) {
		if (text == null || args == null || args.length == 0) {
			return text;
		}
		return String.format(text, args);
	}
}
