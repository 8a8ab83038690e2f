// Stand-in for the host platform: temporary files addressed by URL.
package kd.bos.cache;

import java.io.InputStream;

public interface TempFileCache {
	InputStream getInputStream(String url);

	String saveAsUrl(String name, InputStream in, int timeoutSeconds);
}
