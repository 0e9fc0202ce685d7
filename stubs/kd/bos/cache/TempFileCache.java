/*
 * Stand-in of the kd.bos host platform, not the host itself: temporary files, kept under tempfile/
 * in the attachment file service; a file's url is its path there. Files do not expire.
 */
package kd.bos.cache;

import java.io.InputStream;
import java.util.UUID;

import kd.bos.fileservice.FileServiceFactory;

public class TempFileCache {
    public String saveAsUrl(String name, InputStream in, int timeout) {
        return FileServiceFactory.getAttachmentFileService().upload("tempfile/" + UUID.randomUUID() + "/" + name, in);
    }
}
