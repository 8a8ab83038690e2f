// Stand-in for the host platform: gives the file services (attachments live in kd.fileDir/attachments).
package kd.bos.fileservice;

public class FileServiceFactory {
	private static final FileService ATTACHMENT = new FileService("attachments");

	public static FileService getAttachmentFileService() {
		return ATTACHMENT;
	}
}
