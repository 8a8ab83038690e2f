// Stand-in for the host platform: print file helpers (path normalising, temp download URLs, reading task files).
package kd.bos.svc.util.print;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import kd.bos.cache.CacheFactory;
import kd.bos.fileservice.FileServiceFactory;

public class PrintFileUtil {
	/** The path with "." and ".." resolved and duplicate separators dropped. */
	public static String normalize(String path) {
		return path == null ? null : Paths.get(path).normalize().toString();
	}

	/**
	 * Saves the stream as a temp file and gives its download URL ("/tempfile/<id>/<name>", the file lies under
	 * kd.fileDir/tempfile; read it back with TempFileCache.getInputStream(url)).
	 */
	public static String saveAsPrintTempUrl(InputStream in, String fileName, boolean inline) {
		return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, in, 7200);
	}

	/** Disk type "2": a file of the local disk; any other: a path of the attachment file service. */
	public static InputStream getFileInputStream(String path, String diskType) {
		if (!"2".equals(diskType)) {
			return FileServiceFactory.getAttachmentFileService().getInputStream(path);
		}
		try {
			return Files.newInputStream(Paths.get(path));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
