// Stand-in for the host platform: the result of a print task (its output files and where they are stored).
package kd.bos.svc.util.print;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import kd.bos.fileservice.FileServiceFactory;

public class PrtTaskResult {
	private String diskType;
	private final List<Attach> attach = new ArrayList<>();

	/**
	 * A result of local files (attach ids taskId_1, taskId_2, ...): disk type "2" keeps their local paths, any other
	 * disk type stores them in the attachment file service.
	 */
	public static PrtTaskResult ofFiles(String taskId, String diskType, List<File> files) {
		PrtTaskResult r = new PrtTaskResult();
		r.setDiskType(diskType);
		for (File f : files) {
			String path = f.getAbsolutePath();
			if (!"2".equals(diskType)) {
				try (InputStream in = Files.newInputStream(f.toPath())) {
					path = FileServiceFactory.getAttachmentFileService().upload(f.getName(), in);
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}
			r.getAttach().add(new Attach(taskId + "_" + (r.getAttach().size() + 1), f.getName(), path));
		}
		return r;
	}

	public String getDiskType() {
		return diskType;
	}

	public void setDiskType(String diskType) {
		this.diskType = diskType;
	}

	public List<Attach> getAttach() {
		return attach;
	}

	/** One output file: id, file name and path (local path for disk type "2", else attachment service path). */
	public static class Attach {
		private final String attachId;
		private final String fileName;
		private final String filePath;

		public Attach(String attachId, String fileName, String filePath) {
			this.attachId = attachId;
			this.fileName = fileName;
			this.filePath = filePath;
		}

		public String getAttachId() {
			return attachId;
		}

		public String getFileName() {
			return fileName;
		}

		public String getFilePath() {
			return filePath;
		}

		@Override
		public String toString() {
			return attachId + ":" + fileName + "@" + filePath;
		}
	}
}
