/*
 * Local-file helpers for export. zipFiles packs a working directory into a zip beside it, and
 * deleteFiles then removes the directory tree recursively. Any IOException while zipping surfaces
 * as UncheckedIOException, while failed deletions are only logged as warnings.
 */
package kd.bos.print.business.metedata.service;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 导出用的本地文件工具
 */
public class TplFileUtil {

	private static final Log log = LogFactory.getLog(TplFileUtil.class);

	/**
	 * 把目录下的文件压缩到同级目录的zip文件中，zip内以该目录名为根目录
	 *
	 * @return zip文件路径
	 */
	public static String zipFiles(String zipFileName, String dirPath) {
		Path dir = new File(dirPath).toPath().toAbsolutePath();
		// zip写在目录外，避免把自己也压进去；调用方最后删除整个工作目录
		Path zipPath = dir.resolveSibling(zipFileName);
		try (Stream<Path> walk = Files.walk(dir);
			 OutputStream out = Files.newOutputStream(zipPath);
			 ZipOutputStream zipOut = new ZipOutputStream(out)) {
			// Takes only regular files, sorted by path so the entry order is stable. Empty
			// directories produce no entries.
			List<Path> files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
			for (Path file : files) {
				// For example, dir /tmp/exp and file /tmp/exp/img/a.png give the entry
				// exp/img/a.png, with platform separators turned into "/".
				String entryName = dir.getFileName() + "/" + dir.relativize(file).toString().replace(File.separatorChar, '/');
				zipOut.putNextEntry(new ZipEntry(entryName));
				Files.copy(file, zipOut);
				zipOut.closeEntry();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return zipPath.toString();
	}

	/**
	 * 递归删除文件或目录，删除失败只记日志
	 */
	public static void deleteFiles(File file) {
		if (file == null || !file.exists()) {
			return;
		}
		// listFiles returns null for a plain file. For a directory, the children are deleted first
		// and the directory itself last, since a non-empty directory cannot be deleted.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFiles(child);
			}
		}
		if (!file.delete()) {
			log.warn("delete file failed: " + file.getAbsolutePath());
		}
	}
}
