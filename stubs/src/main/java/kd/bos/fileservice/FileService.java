// Stand-in for the host platform: a file service; files are kept in a folder under kd.fileDir.
package kd.bos.fileservice;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import kd.bos.cache.CacheFactory;

public class FileService {
	private final String folder;

	public FileService(String folder) {
		this.folder = folder;
	}

	/** Stores the bytes and gives the file's path in the service ("/<folder>/<id>/<name>"). */
	public String upload(String name, InputStream in) {
		String path = "/" + folder + "/" + UUID.randomUUID().toString().replace("-", "") + "/" + name;
		try {
			File f = file(path);
			Files.createDirectories(f.getParentFile().toPath());
			Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return path;
	}

	public InputStream getInputStream(String path) {
		try {
			return Files.newInputStream(file(path).toPath());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Deletes the stored file (and its emptied folder). */
	public void delete(String path) {
		File f = file(path);
		f.delete();
		f.getParentFile().delete();
	}

	/** The local file behind a path of this service. */
	public File file(String path) {
		return new File(CacheFactory.fileDir(), path.startsWith("/") ? path.substring(1) : path);
	}
}
