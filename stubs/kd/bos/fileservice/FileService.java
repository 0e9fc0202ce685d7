/*
 * Stand-in of the kd.bos host platform, not the host itself: a file service over a local folder,
 * where a file's path is relative to the folder.
 */
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class FileService {
    private final Path root;

    public FileService(Path root) {
        this.root = root;
    }

    public InputStream getInputStream(String path) throws IOException {
        return Files.newInputStream(root.resolve(path));
    }

    /**
     * Writes the stream to the path, replacing what was there, and answers the path.
     */
    public String upload(String path, InputStream in) {
        try {
            Path file = root.resolve(path);
            Files.createDirectories(file.getParent());
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            return path;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
