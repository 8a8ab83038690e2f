// Stand-in for the host platform: short (8 character) random ids.
package kd.bos.dataentity.utils;

import java.util.UUID;

public class Uuid8 {
	private static final char[] CHARS = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

	public static String generateShortUuid() {
		String hex = UUID.randomUUID().toString().replace("-", "");
		StringBuilder sb = new StringBuilder(8);
		for (int i = 0; i < 8; i++) {
			int x = Integer.parseInt(hex.substring(i * 4, i * 4 + 4), 16);
			sb.append(CHARS[x % CHARS.length]);
		}
		return sb.toString();
	}
}
