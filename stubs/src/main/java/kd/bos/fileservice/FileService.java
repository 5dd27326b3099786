// Stand-in for the host platform (kd.bos): the file server: files live under a local folder (context "fileRoot", default target/files); a URL is a path in it.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class FileService {
    private final FileServiceExt ext = new FileServiceExt();

    /** The local folder that holds the stored files. */
    public static Path root() {
        String root = host.Store.get().context().getString("fileRoot");
        return Paths.get(root == null ? "target/files" : root).toAbsolutePath();
    }

    /** The local file of a stored path (a leading "/" is inside the root). */
    public static Path local(String path) {
        String p = path.startsWith("/") ? path.substring(1) : path;
        return root().resolve(p).normalize();
    }

    public String upload(FileItem item) {
        Path target = local(item.getPath());
        try {
            Files.createDirectories(target.getParent());
            Files.copy(item.getInputStream(), target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException("upload of " + item.getPath(), e);
        }
        return item.getPath();
    }

    public InputStream getInputStream(String path) {
        try {
            return Files.newInputStream(local(path));
        } catch (IOException e) {
            throw new UncheckedIOException("no stored file " + path, e);
        }
    }

    public long maxUploadSize() {
        return 100L * 1024 * 1024;
    }

    public FileServiceExt getFileServiceExt() {
        return ext;
    }
}
