// Stand-in for the host platform: cache factory; one live local cache per (account, region), temp files under kd.fileDir.
package kd.bos.cache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public abstract class CacheFactory {
	private static final CacheFactory COMMON = new CacheFactory() {
	};
	private final Map<String, LocalMemoryCache> locals = new ConcurrentHashMap<>();
	private final TempFileCache temp = new FileTempCache();

	public static CacheFactory getCommonCacheFactory() {
		return COMMON;
	}

	public LocalMemoryCache $getOrCreateLocalMemoryCache(String acctId, String region, CacheConfigInfo config) {
		return locals.computeIfAbsent(acctId + "|" + region, k -> new LocalMemoryCache(config));
	}

	public TempFileCache getTempFileCache() {
		return temp;
	}

	/** Drops every local cache region (Host.reset). */
	public void clearLocalCaches() {
		locals.clear();
	}

	/** The folder of the stand-in's files (setting kd.fileDir). */
	public static File fileDir() {
		return new File(System.getProperty("kd.fileDir", System.getProperty("java.io.tmpdir") + File.separator + "kdhost"));
	}

	/** The file behind a temp file URL ("/tempfile/<id>/<name>"). */
	private static File tempFile(String url) {
		int i = url.indexOf("/tempfile/");
		if (i < 0) {
			throw new IllegalArgumentException("not a temp file url: " + url);
		}
		String path = url.substring(i + "/tempfile/".length());
		int q = path.indexOf('?');
		if (q >= 0) {
			path = path.substring(0, q);
		}
		String[] parts = path.split("/", 2);
		return new File(new File(new File(fileDir(), "tempfile"), parts[0]), URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
	}

	private static final class FileTempCache implements TempFileCache {
		@Override
		public InputStream getInputStream(String url) {
			try {
				return Files.newInputStream(tempFile(url).toPath());
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		@Override
		public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
			String id = UUID.randomUUID().toString().replace("-", "");
			File dir = new File(new File(fileDir(), "tempfile"), id);
			try {
				Files.createDirectories(dir.toPath());
				Files.copy(in, new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			return "/tempfile/" + id + "/" + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
		}
	}
}
