/*
 * Stand-in of the kd.bos host platform, not the host itself: the attachment file service, over a
 * new temporary folder.
 */
package kd.bos.fileservice;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

public class FileServiceFactory {
    private static FileService attachmentFileService;

    public static synchronized FileService getAttachmentFileService() {
        if (attachmentFileService == null) {
            try {
                attachmentFileService = new FileService(Files.createTempDirectory("attachments"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return attachmentFileService;
    }
}
